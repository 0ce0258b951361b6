/*
 * Two static calculations on Dates. One gives a rough elapsed-time label built from fixed
 * millisecond units; the other counts calendar days by comparing local midnights.
 */
package cn.bratatro.common.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Date distances.
 */
public class CalendarUtil {

    private static final long MINUTE_MILLIS = 60 * 1000L;
    private static final long HOUR_MILLIS = 60 * MINUTE_MILLIS;
    private static final long DAY_MILLIS = 24 * HOUR_MILLIS;

    /**
     * How long before now the past date was, as text: "刚刚" (under a minute, or in the future),
     * "n分钟前", "n小时前", "n天前", "n个月前" (30 days) or "n年前" (365 days).
     */
    public static String getPastTimeDistance(Date now, Date past) {
        // Integer division truncates at each step. 90 minutes is 5,400,000 ms, below a day, so
        // 5,400,000 / 3,600,000 = 1 gives "1小时前". 45 days gives 45 / 30 = 1, which is "1个月前".
        long distance = now.getTime() - past.getTime();
        if (distance < MINUTE_MILLIS) {
            return "刚刚";
        } else if (distance < HOUR_MILLIS) {
            return distance / MINUTE_MILLIS + "分钟前";
        } else if (distance < DAY_MILLIS) {
            return distance / HOUR_MILLIS + "小时前";
        } else if (distance < 30 * DAY_MILLIS) {
            return distance / DAY_MILLIS + "天前";
        } else if (distance < 365 * DAY_MILLIS) {
            return distance / (30 * DAY_MILLIS) + "个月前";
        }
        return distance / (365 * DAY_MILLIS) + "年前";
    }

    /**
     * Calendar days from the second date to the first, in the local time zone: 0 for the same
     * day, 1 when the second date is the day before, negative when it is later.
     */
    public static int getDistanceInDays(Date date, Date otherDate) {
        // Rounding absorbs days of 23 or 25 hours at daylight-saving changes: a 23 hour gap is
        // 0.958 days and still counts as 1.
        return (int) Math.round((startOfDay(date) - startOfDay(otherDate)) / (double) DAY_MILLIS);
    }

    private static long startOfDay(Date date) {
        // Calendar.getInstance uses the default time zone, so the result depends on the device's
        // zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
