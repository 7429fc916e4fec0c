/*
 * Stand-in for Google Maps' UiSettings (play-services-maps), not the real library. AgentLocatorActivity
 * turns off the compass and zoom buttons; the stand-in only keeps the two flags.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean mCompassEnabled = true;
    private boolean mZoomControlsEnabled = true;

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
        mCompassEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControlsEnabled = enabled;
    }
}
