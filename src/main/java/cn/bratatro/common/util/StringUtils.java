/*
 * Formats a count of seconds as a clock-style duration for display.
 */
package cn.bratatro.common.util;

import java.util.Locale;

/**
 * Text helpers.
 */
public class StringUtils {

    /**
     * @return the duration as "mm:ss", or "hh:mm:ss" from one hour up (e.g. 75 gives "01:15")
     */
    public static String generateTime(int seconds) {
        int hours = seconds / 3600;
        // Minutes wrap at 60 because whole hours have their own field: 3725 gives 1 hour, 2
        // minutes and 5 seconds, shown as "01:02:05".
        int minutes = seconds / 60 % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, secs);
    }
}
