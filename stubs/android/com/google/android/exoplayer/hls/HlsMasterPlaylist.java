package com.google.android.exoplayer.hls;

import android.net.Uri;

import java.util.List;

/**
 * Stand-in for a parsed HLS master playlist: its variants.
 */
public class HlsMasterPlaylist {
    public final Uri baseUri;
    public final List<Variant> variants;

    public HlsMasterPlaylist(Uri baseUri, List<Variant> variants) {
        this.baseUri = baseUri;
        this.variants = variants;
    }
}
