package com.google.android.exoplayer.upstream;

import java.io.IOException;

/**
 * Stand-in for ExoPlayer's data source, as the stand-in reads it: whole resources by URL.
 */
public interface DataSource {

    /** Loads the resource at url; call on a background thread. */
    byte[] load(String url) throws IOException;
}
