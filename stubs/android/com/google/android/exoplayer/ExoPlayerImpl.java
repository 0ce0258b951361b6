package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The stand-in player: it decodes nothing but moves IDLE -> PREPARING (sources prepared on a
 * background thread) -> BUFFERING -> READY -> ENDED on a main-thread clock. Media loads at
 * LOAD_SPEED times real time, so it never runs dry; READY comes once minBufferMs is buffered; the
 * position advances in real time while playWhenReady. Listeners hear on the main thread.
 */
final class ExoPlayerImpl implements ExoPlayer {
    private static final int TICK_MS = 200;
    private static final int LOAD_SPEED = 4;

    /**
     * Events always arrive on the main looper here; ExoPlayer posts them to the looper of the
     * thread that created the player.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new ArrayList<Listener>();
    private final int minBufferMs;

    /** Counts prepare/stop calls, so that a preparation answering for an older one is dropped. */
    private int generation;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long durationMs;
    private long positionMs;
    private long bufferedMs;
    private long lastTickMs;
    private boolean ticking;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            ticking = false;
            long elapsed = SystemClock.uptimeMillis() - lastTickMs;
            bufferedMs = Math.min(durationMs, bufferedMs + elapsed * LOAD_SPEED);
            if (state == STATE_BUFFERING) {
                if (bufferedMs == durationMs || bufferedMs - positionMs >= minBufferMs) {
                    setState(STATE_READY);
                }
            } else if (playWhenReady) {
                positionMs = Math.min(bufferedMs, positionMs + elapsed);
                if (positionMs == durationMs) {
                    setState(STATE_ENDED);
                }
            }
            schedule();
        }
    };

    ExoPlayerImpl(int minBufferMs) {
        this.minBufferMs = minBufferMs;
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void prepare(TrackRenderer... renderers) {
        final int prepared = ++generation;
        final Set<SampleSource> sources = new LinkedHashSet<SampleSource>();
        for (TrackRenderer renderer : renderers) {
            sources.add(renderer.source);
        }
        setState(STATE_PREPARING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                long duration = 0;
                IOException error = null;
                try {
                    for (SampleSource source : sources) {
                        duration = Math.max(duration, source.prepare());
                    }
                } catch (IOException e) {
                    error = e;
                }
                final long preparedDuration = duration;
                final IOException failure = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (prepared != generation) {
                            return;
                        }
                        if (failure != null) {
                            setState(STATE_IDLE);
                            for (Listener listener : new ArrayList<Listener>(listeners)) {
                                listener.onPlayerError(new ExoPlaybackException(failure));
                            }
                            return;
                        }
                        durationMs = preparedDuration;
                        positionMs = Math.min(positionMs, durationMs);
                        bufferedMs = positionMs;
                        setState(STATE_BUFFERING);
                    }
                });
            }
        }).start();
    }

    @Override
    public void sendMessage(final TrackRenderer target, final int messageType, final Object message) {
        // Handled on the main thread here; ExoPlayer delivers messages on its playback thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                target.handleMessage(messageType, message);
            }
        });
    }

    @Override
    public void blockingSendMessage(TrackRenderer target, int messageType, Object message) {
        // Runs on the caller's thread and returns at once; ExoPlayer hands the message to its
        // playback thread and blocks until it is handled.
        target.handleMessage(messageType, message);
    }

    /** Drops the buffer; a prepared player buffers again from the new position. */
    @Override
    public void seekTo(long positionMs) {
        this.positionMs = Math.max(0, durationMs > 0 ? Math.min(positionMs, durationMs) : positionMs);
        bufferedMs = this.positionMs;
        if (state == STATE_READY || state == STATE_ENDED || state == STATE_BUFFERING) {
            setState(STATE_BUFFERING);
        }
    }

    @Override
    public void stop() {
        generation++;
        setState(STATE_IDLE);
    }

    @Override
    public void release() {
        stop();
        listeners.clear();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public int getBufferedPercentage() {
        return durationMs > 0 ? (int) (bufferedMs * 100 / durationMs) : 0;
    }

    @Override
    public long getCurrentPosition() {
        return positionMs;
    }

    @Override
    public long getDuration() {
        // ExoPlayer 1.x returns ExoPlayer.UNKNOWN_TIME while the duration is unknown, not 0.
        return durationMs;
    }

    @Override
    public long getBufferedPosition() {
        return bufferedMs;
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            this.playWhenReady = playWhenReady;
            // onPlayWhenReadyCommitted is never called in this stub, unlike ExoPlayer, which calls
            // it once the playback thread applies the change.
            notifyListeners();
            schedule();
        }
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    private void setState(int state) {
        if (this.state != state) {
            this.state = state;
            notifyListeners();
        }
        schedule();
    }

    private void notifyListeners() {
        final boolean playWhenReady = this.playWhenReady;
        final int state = this.state;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : new ArrayList<Listener>(listeners)) {
                    listener.onPlayerStateChanged(playWhenReady, state);
                }
            }
        });
    }

    /** Keeps the clock ticking while media loads or plays. */
    private void schedule() {
        boolean run = state == STATE_BUFFERING
                || (state == STATE_READY && (bufferedMs < durationMs || playWhenReady));
        if (run && !ticking) {
            ticking = true;
            lastTickMs = SystemClock.uptimeMillis();
            handler.postDelayed(tick, TICK_MS);
        } else if (!run && ticking) {
            ticking = false;
            handler.removeCallbacks(tick);
        }
    }
}
