/*
 * Stand-in for the Mobile Vision Tracker (play-services-vision), not the real library. Superclass of
 * the scanner's BarcodeGraphicTracker, made per item by MultiProcessor's factory; every callback is a
 * no-op here.
 */
package com.google.android.gms.vision;

public class Tracker<T> {

    public void onNewItem(int id, T item) {
    }

    public void onUpdate(Detector.Detections<T> detections, T item) {
    }

    public void onMissing(Detector.Detections<T> detections) {
    }

    public void onDone() {
    }
}
