package com.google.android.exoplayer.hls;

/**
 * Stand-in for one variant stream of an HLS master playlist.
 */
public class Variant {
    public final int index;
    public final String url;
    /** Bits per second. */
    public final int bandwidth;
    /** -1 when the playlist gives no RESOLUTION. */
    public final int width;
    public final int height;

    /**
     * codecs is dropped here; ExoPlayer's Variant keeps it as a field.
     */
    public Variant(int index, String url, int bandwidth, String codecs, int width, int height) {
        this.index = index;
        this.url = url;
        this.bandwidth = bandwidth;
        this.width = width;
        this.height = height;
    }
}
