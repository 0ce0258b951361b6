/*
 * Unlike ExoPlayer's UriDataSource, which is opened on a DataSpec and read in chunks, load buffers
 * the whole resource in memory and reports it to the meter as one transfer.
 */
package com.google.android.exoplayer.upstream;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Stand-in for ExoPlayer's URI data source: loads a URL (HTTP with the user agent, when given)
 * and reports each transfer to the bandwidth meter, when given.
 */
public class UriDataSource implements DataSource {
    private final String userAgent;
    private final DefaultBandwidthMeter bandwidthMeter;

    public UriDataSource(String userAgent, DefaultBandwidthMeter bandwidthMeter) {
        this.userAgent = userAgent;
        this.bandwidthMeter = bandwidthMeter;
    }

    @Override
    public byte[] load(String url) throws IOException {
        long begin = SystemClock.elapsedRealtime();
        URLConnection connection = new URL(url).openConnection();
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        if (bandwidthMeter != null) {
            bandwidthMeter.onTransfer(out.size(), SystemClock.elapsedRealtime() - begin);
        }
        return out.toByteArray();
    }
}
