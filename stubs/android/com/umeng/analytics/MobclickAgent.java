package com.umeng.analytics;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the Umeng analytics agent: page and event calls are accepted and sent nowhere.
 */
public class MobclickAgent {

    public static void onPageStart(String pageName) {
    }

    public static void onPageEnd(String pageName) {
    }

    public static void onEvent(Context context, String eventId, Map<String, String> attributes) {
    }
}
