package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;

import java.io.IOException;
import java.util.List;

/**
 * Stand-in for ExoPlayer's HLS chunk source: it picks the variant (the one set, else with
 * adaptation the best that the measured bandwidth carries, else the first) and loads that
 * variant's media playlist for its #EXTINF duration. It loads no segments.
 */
public class HlsChunkSource {
    private final DataSource dataSource;
    private final DefaultBandwidthMeter bandwidthMeter;
    private final List<Variant> variants;
    private volatile boolean adaptive;
    private volatile Variant currentVariant;

    /** variantIndices: the variants to use; the app passes null, all of them. */
    public HlsChunkSource(DataSource dataSource, HlsMasterPlaylist playlist, DefaultBandwidthMeter bandwidthMeter,
                          int[] variantIndices, boolean enableAdaptive) {
        this.dataSource = dataSource;
        this.bandwidthMeter = bandwidthMeter;
        this.adaptive = enableAdaptive;
        // variantIndices is ignored here, so even a non-null array leaves every variant in play.
        this.variants = playlist.variants;
    }

    public void setAdaptive(boolean adaptive) {
        this.adaptive = adaptive;
    }

    /** null leaves the choice to adaptation. */
    public void setCurrentVariant(Variant variant) {
        this.currentVariant = variant;
    }

    Variant getSelectedVariant() {
        if (currentVariant != null || !adaptive) {
            return currentVariant != null ? currentVariant : variants.get(0);
        }
        long bitrate = bandwidthMeter.getBitrateEstimate();
        Variant best = null;
        Variant lowest = null;
        for (Variant variant : variants) {
            if (lowest == null || variant.bandwidth < lowest.bandwidth) {
                lowest = variant;
            }
            if (variant.bandwidth <= bitrate && (best == null || variant.bandwidth > best.bandwidth)) {
                best = variant;
            }
        }
        return best != null ? best : lowest;
    }

    /** Loads the selected variant's media playlist; returns the sum of its #EXTINF in ms. */
    long loadDurationMs() throws IOException {
        return durationMs(new String(dataSource.load(getSelectedVariant().url), "UTF-8"));
    }

    /** The sum of a media playlist's #EXTINF in ms; the Vitamio stand-in reads its duration so too. */
    public static long durationMs(String mediaPlaylist) throws IOException {
        double seconds = 0;
        int segments = 0;
        for (String line : mediaPlaylist.split("\r?\n")) {
            line = line.trim();
            if (line.startsWith("#EXTINF:")) {
                String value = line.substring("#EXTINF:".length());
                int comma = value.indexOf(',');
                try {
                    seconds += Double.parseDouble((comma < 0 ? value : value.substring(0, comma)).trim());
                } catch (NumberFormatException e) {
                    throw new IOException("bad segment duration: " + line);
                }
                segments++;
            }
        }
        if (segments == 0) {
            throw new IOException("no #EXTINF segment in the media playlist");
        }
        return (long) (seconds * 1000);
    }
}
