package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

/**
 * Stand-in for ShareSDK's one-key share module: show() shares nothing off the device and reports
 * completion, with the shared fields as the result, to the callback on the main thread.
 */
public class OnekeyShare {
    /** The action code reported for a share. */
    private static final int ACTION_SHARE = 9;

    private final HashMap<String, Object> params = new HashMap<String, Object>();
    private PlatformActionListener callback;
    /** The fields of the last share shown, as the share screen would show them. */
    private static HashMap<String, Object> lastShown;

    /**
     * ShareSDK's OnekeyShare has no such method; here it returns the fields of the last show()
     * call, or null before any.
     */
    public static HashMap<String, Object> getLastShown() {
        return lastShown;
    }

    /** No authorization happens in this stand-in. */
    public void disableSSOWhenAuthorize() {
    }

    public void setTitle(String title) {
        params.put("title", title);
    }

    public void setTitleUrl(String titleUrl) {
        params.put("titleUrl", titleUrl);
    }

    public void setText(String text) {
        params.put("text", text);
    }

    public void setImageUrl(String imageUrl) {
        params.put("imageUrl", imageUrl);
    }

    public void setUrl(String url) {
        params.put("url", url);
    }

    public void setSite(String site) {
        params.put("site", site);
    }

    public void setSiteUrl(String siteUrl) {
        params.put("siteUrl", siteUrl);
    }

    public void setCallback(PlatformActionListener callback) {
        this.callback = callback;
    }

    /**
     * No platform picker opens here, unlike ShareSDK, and completion is reported without the user
     * choosing anything.
     */
    public void show(Context context) {
        final PlatformActionListener listener = callback;
        final HashMap<String, Object> result = new HashMap<String, Object>(params);
        lastShown = result;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(new Platform("OnekeyShare"), ACTION_SHARE, result);
                }
            });
        }
    }
}
