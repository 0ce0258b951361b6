package com.google.android.exoplayer;

/**
 * Stand-in for ExoPlayer's MediaCodec renderer base. It decodes nothing, so no decoder fails.
 */
public abstract class MediaCodecTrackRenderer extends TrackRenderer {

    public static class DecoderInitializationException extends Exception {
    }

    protected MediaCodecTrackRenderer(SampleSource source) {
        super(source);
    }
}
