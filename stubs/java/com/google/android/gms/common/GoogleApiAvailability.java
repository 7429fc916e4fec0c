/*
 * Stand-in for Google Play services' GoogleApiAvailability (play-services-base), not the real
 * library. Called by RalnoNixApp.checkPlayServices and BarcodeScannerActivity.onCreate. The other
 * stand-ins need no Google Play services app, so the check always answers ConnectionResult.SUCCESS;
 * getErrorDialog returns a plain framework alert dialog naming the code.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Usługi Google Play są niedostępne (kod " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
