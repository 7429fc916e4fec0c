/*
 * Stand-in for Google Play services' ConnectionResult (play-services-base), not the real library.
 * Called by RalnoNixApp.checkPlayServices and BarcodeScannerActivity: only the SUCCESS code, which
 * the stand-in GoogleApiAvailability always answers.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
