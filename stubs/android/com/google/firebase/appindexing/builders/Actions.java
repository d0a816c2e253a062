/*
 * Stand-in for the app indexing SDK's action builders (not served here).
 */
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Action;

public class Actions {

    public static Action newView(String name, String url) {
        return new Action("view " + name + " " + url);
    }
}
