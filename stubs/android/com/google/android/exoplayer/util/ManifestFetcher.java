/*
 * Each singleLoad starts a new plain thread rather than using ExoPlayer's Loader, fetches through
 * a UriDataSource with no bandwidth meter, and posts the result to callbackLooper.
 */
package com.google.android.exoplayer.util;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.upstream.UriDataSource;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Stand-in for ExoPlayer's manifest fetcher: loads the manifest URL on a background thread,
 * parses it and answers on the given looper.
 */
public class ManifestFetcher<T> {

    public interface ManifestCallback<T> {
        void onManifest(String contentId, T manifest);

        void onManifestError(String contentId, IOException e);
    }

    private final ManifestParser<T> parser;
    private final String contentId;
    private final String manifestUrl;
    private final String userAgent;

    public ManifestFetcher(ManifestParser<T> parser, String contentId, String manifestUrl, String userAgent) {
        this.parser = parser;
        this.contentId = contentId;
        this.manifestUrl = manifestUrl;
        this.userAgent = userAgent;
    }

    public void singleLoad(Looper callbackLooper, final ManifestCallback<T> callback) {
        final Handler handler = new Handler(callbackLooper);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] data = new UriDataSource(userAgent, null).load(manifestUrl);
                    final T manifest = parser.parse(new ByteArrayInputStream(data), manifestUrl);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onManifest(contentId, manifest);
                        }
                    });
                } catch (final IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onManifestError(contentId, e);
                        }
                    });
                }
            }
        }).start();
    }
}
