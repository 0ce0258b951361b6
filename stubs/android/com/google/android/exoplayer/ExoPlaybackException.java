package com.google.android.exoplayer;

/**
 * Stand-in for ExoPlayer's playback failure (here: a source that failed to prepare).
 */
public class ExoPlaybackException extends Exception {

    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
