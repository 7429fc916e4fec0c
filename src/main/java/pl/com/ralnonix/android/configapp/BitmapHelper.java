package pl.com.ralnonix.android.configapp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A final class implementing some helper methods to avoid UI elements to use too much memory.
 */
public final class BitmapHelper {

    /**
     * This method is able to extract the new bitmap to improve display performance. This method
     * will reduce the amount of memory needed for the bitmap while preserving the heigh/width
     * ratio. The first part of the method is to load only the bounds of the bitmap and extract its
     * width/height values. Then it is possible to set the sample rate of the bitmap internally to
     * use less memory than if it is decoded in full system memory.
     * 
     * @param inputStream
     *            The stream holding the encoded bitmap
     * @param reqWidth
     *            The wanted target width
     * @param reqHeight
     *            The wanted target height
     * @return The new bitmap with specific sampling applied.
     */
    public static Bitmap decodeSampledBitmapFromStream(InputStream inputStream, int reqWidth, int reqHeight) {
        // A zero in either size means no target, so the stream is decoded at full size.
        if (reqWidth == 0 || reqHeight == 0) {
            return BitmapFactory.decodeStream(inputStream);
        } else {
            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // The stream is marked here so the second decode can start again from this point.
            if (!inputStream.markSupported())
                inputStream = new BufferedInputStream(inputStream);
            inputStream.mark(Integer.MAX_VALUE);
            BitmapFactory.decodeStream(inputStream, null, options);
    
            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
    
            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            try {
                // The bounds pass consumes the stream; reset returns to the mark set before it.
                inputStream.reset();
            } catch (IOException e) {
            }
            return BitmapFactory.decodeStream(inputStream, null, options);
        }
    }

    /**
     * This method is able to return the good value to apply in order to resize the bitmap before
     * displaying it.
     * 
     * @param options
     *            The bitmap options gotten from BitmapFactory.Options
     * @param reqWidth
     *            An int value representing the desired with
     * @param reqHeight
     *            An int value representing the desired height
     * @return An int value: as small as the scale factor bitmap while preserving bitmap height/width
     *         ratio.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // For example 4000x3000 to 1000x1000 gives ratios 4 and 3, and the smaller one, 3, is
        // chosen so neither side drops below the request. The decoder may round it down to a power
        // of two.
        if (height > reqHeight || width > reqWidth) {
            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            // Choose the smallest ratio as inSampleSize value
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

}
