package com.google.android.exoplayer.hls;

import android.net.Uri;

import java.util.List;

/**
 * Stand-in for a parsed HLS master playlist: its variants (the variant URLs are absolute).
 */
public class HlsMasterPlaylist {
    public final List<Variant> variants;

    public HlsMasterPlaylist(Uri baseUri, List<Variant> variants) {
        this.variants = variants;
    }
}
