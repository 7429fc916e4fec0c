package pl.com.ralnonix.android.configapp.ecatalog.barcodescanner.ui.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * The view holding the camera's surface. A camera source given to start runs once the surface
 * exists; the last source given is kept, so restart runs it again after stop.
 */
public class CameraSourcePreview extends ViewGroup {
    private final SurfaceView mSurfaceView;
    private boolean mStartRequested;
    private boolean mSurfaceAvailable;
    private boolean mRunning;
    private CameraSource mCameraSource;
    private GraphicOverlay<?> mOverlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                mSurfaceAvailable = true;
                try {
                    startIfReady();
                } catch (IOException | RuntimeException e) {
                    mStartRequested = false;
                    Log.e("bhouse", "Could not start camera source.", e);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                mSurfaceAvailable = false;
            }
        });
        addView(mSurfaceView);
    }

    public void start(CameraSource cameraSource, GraphicOverlay<?> overlay) throws IOException {
        if (mCameraSource != null && mCameraSource != cameraSource) {
            stop();
        }
        mCameraSource = cameraSource;
        mOverlay = overlay;
        restart();
    }

    /**
     * Starts the last camera source again (once the surface exists); does nothing without one.
     */
    public void restart() throws IOException {
        if (mCameraSource != null) {
            mStartRequested = true;
            startIfReady();
        }
    }

    public void stop() {
        mStartRequested = false;
        mRunning = false;
        if (mCameraSource != null) {
            mCameraSource.stop();
        }
    }

    public void release() {
        stop();
        if (mCameraSource != null) {
            mCameraSource.release();
            mCameraSource = null;
        }
    }

    /** True while the preview runs or waits for its surface to start. */
    public boolean isRunning() {
        return mRunning || mStartRequested;
    }

    /** True once a camera source was given (and not released). */
    public boolean isOperational() {
        return mCameraSource != null;
    }

    private void startIfReady() throws IOException {
        if (mStartRequested && mSurfaceAvailable) {
            mCameraSource.start(mSurfaceView.getHolder());
            if (mOverlay != null) {
                Camera.Size size = mCameraSource.getPreviewSize();
                int min = Math.min(size.width, size.height);
                int max = Math.max(size.width, size.height);
                // The frames come in the sensor's landscape orientation and are shown turned
                boolean portrait = getContext().getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_PORTRAIT;
                mOverlay.setPreviewSize(portrait ? min : max, portrait ? max : min);
                mOverlay.clear();
            }
            mStartRequested = false;
            mRunning = true;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        mSurfaceView.layout(0, 0, right - left, bottom - top);
    }
}
