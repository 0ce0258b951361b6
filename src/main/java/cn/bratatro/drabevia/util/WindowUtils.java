/*
 * Static helpers that return pixel sizes: the theme's action bar height, the status bar height and
 * a view's natural height. Each method keeps no state and reads only what the caller passes in, so
 * they can be called in any order.
 */
package cn.bratatro.drabevia.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

import com.drabevia.android.app.R;

/**
 * Sizes of window parts and views, in pixels.
 */
public class WindowUtils {

    /**
     * The height of the action bar in the context's theme (its actionBarSize), or 0 when the theme
     * defines none.
     */
    public static int getActionBarHeight(Context context) {
        TypedValue typedValue = new TypedValue();
        // With resolveRefs true, references are followed so typedValue.data holds the packed
        // dimension. complexToDimensionPixelSize then converts it with the display density, e.g.
        // 56dp at density 3 gives 168 px.
        context.getTheme().resolveAttribute(R.attr.actionBarSize, typedValue, true);
        return TypedValue.complexToDimensionPixelSize(typedValue.data,
                context.getResources().getDisplayMetrics());
    }

    /**
     * The height of the status bar: the top of the window's visible frame, or, before the window is
     * laid out, the system's status_bar_height dimension.
     */
    public static int getStatusBarHeight(Activity activity) {
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;
        // A visible frame starting at 0 or above the window, as before layout, falls back to the
        // platform dimension. getIdentifier returns 0 when there is no such resource, and the
        // result then stays at the frame value.
        if (statusBarHeight <= 0) {
            int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
            }
        }
        return statusBarHeight;
    }

    /**
     * Measures the view without constraints and returns its measured height, so it also works
     * before the view has been laid out.
     */
    public static int getMeasureHeightOfView(View view) {
        // Size 0 with UNSPECIFIED puts no limit on either axis, so the result is the height the
        // view asks for at unlimited width. For wrapping text this can be less than its height at
        // the real width.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthMeasureSpec, heightMeasureSpec);
        return view.getMeasuredHeight();
    }
}
