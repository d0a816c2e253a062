/*
 * Stand-in for the app indexing SDK's user actions (not served here): it only logs what it is
 * given.
 */
package com.google.firebase.appindexing;

import android.util.Log;

public class FirebaseUserActions {

    public static FirebaseUserActions getInstance() {
        return new FirebaseUserActions();
    }

    public void start(Action action) {
        Log.i("FirebaseUserActions", "start " + action);
    }

    public void end(Action action) {
        Log.i("FirebaseUserActions", "end " + action);
    }
}
