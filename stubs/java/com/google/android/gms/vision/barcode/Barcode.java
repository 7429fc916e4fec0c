/*
 * Stand-in for the Mobile Vision Barcode (play-services-vision), not the real library. What the
 * stand-in BarcodeDetector found: the format (EAN_13, the one BarcodeScannerActivity asks for),
 * the raw and display value (displayValue is read by the scanner), the corner points ZXing
 * reported and their bounding box.
 */
package com.google.android.gms.vision.barcode;

import android.graphics.Point;
import android.graphics.Rect;

public class Barcode {

    public static final int EAN_13 = 32;

    public int format;
    public String rawValue;
    public String displayValue;
    public Point[] cornerPoints = new Point[0];

    public Rect getBoundingBox() {
        if (cornerPoints == null || cornerPoints.length == 0) return new Rect();
        Rect box = new Rect(cornerPoints[0].x, cornerPoints[0].y, cornerPoints[0].x, cornerPoints[0].y);
        for (Point point : cornerPoints) box.union(point.x, point.y);
        return box;
    }
}
