/*
 * Stand-in for Google Maps' BitmapDescriptorFactory (play-services-maps), not the real library.
 * Called by AgentLocatorActivity for the pin icons (fromResource); nothing is decoded.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
