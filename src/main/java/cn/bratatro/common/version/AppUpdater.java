/*
 * Offers and installs a newer build of the app. update() compares version codes and shows a
 * dialog; confirming it calls startUpdateDownload(). That method flags the application as
 * downloading and fetches the package on a worker thread. It then posts back to the main looper to
 * clear the flag and either open the system installer or show a failure toast. Network work stays
 * on the worker thread, while the flag, toasts and installer are handled from the main looper.
 */
package cn.bratatro.common.version;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import cn.bratatro.common.component.BasicDialog;
import cn.bratatro.drabevia.MyApplication;

import com.drabevia.android.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Offers a newer version of the app and installs it: update() compares the installed version
 * with the server's and asks the user; startUpdateDownload() downloads the package and hands it
 * to the system installer.
 */
public class AppUpdater {

    private static final String TAG = "AppUpdater";
    private static final String APK_TYPE = "application/vnd.android.package-archive";
    /**
     * The connection gives up after ten seconds while connecting, and a read after thirty seconds
     * without data. Both end in an IOException, which counts as a failed download.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 10 * 1000;
    private static final int READ_TIMEOUT_MILLIS = 30 * 1000;

    /**
     * Used for the dialog and strings. The download itself works with the application context
     * taken from it.
     */
    private final Context context;

    public AppUpdater(Context context) {
        this.context = context;
    }

    /**
     * Returns whether the server's version code is higher than the installed one; if so, the
     * update is offered in a dialog whose confirm button starts the download.
     */
    public boolean update(PackageInfo current, final String appName, final String versionCode,
            final String versionName, String versionDesc, final String downloadUri) {
        // versionCode arrives as text and is compared as an int: "12" against an installed 11
        // offers the update, while "11" returns false with no dialog.
        if (Integer.parseInt(versionCode) <= current.versionCode) {
            return false;
        }
        BasicDialog.Builder builder = new BasicDialog.Builder(context);
        builder.setTitle(R.string.app_updater_title);
        builder.setMessage(context.getString(R.string.app_updater_message, versionName,
                versionDesc == null ? "" : versionDesc));
        builder.setPositiveButton(context.getString(R.string.app_updater_positive),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The version values are passed on unchanged because they go into the
                        // downloaded file's name.
                        startUpdateDownload(appName, versionCode, versionName, downloadUri);
                    }
                });
        builder.setNegativeButton(context.getString(R.string.app_updater_negative), null);
        builder.create().show();
        return true;
    }

    /**
     * Downloads the package at uri in the background into the app's cache, then opens the system
     * installer on it. The app counts as update-downloading until it ends (the callers check that
     * before they offer an update).
     */
    public void startUpdateDownload(String appName, String versionCode, String versionName, final String uri) {
        final Context appContext = context.getApplicationContext();
        final MyApplication application = MyApplication.getInstance(appContext);
        // The external cache is preferred; the internal cache is used when the external one is
        // unavailable (null).
        File dir = appContext.getExternalCacheDir() != null
                ? new File(appContext.getExternalCacheDir(), "update")
                : new File(appContext.getCacheDir(), "update");
        // The name carries the version, e.g. "app_2.1_21.apk", so different versions get different
        // files. A repeated download of the same version overwrites its file.
        final File apkFile = new File(dir, appName + "_" + versionName + "_" + versionCode + ".apk");

        // Set before the thread starts, so callers that check the flag see the download already
        // running.
        application.setUpdateDownloading(true);
        Toast.makeText(appContext, R.string.app_updater_download_start, Toast.LENGTH_SHORT).show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean isDownloaded = download(uri, apkFile);
                // The outcome is posted to the main looper because the flag, the toast and the
                // installer intent are handled on the UI thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        application.setUpdateDownloading(false);
                        if (isDownloaded) {
                            install(appContext, apkFile);
                        } else {
                            Toast.makeText(appContext, R.string.app_updater_download_failure,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }, TAG).start();
    }

    /** A plain HTTP GET into the file; returns whether the whole body arrived. */
    private static boolean download(String uri, File file) {
        HttpURLConnection connection = null;
        try {
            // Creates the "update" directory on first use and leaves an existing one as it is.
            file.getParentFile().mkdirs();
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            // Any final status other than 200 counts as failure, and the file is not opened.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "download of " + uri + " answered " + connection.getResponseCode());
                return false;
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // The streams are closed even when copying fails; the IOException then reaches the
                // catch below, which deletes the partial file.
                out.close();
                in.close();
            }
            return true;
        } catch (IOException e) {
            Log.w(TAG, "download of " + uri + " failed", e);
            file.delete();
            return false;
        } finally {
            // disconnect runs on every path: success, bad status or exception.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void install(Context context, File apkFile) {
        Uri apkUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From Android 7 a file:// URI may not leave the app; the installer reads it through
            // the app's FileProvider.
            apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apkFile);
        } else {
            apkUri = Uri.fromFile(apkFile);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The package MIME type routes the intent to the installer rather than a general viewer.
        // The read grant lets the installer open a content URI. NEW_TASK is needed because the
        // context here is the application context.
        intent.setDataAndType(apkUri, APK_TYPE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
