/*
 * Stand-in for Google Maps' CameraUpdate (play-services-maps), not the real library. Made by
 * CameraUpdateFactory, applied by the stand-in GoogleMap.animateCamera: either a given camera
 * position, or the centre of given bounds at a zoom that roughly fits their larger span
 * (this map has no screen size, so the padding is not used).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private final CameraPosition mPosition;
    private final LatLngBounds mBounds;

    CameraUpdate(CameraPosition position, LatLngBounds bounds) {
        mPosition = position;
        mBounds = bounds;
    }

    CameraPosition apply() {
        if (mPosition != null) return mPosition;
        double span = Math.max(mBounds.northeast.latitude - mBounds.southwest.latitude,
                mBounds.northeast.longitude - mBounds.southwest.longitude);
        float zoom = span <= 0 ? 21f : (float) Math.min(21, Math.log(360 / span) / Math.log(2));
        return new CameraPosition(mBounds.getCenter(), Math.max(0f, zoom), 0f, 0f);
    }
}
