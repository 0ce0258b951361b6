package cn.sharesdk.framework;

import android.content.Context;

/**
 * Stand-in for the ShareSDK entry point. Shares never leave the device, so there is nothing to
 * set up.
 */
public class ShareSDK {

    public static void initSDK(Context context) {
    }
}
