package com.google.android.exoplayer.hls;

import android.net.Uri;

import com.google.android.exoplayer.util.ManifestParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for ExoPlayer's HLS master playlist parser: each #EXT-X-STREAM-INF (BANDWIDTH,
 * RESOLUTION) and the URI line after it make a Variant; relative URIs resolve against the
 * playlist URL. A media playlist yields no variants.
 */
public class HlsMasterPlaylistParser implements ManifestParser<HlsMasterPlaylist> {
    private static final Pattern BANDWIDTH = Pattern.compile("[:,]BANDWIDTH=(\\d+)");
    private static final Pattern RESOLUTION = Pattern.compile("[:,]RESOLUTION=(\\d+)x(\\d+)");

    @Override
    public HlsMasterPlaylist parse(InputStream inputStream, String url) throws IOException {
        List<Variant> variants = new ArrayList<Variant>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        String streamInf = null;
        for (String line; (line = reader.readLine()) != null; ) {
            line = line.trim();
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                streamInf = line;
            } else if (streamInf != null && !line.isEmpty() && !line.startsWith("#")) {
                Matcher bandwidth = BANDWIDTH.matcher(streamInf);
                Matcher resolution = RESOLUTION.matcher(streamInf);
                boolean hasResolution = resolution.find();
                // CODECS is never read, so codecs is always null, unlike ExoPlayer's parser, which
                // takes it from the tag.
                variants.add(new Variant(variants.size(), new URL(new URL(url), line).toString(),
                        bandwidth.find() ? Integer.parseInt(bandwidth.group(1)) : 0,
                        null,
                        hasResolution ? Integer.parseInt(resolution.group(1)) : -1,
                        hasResolution ? Integer.parseInt(resolution.group(2)) : -1));
                streamInf = null;
            }
        }
        return new HlsMasterPlaylist(Uri.parse(url), variants);
    }
}
