/*
 * Stand-in for Google Maps' GoogleMap (play-services-maps), not the real library; nothing is drawn.
 * Called by AgentLocatorActivity: map type, UI settings, info window adapter, marker and info window
 * click listeners, addMarker, animateCamera (both forms) and getCameraPosition. The map records its
 * markers, camera position and open info window so the app's code runs and a test can read them
 * (getMarkers, getInfoWindow). animateCamera moves the camera at once; the
 * three-argument form then calls the callback's onFinish. clickMarker and clickInfoWindow stand in for
 * a user's taps (a marker tap not consumed by the listener opens the marker's info window).
 * removeMarker and showInfoWindow serve the stand-in Marker.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;

    private int mMapType = MAP_TYPE_NORMAL;
    private final UiSettings mUiSettings = new UiSettings();
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 2f, 0f, 0f);
    private final List<Marker> mMarkers = new ArrayList<>();
    private InfoWindowAdapter mInfoWindowAdapter;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;
    private OnMarkerClickListener mOnMarkerClickListener;
    private Marker mInfoWindowMarker;
    private View mInfoWindow;

    GoogleMap() {
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    public int getMapType() {
        return mMapType;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        mMarkers.add(marker);
        return marker;
    }

    public void animateCamera(CameraUpdate update) {
        mCameraPosition = update.apply();
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        mCameraPosition = update.apply();
        if (callback != null) callback.onFinish();
    }

    /** The markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(mMarkers));
    }

    /** The view the adapter gave for the open info window (null with no adapter or no window). */
    public View getInfoWindow() {
        return mInfoWindow;
    }

    /** A user's tap on a marker. */
    public void clickMarker(Marker marker) {
        if (mOnMarkerClickListener != null && mOnMarkerClickListener.onMarkerClick(marker)) return;
        marker.showInfoWindow();
    }

    /** A user's tap on a marker's open info window. */
    public void clickInfoWindow(Marker marker) {
        if (mOnInfoWindowClickListener != null) mOnInfoWindowClickListener.onInfoWindowClick(marker);
    }

    public void removeMarker(Marker marker) {
        mMarkers.remove(marker);
        if (mInfoWindowMarker == marker) {
            mInfoWindowMarker = null;
            mInfoWindow = null;
        }
    }

    public void showInfoWindow(Marker marker) {
        if (!mMarkers.contains(marker)) return;
        View window = null;
        if (mInfoWindowAdapter != null) {
            window = mInfoWindowAdapter.getInfoWindow(marker);
            if (window == null) window = mInfoWindowAdapter.getInfoContents(marker);
        }
        mInfoWindowMarker = marker;
        mInfoWindow = window;
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }
}
