/*
 * Resumable single-file HTTP download. downloadFile, pauseDownload, resumeDownload and
 * stopDownload change flags under the object's lock; startThreadIfNeeded starts at most one worker
 * thread, which loops in runDownload. Each transfer opens one connection, sends a Range header
 * that starts at the local file's length, and appends to the file. It writes the progress, speed
 * and state into the shared FileDownloadHolder. Each event goes through postEvent to the main
 * thread, where the current OnDownLoadListener receives it with that holder.
 */
package cn.bratatro.drabevia.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import cn.bratatro.common.util.MemorySizeUtil;
import cn.bratatro.drabevia.constant.ProviderUri;
import cn.bratatro.drabevia.video.FileDownloadHolder;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file over HTTP on a background thread, appending to the local file. A paused
 * download drops its connection; resuming asks the server for the rest with a Range header that
 * starts at the bytes already on disk. Progress goes into the FileDownloadHolder and every event is
 * reported to the OnDownLoadListener on the main thread.
 */
public class FileDownloadUtil2 {

    /**
     * downloadState of a download that is not finished (waiting, running, paused or failed). The
     * provider's offline rows keep this value until the download completes.
     */
    private static final int DOWNLOAD_STATE_UNFINISHED = 0;
    /**
     * downloadState of a finished download, as the offline rows store it.
     */
    private static final int DOWNLOAD_STATE_COMPLETE = 2;

    /**
     * Both timeouts are in milliseconds; a read that stalls longer than READ_TIMEOUT ends the
     * transfer with an IOException, which is reported as an error.
     */
    private static final int CONNECT_TIMEOUT = 10 * 1000;
    private static final int READ_TIMEOUT = 20 * 1000;
    private static final int BUFFER_SIZE = 8 * 1024;
    /** Minimum time between two progress reports (ms) */
    private static final long PROGRESS_INTERVAL = 500;
    /** Time over which the speed is measured (ms) */
    private static final long SPEED_INTERVAL = 1000;

    /**
     * What one transfer() call ended with, which runDownload turns into events.
     */
    private static final int RESULT_PAUSED = 0;
    private static final int RESULT_COMPLETE = 1;
    private static final int RESULT_ERROR = 2;

    /**
     * Codes that postEvent maps to OnDownLoadListener methods.
     */
    private static final int EVENT_START = 0;
    private static final int EVENT_SPEED_CHANGE = 1;
    private static final int EVENT_PROGRESS_CHANGE = 2;
    private static final int EVENT_PAUSE = 3;
    private static final int EVENT_STOP = 4;
    private static final int EVENT_COMPLETE = 5;
    private static final int EVENT_ERROR = 6;

    private Context context;
    private FileDownloadHolder downloadHolder;
    private OnDownLoadListener onDownLoadListener;
    /**
     * Bound to the main Looper, so listener calls run on the main thread whichever thread posts
     * them.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private String downloadUrl;
    private String localPath;
    /**
     * Written by the worker thread before it returns RESULT_ERROR; postEvent copies it when
     * posting, so each error event keeps its own message.
     */
    private String errorInfo;

    /** downloadFile has been called */
    private boolean isFileSet = false;
    /** a download thread is alive */
    private boolean isRunning = false;
    /**
     * Volatile because the worker reads these flags after every block without taking the lock;
     * they are only written under the lock.
     */
    private volatile boolean isPaused = false;
    private volatile boolean isStopped = false;

    /**
     * For checkLocalPath only.
     */
    public FileDownloadUtil2(Context context) {
        // The holder created here is not shared with anyone else.
        this(context, new FileDownloadHolder());
    }

    public FileDownloadUtil2(Context context, FileDownloadHolder downloadHolder) {
        this.context = context;
        this.downloadHolder = downloadHolder;
    }

    public void setOnDownLoadListener(OnDownLoadListener onDownLoadListener) {
        this.onDownLoadListener = onDownLoadListener;
    }

    /**
     * Returns the local file of the finished download of the video with this id, or null when
     * there is none or its file is gone.
     */
    public String checkLocalPath(String id) {
        String localFilePath = null;
        Cursor cursor = context.getContentResolver().query(Uri.parse(ProviderUri.VIDEO_OFFLINE_VIEW_URI),
                new String[] { "video_download_path" }, "id = ? and video_download_state = ?",
                new String[] { id, String.valueOf(DOWNLOAD_STATE_COMPLETE) }, null);
        if (cursor != null) {
            // Stops at the first row whose path is not empty and whose file still exists, so rows
            // whose file is gone are skipped.
            while (localFilePath == null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                    localFilePath = path;
                }
            }
            cursor.close();
        }
        return localFilePath;
    }

    /**
     * Downloads url into localPath, continuing a partial file. Starts at once unless paused.
     */
    public void downloadFile(String url, String localPath) {
        synchronized (this) {
            this.downloadUrl = url;
            this.localPath = localPath;
            this.isFileSet = true;
        }
        // Once a worker is running, a second call starts no new thread; transfer reads the url and
        // path only when it begins a connection.
        startThreadIfNeeded();
    }

    /**
     * Stops transferring after the current block; the connection is closed.
     */
    public void pauseDownload() {
        boolean isPausing;
        synchronized (this) {
            // Only the first pause of a download that is not stopped posts EVENT_PAUSE, so
            // repeated pauses give one event.
            isPausing = !isPaused && !isStopped;
            isPaused = true;
        }
        if (isPausing) {
            postEvent(EVENT_PAUSE);
        }
    }

    /**
     * Continues a paused download from the bytes on disk, or retries one that failed.
     */
    public void resumeDownload() {
        synchronized (this) {
            // Stop is final: isStopped is never cleared, so a resume after a stop does nothing.
            if (isStopped) {
                return;
            }
            // After an error the worker has already cleared isRunning, so this also starts a fresh
            // thread, which retries from the bytes already on disk.
            isPaused = false;
        }
        startThreadIfNeeded();
    }

    /**
     * Ends the download for good. The partial file is left for the caller to delete.
     */
    public void stopDownload() {
        synchronized (this) {
            if (isStopped) {
                return;
            }
            // A running worker sees the flag after its current block and returns RESULT_PAUSED,
            // which posts nothing, so EVENT_STOP is the last event.
            isStopped = true;
        }
        postEvent(EVENT_STOP);
    }

    private synchronized void startThreadIfNeeded() {
        // A downloadFile call made while paused only records the url; the following resume starts
        // the thread.
        if (isRunning || isPaused || isStopped || !isFileSet) {
            return;
        }
        isRunning = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                runDownload();
            }
        }, "FileDownloadUtil2").start();
    }

    private void runDownload() {
        boolean isAgain;
        do {
            int result = transfer();
            synchronized (this) {
                // A pause that was resumed before this thread noticed it goes on in this thread.
                isAgain = result == RESULT_PAUSED && !isPaused && !isStopped;
                // isRunning is cleared under the same lock that resume checks, so a resume either
                // sees the thread still looping or starts a new one; it is never lost in between.
                if (!isAgain) {
                    isRunning = false;
                }
            }
            if (result == RESULT_COMPLETE) {
                // A final progress event comes first, so the listener sees the full byte count
                // before onComplete.
                postEvent(EVENT_PROGRESS_CHANGE);
                postEvent(EVENT_COMPLETE);
            } else if (result == RESULT_ERROR) {
                postEvent(EVENT_ERROR);
            }
        } while (isAgain);
    }

    /**
     * One connection: fetches what is missing from the local file.
     */
    private int transfer() {
        if (TextUtils.isEmpty(downloadUrl) || TextUtils.isEmpty(localPath)) {
            errorInfo = "download url or local path is empty";
            return RESULT_ERROR;
        }
        File localFile = new File(localPath);
        // The bytes already on disk are the resume point: 3,000,000 bytes there sends Range:
        // bytes=3000000-.
        long readBytes = localFile.exists() ? localFile.length() : 0;
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            if (readBytes > 0) {
                connection.setRequestProperty("Range", "bytes=" + readBytes + "-");
            }
            int responseCode = connection.getResponseCode();
            long totalBytes;
            if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
                // For a 206 the Content-Length counts only the rest: 3,000,000 on disk plus
                // 7,000,000 sent gives a total of 10,000,000.
                totalBytes = getTotalBytes(connection, readBytes);
            } else if (responseCode == HttpURLConnection.HTTP_OK) {
                // The server sends the whole file again.
                readBytes = 0;
                totalBytes = getTotalBytes(connection, 0);
            } else {
                // Any other status ends this attempt with an error; the local file is not touched.
                errorInfo = "HTTP " + responseCode + " for " + downloadUrl;
                return RESULT_ERROR;
            }
            // A pause that arrived while connecting returns before the file is opened, so nothing
            // is written.
            if (isPaused || isStopped) {
                return RESULT_PAUSED;
            }

            // Appends only when resuming. After a 200, readBytes is 0, so the file is rewritten
            // from its first byte.
            out = new FileOutputStream(localFile, readBytes > 0);
            in = connection.getInputStream();

            downloadHolder.setDownloadState(DOWNLOAD_STATE_UNFINISHED);
            setProgress(readBytes, totalBytes);
            postEvent(EVENT_START);

            byte[] buffer = new byte[BUFFER_SIZE];
            long lastProgressTime = SystemClock.elapsedRealtime();
            long speedStartTime = lastProgressTime;
            long speedStartBytes = readBytes;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                readBytes += count;
                // Checked after the block is written, so that block is kept on disk and the next
                // Range starts right after it.
                if (isPaused || isStopped) {
                    setProgress(readBytes, totalBytes);
                    return RESULT_PAUSED;
                }
                long now = SystemClock.elapsedRealtime();
                if (now - speedStartTime >= SPEED_INTERVAL) {
                    // Example: 2,500,000 bytes in 1,250 ms gives 2,000,000 bytes per second,
                    // formatted by MemorySizeUtil with a "/s" suffix.
                    long bytesPerSecond = (readBytes - speedStartBytes) * 1000 / (now - speedStartTime);
                    downloadHolder.setCurDownloadSpeed(MemorySizeUtil.tranSizeUnit(bytesPerSecond) + "/s");
                    postEvent(EVENT_SPEED_CHANGE);
                    speedStartTime = now;
                    speedStartBytes = readBytes;
                }
                if (now - lastProgressTime >= PROGRESS_INTERVAL) {
                    setProgress(readBytes, totalBytes);
                    postEvent(EVENT_PROGRESS_CHANGE);
                    lastProgressTime = now;
                }
            }
            out.flush();
            // A stream that ends before the known total is an error. The partial file stays, so a
            // resume continues from it; with an unknown total (-1) any end counts as complete.
            if (totalBytes > 0 && readBytes < totalBytes) {
                setProgress(readBytes, totalBytes);
                errorInfo = "connection closed at " + readBytes + " of " + totalBytes + " bytes";
                return RESULT_ERROR;
            }
            // The total is set to the bytes read, so a download of unknown size also ends with
            // progress equal to its total.
            setProgress(readBytes, readBytes);
            downloadHolder.setDownloadState(DOWNLOAD_STATE_COMPLETE);
            return RESULT_COMPLETE;
        } catch (IOException e) {
            errorInfo = e.toString();
            return RESULT_ERROR;
        } finally {
            // Runs on every exit, including pause and error returns, so a paused download holds no
            // connection.
            closeQuietly(in);
            closeQuietly(out);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The file's full size: the bytes already there plus the Content-Length, or -1 when the server
     * does not tell.
     */
    private long getTotalBytes(HttpURLConnection connection, long offset) {
        int contentLength = connection.getContentLength();
        // A negative length means the server sent no Content-Length; -1 then marks the total as
        // unknown.
        return contentLength < 0 ? -1 : offset + contentLength;
    }

    /**
     * Progress is counted in bytes (curProgress = curReadByte, on the scale of totalByte). An
     * unknown total shows the bytes read so far.
     */
    private void setProgress(long readBytes, long totalBytes) {
        // Both values are capped at Integer.MAX_VALUE because the holder stores ints; larger files
        // show progress stuck at the cap.
        int read = (int) Math.min(readBytes, Integer.MAX_VALUE);
        // Example with an unknown total: after 5,000 bytes read, the holder shows 5,000 of 5,000.
        int total = totalBytes > 0 ? (int) Math.min(totalBytes, Integer.MAX_VALUE) : read;
        downloadHolder.setTotalByte(total);
        downloadHolder.setCurReadByte(read);
        downloadHolder.setCurProgress(read);
    }

    private void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void postEvent(final int event) {
        final String eventErrorInfo = errorInfo;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the event runs on the main thread, so clearing it
                // silences events that are already queued.
                OnDownLoadListener listener = onDownLoadListener;
                // A speed posted just before a pause would cover the row's paused text.
                if (listener == null || (event == EVENT_SPEED_CHANGE && isPaused)) {
                    return;
                }
                switch (event) {
                    case EVENT_START:
                        listener.onStart(downloadHolder);
                        break;
                    case EVENT_SPEED_CHANGE:
                        listener.onSpeedChange(downloadHolder);
                        break;
                    case EVENT_PROGRESS_CHANGE:
                        listener.onProgressChange(downloadHolder);
                        break;
                    case EVENT_PAUSE:
                        listener.onPause(downloadHolder);
                        break;
                    case EVENT_STOP:
                        listener.onStop(downloadHolder);
                        break;
                    case EVENT_COMPLETE:
                        listener.onComplete(downloadHolder);
                        break;
                    case EVENT_ERROR:
                        listener.onError(downloadHolder, eventErrorInfo);
                        break;
                }
            }
        });
    }

    /**
     * Download events, called on the main thread.
     */
    public interface OnDownLoadListener {
        void onStart(FileDownloadHolder f);

        void onSpeedChange(FileDownloadHolder f);

        void onProgressChange(FileDownloadHolder f);

        void onPause(FileDownloadHolder f);

        void onStop(FileDownloadHolder f);

        void onComplete(FileDownloadHolder f);

        void onError(FileDownloadHolder f, String error_info);
    }
}
