/*
 * Static helpers that share no state: a 16-bit checksum over bytes, an email check, filename
 * sanitizing, age-based pruning of the app cache directory and dp-to-pixel conversion.
 * clearAppCache is the public entry point to the recursive clearCacheFolder.
 */
package pl.norderix.android;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;

import java.io.File;
import java.util.Date;

public class BirdHouseUtils {

    /**
     * Works bit by bit, reading the most significant bit of each byte first, with the register
     * starting at 0xFFFF; an empty buffer returns 0xFFFF unchanged.
     */
    public static int crc16(byte[] buffer) {

            int crc = 0x0000FFFF;
            int polynomial = 0x00001021; //polynomial used for CRC calculation 0001 0000 0010 0001

            for (int i = 0; i < buffer.length; i++ ) {

                int b = buffer[i] & 0xff;

                for (int j = 0; j < 8; j++) {

                    // top bit of crc xor top bit of the current byte
                    int feedback = crc >> 15 ^ b >> 7;

                    // Shifting left and masking with 0xffff keeps the register at 16 bits; the bit
                    // pushed out was already captured in feedback.
                    crc = crc << 1 & 0xffff;

                    // The polynomial is folded in only when the bit leaving the register and the
                    // current data bit differ.
                    if ( feedback > 0 ) crc = (crc ^ polynomial) & 0xffff;
                    // Shifts the next data bit into the top position that the feedback step reads.
                    b = b << 1 & 0xff;
                }
            }

            return crc;
     }

    public static boolean isValidEmail(CharSequence target) {
        // Null or empty input returns false before the pattern is tried.
        return (!TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches());
    }

    // Sanitize a string to be safe for use as a filename
    // Description: Accepts regular letters (uppercase and lowercase), numbers, space, and Polish letters.
    // All other characters are striped from input string.
    // Spaces then changed to dashes (-)
    public static String sanitizeFileName(String in) {
        String  out;
        // Example: "Raport 1/2.pdf" loses the slash and the dot and becomes "Raport 12pdf"; a null
        // argument throws NullPointerException.
        out = in.replaceAll( "[^a-zA-Z0-9ąśćńłóżźęĄŚĆŁÓŻŹĘŃ ]+", "");
        // Each space becomes its own dash, so "Raport 12pdf" gives "Raport-12pdf" and two spaces
        // give two dashes.
        out = out.replaceAll("[ ]", "-");
        return out;
    }


    /**
     * Recursively deletes files and directories older than the given number of days
     *
     * @param dir directory to prune
     * @param daysThreshold age in days above which entries are deleted
     * @return number of deleted entries
     */
    static int clearCacheFolder(final File dir, final int daysThreshold) {
        int deletedFiles = 0;
        // A null argument or one that is not a directory returns 0 without touching anything.
        if (dir!= null && dir.isDirectory()) {
            try {
                // listFiles returns null on an I/O error; the resulting exception, like any other,
                // ends the loop and is only logged, and the count reached so far is returned.
                for (File child:dir.listFiles()) {

                    //first delete subdirectories recursively
                    if (child.isDirectory()) {
                        // Recursing first removes old entries inside a subdirectory so the check
                        // below can delete the subdirectory itself; File.delete fails on a
                        // non-empty directory, and that failure is simply not counted.
                        deletedFiles += clearCacheFolder(child, daysThreshold);
                    }

                    //then delete the files and subdirectories in this dir
                    //only empty directories can be deleted, so subdirs have been done first
                    //Delete files older than given daysThreshold
                    if( child.lastModified() < new Date().getTime() - daysThreshold * DateUtils.DAY_IN_MILLIS ) {
                        if (child.delete()) {
                            deletedFiles++;
                        }
                    }
                }
            }
            catch(Exception e) {
                Log.e("BHouse", String.format("Failed to clean the cache, error %s", e.getMessage()));
            }
        }
        return deletedFiles;
    }

    public static void clearAppCache(Context context, final int daysThreshold) {
        Log.d("BHouse", String.format("Starting cache prune, deleting files older than %d days", daysThreshold));
        int deleted = clearCacheFolder(context.getCacheDir(), daysThreshold );
        Log.d("BHouse", String.format("Cache pruning completed, %d files deleted", deleted));
    }


    /**
     * Scales by densityDpi over the 160 dpi baseline: at 480 dpi the factor is 3, so 10 dp gives
     * 30 px; the result is not rounded.
     */
    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
        return px;
    }

}
