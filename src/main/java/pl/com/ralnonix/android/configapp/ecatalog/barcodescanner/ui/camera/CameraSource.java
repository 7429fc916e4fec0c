package pl.com.ralnonix.android.configapp.ecatalog.barcodescanner.ui.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Runs the camera's preview on a surface and hands its frames to a detector. The camera is opened
 * on start with the supported preview size and frame rate nearest to those asked for; frames are
 * handed on by one worker thread, which takes only the latest frame while the detector is busy.
 */
public class CameraSource {
    private final Context mContext;
    private final Detector<?> mDetector;
    private int mFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private int mRequestedWidth = 1024;
    private int mRequestedHeight = 768;
    private float mRequestedFps = 30.0f;
    private String mFocusMode;

    private final Object mCameraLock = new Object();
    private Camera mCamera;
    private Camera.Size mPreviewSize;
    // Quarter turns that bring the frames upright on screen
    private int mRotation;
    private boolean mReleased;
    private FrameProcessor mFrameProcessor;
    private Thread mProcessingThread;

    public static class Builder {
        private final CameraSource mCameraSource;

        public Builder(Context context, Detector<?> detector) {
            mCameraSource = new CameraSource(context, detector);
        }

        /** Camera.CameraInfo.CAMERA_FACING_BACK (0) or CAMERA_FACING_FRONT (1). */
        public Builder setFacing(int facing) {
            mCameraSource.mFacing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            mCameraSource.mRequestedWidth = width;
            mCameraSource.mRequestedHeight = height;
            return this;
        }

        /** One of the Camera.Parameters.FOCUS_MODE_* values; used where the camera supports it. */
        public Builder setFocusMode(String focusMode) {
            mCameraSource.mFocusMode = focusMode;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            mCameraSource.mRequestedFps = fps;
            return this;
        }

        public CameraSource build() {
            return mCameraSource;
        }
    }

    private CameraSource(Context context, Detector<?> detector) {
        mContext = context;
        mDetector = detector;
    }

    /**
     * Opens the camera and starts its preview on the surface; does nothing when already started.
     */
    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        synchronized (mCameraLock) {
            if (mCamera != null) {
                return this;
            }
            if (mReleased) {
                throw new IOException("Camera source released");
            }
            Camera camera = openCamera();
            try {
                camera.setPreviewDisplay(surfaceHolder);
            } catch (IOException e) {
                camera.release();
                throw e;
            }
            final FrameProcessor processor = new FrameProcessor(mPreviewSize.width, mPreviewSize.height, mRotation);
            camera.setPreviewCallback((data, cam) -> processor.setNextFrame(data));
            mFrameProcessor = processor;
            mProcessingThread = new Thread(processor, "bhouse-frames");
            mProcessingThread.start();
            camera.startPreview();
            mCamera = camera;
        }
        return this;
    }

    /**
     * Stops the preview and the frame hand-over and frees the camera; start opens it again.
     */
    public void stop() {
        synchronized (mCameraLock) {
            if (mFrameProcessor != null) {
                mFrameProcessor.finish();
                try {
                    mProcessingThread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                mFrameProcessor = null;
                mProcessingThread = null;
            }
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.setPreviewCallback(null);
                mCamera.release();
                mCamera = null;
            }
        }
    }

    /**
     * Stops and lets the detector go; the source cannot be started again.
     */
    public void release() {
        synchronized (mCameraLock) {
            stop();
            if (!mReleased) {
                mReleased = true;
                mDetector.release();
            }
        }
    }

    /** The open camera, or null while stopped. */
    public Camera getCamera() {
        return mCamera;
    }

    /** The preview size chosen at the last start, or null before it. */
    public Camera.Size getPreviewSize() {
        return mPreviewSize;
    }

    private Camera openCamera() throws IOException {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int cameraId = -1;
        for (int i = 0; i < Camera.getNumberOfCameras() && cameraId < 0; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == mFacing) {
                cameraId = i;
            }
        }
        if (cameraId < 0) {
            throw new IOException("No camera facing " + mFacing);
        }
        Camera camera = Camera.open(cameraId);
        try {
            setUp(camera, info);
        } catch (RuntimeException e) {
            camera.release();
            throw e;
        }
        return camera;
    }

    private void setUp(Camera camera, Camera.CameraInfo info) {
        Camera.Parameters parameters = camera.getParameters();

        mPreviewSize = nearestPreviewSize(parameters.getSupportedPreviewSizes());
        parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
        int[] fpsRange = nearestFpsRange(parameters.getSupportedPreviewFpsRange());
        if (fpsRange != null) {
            parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
        }
        parameters.setPreviewFormat(ImageFormat.NV21);
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (mFocusMode != null && focusModes != null && focusModes.contains(mFocusMode)) {
            parameters.setFocusMode(mFocusMode);
        }
        camera.setParameters(parameters);

        // Shows the preview upright for the screen's rotation
        int degrees = 90 * ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        int angle = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (info.orientation + degrees) % 360
                : (info.orientation - degrees + 360) % 360;
        mRotation = angle / 90;
        // The front camera's preview is mirrored, so its display turn goes the other way
        camera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (360 - angle) % 360 : angle);
    }

    private Camera.Size nearestPreviewSize(List<Camera.Size> sizes) {
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            int diff = Math.abs(size.width - mRequestedWidth) + Math.abs(size.height - mRequestedHeight);
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    /** Ranges are in frames per 1000 seconds. */
    private int[] nearestFpsRange(List<int[]> ranges) {
        int requested = (int) (mRequestedFps * 1000.0f);
        int[] best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (int[] range : ranges) {
            int diff = Math.abs(requested - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                    + Math.abs(requested - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            if (diff < bestDiff) {
                best = range;
                bestDiff = diff;
            }
        }
        return best;
    }

    /**
     * Hands the latest preview frame to the detector on its own thread; frames arriving while the
     * detector works replace one another.
     */
    private class FrameProcessor implements Runnable {
        private final Object mLock = new Object();
        private final int mWidth;
        private final int mHeight;
        private final int mFrameRotation;
        private boolean mActive = true;
        private byte[] mPendingData;

        FrameProcessor(int width, int height, int rotation) {
            mWidth = width;
            mHeight = height;
            mFrameRotation = rotation;
        }

        void setNextFrame(byte[] data) {
            synchronized (mLock) {
                mPendingData = data;
                mLock.notifyAll();
            }
        }

        void finish() {
            synchronized (mLock) {
                mActive = false;
                mLock.notifyAll();
            }
        }

        @Override
        public void run() {
            while (true) {
                byte[] data;
                synchronized (mLock) {
                    while (mActive && mPendingData == null) {
                        try {
                            mLock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    if (!mActive) {
                        return;
                    }
                    data = mPendingData;
                    mPendingData = null;
                }
                try {
                    Frame frame = new Frame.Builder()
                            .setImageData(ByteBuffer.wrap(data), mWidth, mHeight, ImageFormat.NV21)
                            .setRotation(mFrameRotation)
                            .build();
                    mDetector.receiveFrame(frame);
                } catch (RuntimeException e) {
                    Log.e("bhouse", "Frame not processed", e);
                }
            }
        }
    }
}
