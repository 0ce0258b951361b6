package io.vov.vitamio;

import android.content.Context;

/**
 * Stand-in for Vitamio's setup: there are no native decoders to unpack, so initialize() only
 * records that it ran.
 */
public class Vitamio {
    private static boolean initialized;

    public static boolean isInitialized(Context context) {
        return initialized;
    }

    public static void initialize(Context context) {
        initialized = true;
    }
}
