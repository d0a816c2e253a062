/*
 * Stand-in for the app indexing SDK's index (not served here): it only logs what it is given.
 */
package com.google.firebase.appindexing;

import android.util.Log;

public class FirebaseAppIndex {

    public static FirebaseAppIndex getInstance() {
        return new FirebaseAppIndex();
    }

    public void update(Indexable indexable) {
        Log.i("FirebaseAppIndex", "update " + indexable);
    }
}
