package com.google.android.exoplayer;

/**
 * Stand-in for the ExoPlayer 1.x player interface; Factory builds the stand-in player, which
 * decodes nothing (ExoPlayerImpl).
 */
public interface ExoPlayer {
    int STATE_IDLE = 1;
    int STATE_PREPARING = 2;
    int STATE_BUFFERING = 3;
    int STATE_READY = 4;
    int STATE_ENDED = 5;

    final class Factory {
        private Factory() {
        }

        /**
         * rendererCount and minRebufferMs are ignored here; ExoPlayer uses minRebufferMs as the
         * buffer needed to resume after a rebuffer.
         */
        public static ExoPlayer newInstance(int rendererCount, int minBufferMs, int minRebufferMs) {
            return new ExoPlayerImpl(minBufferMs);
        }
    }

    interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayWhenReadyCommitted();

        void onPlayerError(ExoPlaybackException error);
    }

    void addListener(Listener listener);

    void prepare(TrackRenderer... renderers);

    void sendMessage(TrackRenderer target, int messageType, Object message);

    void blockingSendMessage(TrackRenderer target, int messageType, Object message);

    void seekTo(long positionMs);

    void stop();

    void release();

    int getBufferedPercentage();

    long getCurrentPosition();

    /** 0 until the sources are prepared. */
    long getDuration();

    long getBufferedPosition();

    boolean getPlayWhenReady();

    void setPlayWhenReady(boolean playWhenReady);

    int getPlaybackState();
}
