/*
 * Stand-in for the networking library's request priority. Every request here runs at once on its
 * own thread, so the priority is only carried.
 */
package com.androidnetworking.common;

/**
 * Only IMMEDIATE here; the library also has LOW, MEDIUM and HIGH.
 */
public enum Priority {
    IMMEDIATE
}
