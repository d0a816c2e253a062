/*
 * Stand-in for the ad service's status of one mediation adapter.
 */
package com.google.android.gms.ads.initialization;

public interface AdapterStatus {

    String getDescription();
}
