package com.google.android.exoplayer;

import android.content.Context;
import android.net.Uri;

import java.util.Map;

/**
 * Stand-in for ExoPlayer's source of a local media file: nothing is read, the file plays for a
 * nominal NOMINAL_DURATION_MS with an unknown video size.
 */
public class FrameworkSampleSource implements SampleSource {
    private static final long NOMINAL_DURATION_MS = 60000;

    /**
     * All arguments are ignored; ExoPlayer reads the file at uri.
     */
    public FrameworkSampleSource(Context context, Uri uri, Map<String, String> headers, int downstreamRendererCount) {
    }

    @Override
    public long prepare() {
        return NOMINAL_DURATION_MS;
    }

    @Override
    public int[] getVideoSize() {
        return new int[] {-1, -1};
    }
}
