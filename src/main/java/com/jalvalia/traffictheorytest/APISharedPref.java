/*
 * Gives callers the app's one private SharedPreferences file, either for reading or as an Editor;
 * edits take effect only once the caller commits or applies them.
 */
package com.jalvalia.traffictheorytest;

import android.content.Context;
import android.content.SharedPreferences;

public class APISharedPref {

    final static String SHARED_PREF_FILE_NAME = "TRAFFIC_THEORY_TEST";
    /**
     * Keeps the file to this app.
     */
    final static int SHARED_PREF_FILE_MODE = Context.MODE_PRIVATE;


    public static SharedPreferences getPref(Context context){
        return context.getSharedPreferences(SHARED_PREF_FILE_NAME, SHARED_PREF_FILE_MODE);
    }


    public static SharedPreferences.Editor getEditor(Context context){
        return context.getSharedPreferences(SHARED_PREF_FILE_NAME, SHARED_PREF_FILE_MODE)
                .edit();
    }
}
