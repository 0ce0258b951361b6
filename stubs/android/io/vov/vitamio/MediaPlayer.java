package io.vov.vitamio;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer.hls.HlsChunkSource;
import com.google.android.exoplayer.hls.HlsMasterPlaylistParser;
import com.google.android.exoplayer.hls.Variant;
import com.google.android.exoplayer.upstream.UriDataSource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

/**
 * Stand-in for Vitamio's player: it decodes nothing but plays the path on a main-thread clock.
 * For an HLS playlist URL (http(s), ".m3u8") the duration is the #EXTINF sum of the media playlist,
 * fetched for real (master -> first variant -> media playlist) with the ExoPlayer stand-in's loader
 * and parsers; any other path plays for a nominal NOMINAL_DURATION_MS. Reports prepared, buffering
 * start/end (with buffer percent and the playlist download rate), position over time and completion;
 * a failed fetch is reported as an error.
 * stop() only halts the clock, so start() resumes: the player activity stops while buffering.
 */
public class MediaPlayer {
    public static final int MEDIA_INFO_BUFFERING_START = 701;
    public static final int MEDIA_INFO_BUFFERING_END = 702;
    public static final int MEDIA_INFO_DOWNLOAD_RATE_CHANGED = 901;
    private static final int MEDIA_ERROR_UNKNOWN = 1;

    /** Duration given to a path that is not an HLS playlist URL. */
    private static final long NOMINAL_DURATION_MS = 60000;
    /** Rate the buffer fills at, in bytes per second. */
    private static final int BUFFER_FILL_BYTES_PER_SECOND = 512 * 1024;
    private static final int TICK_MS = 200;

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(MediaPlayer mp, int percent);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    public interface OnInfoListener {
        boolean onInfo(MediaPlayer mp, int what, int extra);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    public interface OnTimedTextListener {
        void onTimedText(String text);

        void onTimedTextUpdate(byte[] pixels, int width, int height);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnPreparedListener onPreparedListener;
    private OnBufferingUpdateListener onBufferingUpdateListener;
    private OnCompletionListener onCompletionListener;
    private OnInfoListener onInfoListener;
    private OnErrorListener onErrorListener;

    /** Counts opened paths, so that a fetch answering for an older path is dropped. */
    private int generation;
    private boolean prepared;
    private boolean buffering;
    private boolean playing;
    private int bufferSize = BUFFER_FILL_BYTES_PER_SECOND;
    private int bufferPercent;
    private float speed = 1.0f;
    private long durationMs;
    private long positionMs;
    private long lastTickMs;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.uptimeMillis();
            if (buffering) {
                // Vitamio reports the real buffer level; here the buffer fills at a fixed 512 KB a
                // second: with the default bufferSize of 512 KB each 200 ms tick adds 20 percent,
                // so buffering ends after five ticks, about a second, and a bufferSize above 10 MB
                // still gains 1 percent a tick.
                bufferPercent = Math.min(100, bufferPercent
                        + Math.max(1, (int) (100L * BUFFER_FILL_BYTES_PER_SECOND * TICK_MS / 1000 / bufferSize)));
                if (onBufferingUpdateListener != null) {
                    onBufferingUpdateListener.onBufferingUpdate(MediaPlayer.this, bufferPercent);
                }
                if (bufferPercent == 100) {
                    buffering = false;
                    info(MEDIA_INFO_BUFFERING_END, 0);
                }
            } else if (playing) {
                // Unlike Vitamio, which reports the decoded position, nothing is decoded here, so
                // the position follows the clock times speed: at speed 1.5 a tick 200 ms after the
                // last moves it 300 ms, and reaching durationMs ends playback with onCompletion.
                positionMs = Math.min(durationMs, positionMs + (long) ((now - lastTickMs) * speed));
                if (positionMs == durationMs) {
                    playing = false;
                    if (onCompletionListener != null) {
                        onCompletionListener.onCompletion(MediaPlayer.this);
                    }
                }
            }
            lastTickMs = now;
            schedule();
        }
    };

    /** Opens path (anything opened before is dropped) and prepares it in the background. */
    public void setDataSource(final String path) {
        // Vitamio's player prepares only when prepareAsync() or prepare() is called after
        // setDataSource; this stub starts preparing here by itself and has no prepare methods.
        final int opened = ++generation;
        handler.removeCallbacks(tick);
        prepared = false;
        buffering = false;
        playing = false;
        positionMs = 0;
        new Thread(new Runnable() {
            @Override
            public void run() {
                long duration = NOMINAL_DURATION_MS;
                int rateKBps = -1;
                IOException error = null;
                if (path.matches("(?i)https?://.*\\.m3u8.*")) {
                    try {
                        long begin = SystemClock.elapsedRealtime();
                        UriDataSource source = new UriDataSource(null, null);
                        byte[] playlist = source.load(path);
                        int bytes = playlist.length;
                        List<Variant> variants =
                                new HlsMasterPlaylistParser().parse(new ByteArrayInputStream(playlist), path).variants;
                        if (!variants.isEmpty()) {
                            playlist = source.load(variants.get(0).url);
                            bytes += playlist.length;
                        }
                        rateKBps = (int) (bytes * 1000L / 1024 / Math.max(1, SystemClock.elapsedRealtime() - begin));
                        duration = HlsChunkSource.durationMs(new String(playlist, "UTF-8"));
                    } catch (IOException e) {
                        error = e;
                    }
                }
                final long preparedDuration = duration;
                final int rate = rateKBps;
                final IOException failure = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (opened != generation) {
                            return;
                        }
                        if (failure != null) {
                            failure.printStackTrace();
                            if (onErrorListener != null) {
                                onErrorListener.onError(MediaPlayer.this, MEDIA_ERROR_UNKNOWN, 0);
                            }
                            return;
                        }
                        onPrepared(preparedDuration, rate);
                    }
                });
            }
        }).start();
    }

    private void onPrepared(long duration, int rateKBps) {
        durationMs = duration;
        positionMs = Math.min(positionMs, durationMs);
        prepared = true;
        if (onPreparedListener != null) {
            onPreparedListener.onPrepared(this);
        }
        buffering = true;
        bufferPercent = 0;
        info(MEDIA_INFO_BUFFERING_START, 0);
        if (rateKBps >= 0) {
            info(MEDIA_INFO_DOWNLOAD_RATE_CHANGED, rateKBps);
        }
        schedule();
    }

    private void info(int what, int extra) {
        if (onInfoListener != null) {
            onInfoListener.onInfo(this, what, extra);
        }
    }

    /** Keeps the clock ticking while the buffer fills or the video plays. */
    private void schedule() {
        handler.removeCallbacks(tick);
        if (prepared && (buffering || playing)) {
            lastTickMs = SystemClock.uptimeMillis();
            handler.postDelayed(tick, TICK_MS);
        }
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public void setPlaybackSpeed(float speed) {
        this.speed = speed;
    }

    /** Plays once prepared and buffered; before that the request is kept. */
    public void start() {
        if (!playing) {
            playing = true;
            schedule();
        }
    }

    public void pause() {
        playing = false;
    }

    public void stop() {
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getCurrentPosition() {
        return positionMs;
    }

    /** Before prepare the position is kept and applied once the duration is known. */
    public void seekTo(long msec) {
        positionMs = Math.max(0, prepared ? Math.min(msec, durationMs) : msec);
    }

    public void release() {
        generation++;
        handler.removeCallbacks(tick);
        prepared = false;
        playing = false;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        onBufferingUpdateListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }
}
