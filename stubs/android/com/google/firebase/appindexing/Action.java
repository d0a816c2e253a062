/*
 * Stand-in for the app indexing SDK's user action (not served here).
 */
package com.google.firebase.appindexing;

public class Action {

    private final String description;

    public Action(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }
}
