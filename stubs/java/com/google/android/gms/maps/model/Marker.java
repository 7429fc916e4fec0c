/*
 * Stand-in for Google Maps' Marker (play-services-maps), not the real library. Made by the stand-in
 * GoogleMap.addMarker; AgentLocatorActivity calls remove, getPosition, setPosition and
 * showInfoWindow. showInfoWindow asks the map's InfoWindowAdapter for the window (getInfoWindow,
 * else getInfoContents), which the map then holds as its one open info window.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

    private final GoogleMap mMap;
    private LatLng mPosition;
    private final String mTitle;

    public Marker(GoogleMap map, MarkerOptions options) {
        mMap = map;
        mPosition = options.mPosition;
        mTitle = options.mTitle;
    }

    public void remove() {
        mMap.removeMarker(this);
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public String getTitle() {
        return mTitle;
    }

    public void showInfoWindow() {
        mMap.showInfoWindow(this);
    }
}
