/*
 * Stand-in for the Mobile Vision MultiProcessor (play-services-vision), not the real library. Built by
 * BarcodeScannerActivity (Builder(factory).setMaxGapFrames(10).build()) and set on the detector. For
 * each detected item id it keeps one tracker made by the factory: a new id gets onNewItem then
 * onUpdate, a seen id onUpdate; an id missing from a frame gets onMissing, and onDone once it has
 * been missing for more than maxGapFrames frames in a row (or on release).
 */
package com.google.android.gms.vision;

import android.util.SparseArray;
import android.util.SparseIntArray;

public class MultiProcessor<T> implements Detector.Processor<T> {

    private final Factory<T> mFactory;
    private final int mMaxGapFrames;
    private final SparseArray<Tracker<T>> mTrackers = new SparseArray<>();
    private final SparseIntArray mGaps = new SparseIntArray();

    private MultiProcessor(Factory<T> factory, int maxGapFrames) {
        mFactory = factory;
        mMaxGapFrames = maxGapFrames;
    }

    @Override
    public void receiveDetections(Detector.Detections<T> detections) {
        SparseArray<T> items = detections.getDetectedItems();
        for (int i = mTrackers.size() - 1; i >= 0; i--) {
            int id = mTrackers.keyAt(i);
            if (items.indexOfKey(id) >= 0) continue;
            int gap = mGaps.get(id) + 1;
            if (gap > mMaxGapFrames) {
                mTrackers.valueAt(i).onDone();
                mTrackers.removeAt(i);
                mGaps.delete(id);
            } else {
                mGaps.put(id, gap);
                mTrackers.valueAt(i).onMissing(detections);
            }
        }
        for (int i = 0; i < items.size(); i++) {
            int id = items.keyAt(i);
            T item = items.valueAt(i);
            Tracker<T> tracker = mTrackers.get(id);
            if (tracker == null) {
                tracker = mFactory.create(item);
                if (tracker == null) continue;
                mTrackers.put(id, tracker);
                tracker.onNewItem(id, item);
            }
            mGaps.put(id, 0);
            tracker.onUpdate(detections, item);
        }
    }

    @Override
    public void release() {
        for (int i = 0; i < mTrackers.size(); i++) mTrackers.valueAt(i).onDone();
        mTrackers.clear();
        mGaps.clear();
    }

    public interface Factory<T> {
        Tracker<T> create(T item);
    }

    public static class Builder<T> {
        private final Factory<T> mFactory;
        private int mMaxGapFrames = 3;

        public Builder(Factory<T> factory) {
            if (factory == null) throw new IllegalArgumentException("No factory supplied.");
            mFactory = factory;
        }

        public Builder<T> setMaxGapFrames(int maxGapFrames) {
            if (maxGapFrames < 0) throw new IllegalArgumentException("Invalid max gap: " + maxGapFrames);
            mMaxGapFrames = maxGapFrames;
            return this;
        }

        public MultiProcessor<T> build() {
            return new MultiProcessor<T>(mFactory, mMaxGapFrames);
        }
    }
}
