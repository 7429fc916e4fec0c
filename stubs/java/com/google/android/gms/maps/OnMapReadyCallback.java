/*
 * Stand-in for Google Maps' OnMapReadyCallback (play-services-maps), not the real library. The
 * lambda AgentLocatorActivity hands to MapFragment.getMapAsync.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
