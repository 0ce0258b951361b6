/*
 * Converts dp to whole pixels, rounding to nearest: 3 dp at density 1.5 gives 5 px.
 */
package cn.bratatro.common.util;

import android.content.Context;

/**
 * Unit conversion for the screen's density.
 */
public class DensityUtil {

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
