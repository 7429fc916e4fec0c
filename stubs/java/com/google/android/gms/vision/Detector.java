/*
 * Stand-in for the Mobile Vision Detector (play-services-vision), not the real library. The
 * scanner's camera source calls receiveFrame for each frame: it runs detect (the stand-in
 * BarcodeDetector decodes with ZXing) and hands the found items to the processor set with
 * setProcessor (a MultiProcessor in BarcodeScannerActivity). Always operational.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

    private final Object mLock = new Object();
    private Processor<T> mProcessor;

    public abstract SparseArray<T> detect(Frame frame);

    public boolean isOperational() {
        return true;
    }

    public void receiveFrame(Frame frame) {
        synchronized (mLock) {
            if (mProcessor == null) {
                throw new IllegalStateException("Detector processor must first be set with setProcessor.");
            }
            mProcessor.receiveDetections(new Detections<T>(detect(frame)));
        }
    }

    public void setProcessor(Processor<T> processor) {
        synchronized (mLock) {
            if (mProcessor != null) mProcessor.release();
            mProcessor = processor;
        }
    }

    public void release() {
        synchronized (mLock) {
            if (mProcessor != null) {
                mProcessor.release();
                mProcessor = null;
            }
        }
    }

    public static class Detections<T> {
        private final SparseArray<T> mItems;

        public Detections(SparseArray<T> items) {
            mItems = items;
        }

        public SparseArray<T> getDetectedItems() {
            return mItems;
        }
    }

    public interface Processor<T> {
        void receiveDetections(Detections<T> detections);

        void release();
    }
}
