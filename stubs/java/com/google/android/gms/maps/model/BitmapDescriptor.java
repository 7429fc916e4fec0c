/*
 * Stand-in for Google Maps' BitmapDescriptor (play-services-maps), not the real library. A marker
 * icon as returned by BitmapDescriptorFactory.fromResource (AgentLocatorActivity pins); it only
 * remembers the drawable resource id.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int mResourceId;

    BitmapDescriptor(int resourceId) {
        mResourceId = resourceId;
    }
}
