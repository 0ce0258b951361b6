/*
 * Builds a view intent for a path or URL and lets the system choose an app to show it. The content
 * type comes from the extension of the last path segment through the platform's MIME table, with a
 * wildcard type as the fallback. A missing viewer is only logged.
 */
package cn.bratatro.common.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

/**
 * Opens a file or a URL in an outside app that can show it.
 */
public class OpenFileUtil {

    /**
     * Starts an ACTION_VIEW intent typed from the extension. A path or URL with a scheme (e.g.
     * http) is used as it is, anything else as a local file path.
     */
    public static void openFile(Context context, String pathOrUrl) {
        if (pathOrUrl == null) {
            return;
        }
        Uri uri = Uri.parse(pathOrUrl);
        // No scheme means a bare path such as "/sdcard/a.pdf". That path becomes a file URI so the
        // viewer gets a scheme it can use.
        if (uri.getScheme() == null) {
            uri = Uri.fromFile(new File(pathOrUrl));
        }
        String mimeType = null;
        String fileName = uri.getLastPathSegment();
        if (fileName != null && fileName.lastIndexOf('.') >= 0) {
            // lastIndexOf keeps only the final extension, so "report.tar.GZ" gives "gz". A name
            // ending in a dot gives an empty extension, which finds no type.
            String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.US);
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType != null ? mimeType : "*/*");
        // NEW_TASK lets a context that is not an activity, such as the application context, start
        // the viewer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
