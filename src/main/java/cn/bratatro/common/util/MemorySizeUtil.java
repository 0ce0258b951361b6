/*
 * Formats byte counts as text and reads the free space on external and internal storage.
 */
package cn.bratatro.common.util;

import android.os.Environment;

import java.util.Locale;

/**
 * Storage sizes.
 */
public class MemorySizeUtil {

    /**
     * @return the size as text in B, KB, MB or GB, e.g. "512B", "1.50MB"
     */
    public static String tranSizeUnit(long bytes) {
        // Each unit is 1024 of the one below, and a unit starts only at its exact power: 1023
        // gives "1023B" and 1536 gives "1.50KB". Locale.US keeps the decimal point a dot in every
        // locale.
        if (bytes < 1024) {
            return bytes + "B";
        } else if (bytes < 1024L * 1024) {
            return String.format(Locale.US, "%.2fKB", bytes / 1024.0);
        } else if (bytes < 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.2fMB", bytes / (1024.0 * 1024));
        }
        return String.format(Locale.US, "%.2fGB", bytes / (1024.0 * 1024 * 1024));
    }

    /**
     * @return the bytes available on the external storage (SD card), 0 when it is not mounted
     */
    public static long getSDAvailableSize() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return 0;
        }
        // getUsableSpace counts the bytes this app can use, which can be less than the free space.
        return Environment.getExternalStorageDirectory().getUsableSpace();
    }

    /**
     * @return the bytes available on the internal storage (ROM)
     */
    public static long getRomAvailableSize() {
        return Environment.getDataDirectory().getUsableSpace();
    }
}
