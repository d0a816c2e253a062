/*
 * Stand-in for the ad service's error.
 */
package com.google.android.gms.ads;

/**
 * Empty here; the SDK's AdError has a code, message and domain.
 */
public class AdError {
}
