/*
 * Static file helpers. The cache folder location is handed off to VideoDownloadCacheDir with its
 * automatic choice, and two recursive walks delete or measure a tree.
 */
package cn.bratatro.common.util;

import android.content.Context;

import cn.bratatro.drabevia.video.VideoDownloadCacheDir;

import java.io.File;

/**
 * Cache directories and folder helpers.
 */
public class FileUtil {

    /**
     * @return {@code <cache>/core/<subDirName>}, created if missing, where {@code <cache>} is the
     * external cache dir when storage is mounted, else the internal one (the same place
     * VideoDownloadCacheDir gives for the automatic location)
     */
    public static File getCacheDir(Context context, String subDirName) {
        return VideoDownloadCacheDir.getCacheDir(context, subDirName,
                VideoDownloadCacheDir.DOWNLOAD_LOCATION_AUTO);
    }

    /**
     * Deletes the folder with everything in it (or the file).
     */
    public static void deleteFolder(File folder) {
        // listFiles is null for a plain file or a missing or unreadable folder, so the recursion
        // stops there. Children go first because File.delete only removes an empty folder.
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFolder(child);
            }
        }
        folder.delete();
    }

    /**
     * @return the total size in bytes of the files under the folder (0 when it does not exist)
     */
    public static long getDirSize(File dir) {
        // isFile is false for a path that does not exist, so such a path falls through to
        // listFiles returning null and a size of 0.
        if (dir.isFile()) {
            return dir.length();
        }
        long size = 0;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getDirSize(child);
            }
        }
        return size;
    }
}
