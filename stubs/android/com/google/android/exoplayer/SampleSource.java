package com.google.android.exoplayer;

import java.io.IOException;

/**
 * Stand-in for ExoPlayer's media source, as the stand-in player reads it: a duration and a video size.
 */
public interface SampleSource {

    /** Called on a background thread; returns the duration in ms. */
    long prepare() throws IOException;

    /** Width and height of the video playing now, or -1 each when unknown. */
    int[] getVideoSize();
}
