/*
 * Stand-in for the Mobile Vision BarcodeDetector (play-services-vision), not the real library. Built by
 * BarcodeScannerActivity (Builder(context).setBarcodeFormats(Barcode.EAN_13).build()). detect reads
 * the frame's luminance (the NV21 Y plane: its first width*height bytes, turned a quarter when the
 * frame's rotation is 1 or 3) and decodes it for real with ZXing (com.google.zxing:core, EAN-13, the
 * one format the scanner asks for, TRY_HARDER). A found code is returned under an id derived from its
 * value; none gives an empty array. Always operational.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Point;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class BarcodeDetector extends Detector<Barcode> {

    private final MultiFormatReader mReader = new MultiFormatReader();

    private BarcodeDetector() {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.EAN_13));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        mReader.setHints(hints);
    }

    @Override
    public synchronized SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> found = new SparseArray<>();
        int width = frame.getMetadata().getWidth();
        int height = frame.getMetadata().getHeight();
        byte[] luminance = new byte[width * height];
        ByteBuffer data = frame.getGrayscaleImageData().duplicate();
        data.rewind();
        data.get(luminance);
        if (frame.getMetadata().getRotation() % 2 == 1) {
            luminance = turnQuarter(luminance, width, height);
            int swap = width;
            width = height;
            height = swap;
        }

        Result result;
        try {
            result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false))));
        } catch (NotFoundException e) {
            return found;
        } finally {
            mReader.reset();
        }

        Barcode barcode = new Barcode();
        barcode.format = Barcode.EAN_13;
        barcode.rawValue = result.getText();
        barcode.displayValue = result.getText();
        ResultPoint[] points = result.getResultPoints();
        List<Point> corners = new ArrayList<>();
        for (ResultPoint point : points == null ? new ResultPoint[0] : points) {
            if (point != null) corners.add(new Point((int) point.getX(), (int) point.getY()));
        }
        barcode.cornerPoints = corners.toArray(new Point[0]);
        found.put(barcode.rawValue.hashCode(), barcode);
        return found;
    }

    /** The image turned a quarter clockwise (width and height swap). */
    private static byte[] turnQuarter(byte[] source, int width, int height) {
        byte[] turned = new byte[source.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) turned[x * height + (height - 1 - y)] = source[y * width + x];
        }
        return turned;
    }

    public static class Builder {

        public Builder(Context context) {
        }

        /** The scanner asks for Barcode.EAN_13 alone, the one format this stand-in decodes. */
        public Builder setBarcodeFormats(int formats) {
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
