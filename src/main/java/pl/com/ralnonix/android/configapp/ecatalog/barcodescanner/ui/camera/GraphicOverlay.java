package pl.com.ralnonix.android.configapp.ecatalog.barcodescanner.ui.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

/**
 * A view drawn over the camera preview holding the graphics of the detected items. Graphics give
 * their positions in preview frame coordinates; the overlay scales them to its own size.
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {
    private final Object mLock = new Object();
    private final Set<T> mGraphics = new HashSet<>();
    private int mPreviewWidth;
    private int mPreviewHeight;
    private float mWidthScaleFactor = 1.0f;
    private float mHeightScaleFactor = 1.0f;
    private float mLogicalDensity = 1.0f;

    /**
     * One item drawn on the overlay.
     */
    public abstract static class Graphic {
        private final GraphicOverlay<?> mOverlay;

        public Graphic(GraphicOverlay<?> overlay) {
            mOverlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        /** A horizontal preview frame position on the overlay. */
        public float translateX(float x) {
            return x * mOverlay.mWidthScaleFactor;
        }

        /** A vertical preview frame position on the overlay. */
        public float translateY(float y) {
            return y * mOverlay.mHeightScaleFactor;
        }

        /** Pixels for a size in density-independent pixels. */
        public float dpToPx(float dp) {
            return dp * mOverlay.mLogicalDensity;
        }

        public void postInvalidate() {
            mOverlay.postInvalidate();
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clear() {
        synchronized (mLock) {
            mGraphics.clear();
        }
        postInvalidate();
    }

    public void add(T graphic) {
        synchronized (mLock) {
            mGraphics.add(graphic);
        }
        postInvalidate();
    }

    public void remove(T graphic) {
        synchronized (mLock) {
            mGraphics.remove(graphic);
        }
        postInvalidate();
    }

    public void setLogicalDensity(float density) {
        mLogicalDensity = density;
    }

    /** Size of the preview frames as shown on screen (already turned to the screen's orientation). */
    public void setPreviewSize(int width, int height) {
        synchronized (mLock) {
            mPreviewWidth = width;
            mPreviewHeight = height;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (mLock) {
            if (mPreviewWidth != 0 && mPreviewHeight != 0) {
                mWidthScaleFactor = (float) getWidth() / mPreviewWidth;
                mHeightScaleFactor = (float) getHeight() / mPreviewHeight;
            }
            for (T graphic : mGraphics) {
                graphic.draw(canvas);
            }
        }
    }
}
