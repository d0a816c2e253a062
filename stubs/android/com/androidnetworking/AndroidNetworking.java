/*
 * Stand-in for the networking library's entry point (the library is not served by any registry
 * reached here). A small working replacement: requests go out through ANRequest over
 * HttpURLConnection.
 */
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

public class AndroidNetworking {

    /**
     * Does nothing here; the library sets up its HTTP client at this call.
     */
    public static void initialize(Context context) {
    }

    public static ANRequest.Builder post(String url) {
        return new ANRequest.Builder("POST", url);
    }

    public static ANRequest.Builder get(String url) {
        return new ANRequest.Builder("GET", url);
    }
}
