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
        return saveImageFile(file, bitmap, 100);
    }

    /**
     * Writes the bitmap to the file as JPEG, creating the parent folders.
     *
     * @param quality 0 to 100
     * @return whether the file was written
     */
    public static boolean saveImageFile(File file, Bitmap bitmap, int quality) {
        if (file == null || bitmap == null) {
            return false;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
