package com.google.android.exoplayer;

/**
 * Stand-in for ExoPlayer's audio renderer: it plays no sound.
 */
public class MediaCodecAudioTrackRenderer extends MediaCodecTrackRenderer {

    public MediaCodecAudioTrackRenderer(SampleSource source) {
        super(source);
    }
}
