/*
 * Writes a Bitmap to a file as JPEG, at full quality unless a quality is given.
 */
package cn.bratatro.common.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Image file helpers.
 */
public class ImageUtil {

    public static boolean saveImageFile(File file, Bitmap bitmap) {
        // 100 is the highest JPEG quality.
        return saveImageFile(file, bitmap, 100);
    }

    /**
     * Writes the bitmap to the file as JPEG.
     *
     * @param quality 0 to 100
     * @return whether the file was written (not for a null bitmap, e.g. one that did not decode)
     */
    public static boolean saveImageFile(File file, Bitmap bitmap, int quality) {
        if (bitmap == null) {
            return false;
        }
        // try-with-resources closes the stream whether compress succeeds, fails or throws. An
        // IOException, such as one from a missing parent folder, gives false.
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
