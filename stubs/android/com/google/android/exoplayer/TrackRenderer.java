package com.google.android.exoplayer;

/**
 * Stand-in for ExoPlayer's renderer base: the source it renders and the messages sent to it.
 */
public abstract class TrackRenderer {
    final SampleSource source;

    protected TrackRenderer(SampleSource source) {
        this.source = source;
    }

    /** Receives a message sent through ExoPlayer.sendMessage; the default ignores it. */
    protected void handleMessage(int messageType, Object message) {
    }
}
