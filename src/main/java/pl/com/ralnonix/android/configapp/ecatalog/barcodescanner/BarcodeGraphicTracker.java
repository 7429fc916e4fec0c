package pl.com.ralnonix.android.configapp.ecatalog.barcodescanner;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

import pl.com.ralnonix.android.configapp.ecatalog.barcodescanner.ui.camera.BarcodeGraphic;
import pl.com.ralnonix.android.configapp.ecatalog.barcodescanner.ui.camera.GraphicOverlay;

/**
 * Follows one barcode: shows its graphic on the overlay while it is seen, removes it when the
 * barcode is gone, and tells the listener of the barcode when it is first detected.
 */
class BarcodeGraphicTracker extends Tracker<Barcode> {
    private final GraphicOverlay<BarcodeGraphic> mOverlay;
    private final BarcodeGraphic mGraphic;
    private BarcodeAutoDetectionListener mListener;

    public interface BarcodeAutoDetectionListener {
        void onNewBarcodeDetection(Barcode barcode);
    }

    BarcodeGraphicTracker(GraphicOverlay<BarcodeGraphic> overlay, BarcodeGraphic graphic) {
        mOverlay = overlay;
        mGraphic = graphic;
    }

    void setNewDetectionListener(BarcodeAutoDetectionListener listener) {
        mListener = listener;
    }

    @Override
    public void onNewItem(int id, Barcode item) {
        if (mListener != null) {
            mListener.onNewBarcodeDetection(item);
        }
    }

    @Override
    public void onUpdate(Detector.Detections<Barcode> detections, Barcode item) {
        mOverlay.add(mGraphic);
        mGraphic.updateItem(item);
    }

    @Override
    public void onMissing(Detector.Detections<Barcode> detections) {
        mOverlay.remove(mGraphic);
    }

    @Override
    public void onDone() {
        mOverlay.remove(mGraphic);
    }
}
