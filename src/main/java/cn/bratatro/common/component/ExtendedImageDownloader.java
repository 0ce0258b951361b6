/*
 * Passes the connect and read timeouts, in milliseconds, straight to BaseImageDownloader and adds
 * no behaviour of its own.
 */
package cn.bratatro.common.component;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

/**
 * The image loader's downloader with the connect and read timeouts the app sets.
 */
public class ExtendedImageDownloader extends BaseImageDownloader {

    public ExtendedImageDownloader(Context context, int connectTimeout, int readTimeout) {
        super(context, connectTimeout, readTimeout);
    }
}
