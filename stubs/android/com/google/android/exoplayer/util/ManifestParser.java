package com.google.android.exoplayer.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for ExoPlayer's manifest parser interface, used by ManifestFetcher.
 */
public interface ManifestParser<T> {

    /** Parses the manifest loaded from url (against which relative URIs resolve). */
    T parse(InputStream inputStream, String url) throws IOException;
}
