/*
 * Stand-in for the ad service's load error. The stand-in never fails a load.
 */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    /**
     * Returns a String null here; the SDK returns a ResponseInfo.
     */
    public String getResponseInfo() {
        return null;
    }
}
