/*
 * Wraps ViewPager so that, while scrollable is false, it neither intercepts nor handles touches.
 * Those touches are left to its children and no swipe can start.
 */
package cn.bratatro.common.component;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be switched off; pages can still be set in code.
 */
public class ViewPagerImproved extends ViewPager {

    private boolean scrollable = true;

    public ViewPagerImproved(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The short-circuit skips super entirely when not scrollable, so the pager never takes a
        // gesture away from a child.
        return scrollable && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return scrollable && super.onTouchEvent(ev);
    }
}
