/*
 * Builds, for each barcode the MultiProcessor starts tracking, a new BarcodeGraphic on the shared
 * overlay and a BarcodeGraphicTracker that handles it. The tracker is given the detection listener
 * when one was supplied. All trackers share one overlay and one listener, so every new barcode
 * reports to the same callback.
 */
package pl.com.ralnonix.android.configapp.ecatalog.barcodescanner;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

import pl.com.ralnonix.android.configapp.ecatalog.barcodescanner.ui.camera.BarcodeGraphic;
import pl.com.ralnonix.android.configapp.ecatalog.barcodescanner.ui.camera.GraphicOverlay;

/**
 * Factory for creating a tracker and associated graphic to be associated with a new barcode.  The
 * multi-processor uses this factory to create barcode trackers as needed -- one for each barcode.
 */
class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {
  private GraphicOverlay<BarcodeGraphic> mGraphicOverlay;
  private BarcodeGraphicTracker.BarcodeAutoDetectionListener barcodeAutoDetectionListener;

  /**
   * With this constructor the listener stays null, so the trackers created here never report
   * detections.
   */
  BarcodeTrackerFactory(GraphicOverlay<BarcodeGraphic> barcodeGraphicOverlay) {
    mGraphicOverlay = barcodeGraphicOverlay;
  }

  BarcodeTrackerFactory(GraphicOverlay<BarcodeGraphic> barcodeGraphicOverlay, BarcodeGraphicTracker.BarcodeAutoDetectionListener barcodeAutoDetectionListener) {
    mGraphicOverlay = barcodeGraphicOverlay;
    this.barcodeAutoDetectionListener = barcodeAutoDetectionListener;
  }

  @Override
  public Tracker<Barcode> create(Barcode barcode) {
    BarcodeGraphic graphic = new BarcodeGraphic(mGraphicOverlay);
    BarcodeGraphicTracker tracker = new BarcodeGraphicTracker(mGraphicOverlay, graphic);

    // The listener is attached only when one was supplied, which keeps the one-argument
    // constructor usable.
    if (this.barcodeAutoDetectionListener != null)
      tracker.setNewDetectionListener(this.barcodeAutoDetectionListener);

    return tracker;
  }
}
