package pl.com.ralnonix.android.configapp.ecatalog.barcodescanner.ui.camera;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.android.gms.vision.barcode.Barcode;

/**
 * Draws a tracked barcode's box and value on the overlay.
 */
public class BarcodeGraphic extends GraphicOverlay.Graphic {
    private final Paint mRectPaint = new Paint();
    private final Paint mTextPaint = new Paint();
    private volatile Barcode mBarcode;

    public BarcodeGraphic(GraphicOverlay<BarcodeGraphic> overlay) {
        super(overlay);
        mRectPaint.setColor(Color.GREEN);
        mRectPaint.setStyle(Paint.Style.STROKE);
        mRectPaint.setStrokeWidth(dpToPx(2.0f));
        mTextPaint.setColor(Color.GREEN);
        mTextPaint.setTextSize(dpToPx(18.0f));
    }

    /** Takes the barcode's latest position and value and redraws. */
    public void updateItem(Barcode barcode) {
        mBarcode = barcode;
        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        Barcode barcode = mBarcode;
        if (barcode == null) {
            return;
        }
        RectF rect = new RectF(barcode.getBoundingBox());
        rect.set(translateX(rect.left), translateY(rect.top), translateX(rect.right), translateY(rect.bottom));
        canvas.drawRect(rect, mRectPaint);
        canvas.drawText(barcode.displayValue, rect.left, rect.bottom + mTextPaint.getTextSize(), mTextPaint);
    }
}
