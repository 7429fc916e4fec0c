/*
 * Stand-in for the Mobile Vision Barcode (play-services-vision), not the real library. What the
 * stand-in BarcodeDetector found: the format (the constants below, EAN_13 used by
 * BarcodeScannerActivity), the raw and display value (displayValue is read by the scanner), the
 * corner points ZXing reported and their bounding box.
 */
package com.google.android.gms.vision.barcode;

import android.graphics.Point;
import android.graphics.Rect;

public class Barcode {

    public static final int ALL_FORMATS = 0;
    public static final int CODE_128 = 1;
    public static final int CODE_39 = 2;
    public static final int CODE_93 = 4;
    public static final int CODABAR = 8;
    public static final int DATA_MATRIX = 16;
    public static final int EAN_13 = 32;
    public static final int EAN_8 = 64;
    public static final int ITF = 128;
    public static final int QR_CODE = 256;
    public static final int UPC_A = 512;
    public static final int UPC_E = 1024;
    public static final int PDF417 = 2048;
    public static final int AZTEC = 4096;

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
