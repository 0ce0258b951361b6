package com.google.android.exoplayer.upstream;

/**
 * Stand-in for ExoPlayer's bandwidth meter: the mean bitrate of the transfers UriDataSource made.
 */
public class DefaultBandwidthMeter {
    private long bytes;
    private long elapsedMs;

    synchronized void onTransfer(long bytes, long elapsedMs) {
        this.bytes += bytes;
        this.elapsedMs += elapsedMs;
    }

    /** Bits per second, 0 before any transfer. */
    public synchronized long getBitrateEstimate() {
        // ExoPlayer's meter returns NO_ESTIMATE, -1, instead of 0, and favours recent transfers
        // over this lifetime mean.
        return bytes == 0 ? 0 : bytes * 8000 / Math.max(1, elapsedMs);
    }
}
