/*
 * Stand-in for Google Maps' MapFragment (play-services-maps), not the real library. A framework
 * android.app.Fragment, inflatable from a <fragment> tag (AgentLocatorActivity's layout, looked up with
 * getFragmentManager().findFragmentById). Its view is an empty FrameLayout; getMapAsync hands the
 * fragment's one stand-in GoogleMap to the callback on the main thread once the view exists.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment {

    private final GoogleMap mMap = new GoogleMap();
    private final List<OnMapReadyCallback> mPendingCallbacks = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public MapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deliverWhenReady();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        mPendingCallbacks.add(callback);
        deliverWhenReady();
    }

    private void deliverWhenReady() {
        if (getView() == null || mPendingCallbacks.isEmpty()) return;
        mHandler.post(() -> {
            if (getView() == null) return;
            List<OnMapReadyCallback> callbacks = new ArrayList<>(mPendingCallbacks);
            mPendingCallbacks.clear();
            for (OnMapReadyCallback callback : callbacks) callback.onMapReady(mMap);
        });
    }
}
