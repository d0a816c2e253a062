/*
 * Stand-in for the networking library's error: no connection, or a reply whose status isn't 2xx.
 */
package com.androidnetworking.error;

/**
 * Only message and cause here; the library's ANError also gives an error code, body and detail.
 */
public class ANError extends Exception {

    public ANError(String message, Throwable cause) {
        super(message, cause);
    }
}
