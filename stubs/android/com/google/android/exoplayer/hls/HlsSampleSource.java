package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.SampleSource;

import java.io.IOException;

/**
 * Stand-in for ExoPlayer's HLS source: its duration and video size come from the chunk source's
 * selected variant.
 */
public class HlsSampleSource implements SampleSource {
    private final HlsChunkSource chunkSource;

    /**
     * switchingVariantsEnabled and downstreamRendererCount are ignored in this stub.
     */
    public HlsSampleSource(HlsChunkSource chunkSource, boolean switchingVariantsEnabled, int downstreamRendererCount) {
        this.chunkSource = chunkSource;
    }

    @Override
    public long prepare() throws IOException {
        return chunkSource.loadDurationMs();
    }

    @Override
    public int[] getVideoSize() {
        Variant variant = chunkSource.getSelectedVariant();
        return new int[] {variant.width, variant.height};
    }
}
