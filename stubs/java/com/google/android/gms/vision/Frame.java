/*
 * Stand-in for the Mobile Vision Frame (play-services-vision), not the real library. The scanner's
 * camera source wraps each preview buffer (NV21) in a Frame with its size and rotation and
 * hands it to Detector.receiveFrame. getGrayscaleImageData returns the buffer as given: for NV21 its
 * first width*height bytes are the luminance (Y) plane the stand-in BarcodeDetector reads.
 */
package com.google.android.gms.vision;

import java.nio.ByteBuffer;

public class Frame {

    private final Metadata mMetadata = new Metadata();
    private ByteBuffer mData;

    private Frame() {
    }

    public Metadata getMetadata() {
        return mMetadata;
    }

    public ByteBuffer getGrayscaleImageData() {
        return mData;
    }

    public static class Metadata {
        private int mWidth;
        private int mHeight;
        private int mRotation;

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        /** 0..3: quarter turns from upright. */
        public int getRotation() {
            return mRotation;
        }
    }

    public static class Builder {
        private final Frame mFrame = new Frame();

        /** format is the android.graphics.ImageFormat of the data (NV21 from the camera). */
        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            if (data == null || width <= 0 || height <= 0 || data.capacity() < width * height) {
                throw new IllegalArgumentException("Invalid image data size.");
            }
            mFrame.mData = data;
            mFrame.mMetadata.mWidth = width;
            mFrame.mMetadata.mHeight = height;
            return this;
        }

        public Builder setRotation(int rotation) {
            mFrame.mMetadata.mRotation = rotation;
            return this;
        }

        public Frame build() {
            if (mFrame.mData == null) throw new IllegalStateException("Missing image data.");
            return mFrame;
        }
    }
}
