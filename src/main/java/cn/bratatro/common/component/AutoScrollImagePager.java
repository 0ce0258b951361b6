/*
 * Shows its child views one at a time like a slideshow. All views are stacked full size in the
 * frame, and only the current one is visible. scrollToNext slides the current view out to the left
 * and the next one in from the right, then reschedules itself. Timing rests on one posted
 * Runnable. It is queued only after start has been called, while auto-play is on and there are at
 * least two views; it is cancelled on detach and rescheduled on attach.
 */
package cn.bratatro.common.component;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A banner that shows one of its views at a time and, once started, slides the next one in from
 * the right at a fixed interval; with cycling on it goes from the last view back to the first.
 */
public class AutoScrollImagePager extends FrameLayout {

    /** How long each view stays still before the next slides in. */
    private static final int SHOW_MILLIS = 3000;

    private final List<View> views = new ArrayList<View>();
    /**
     * Index in views of the visible view; reset to 0 whenever the source changes.
     */
    private int current = 0;
    private boolean isAutoPlayEnable = false;
    private boolean isCycle = false;
    private int autoScrollSpeed = 500;
    private boolean isStarted = false;

    private final Runnable scrollTask = new Runnable() {
        @Override
        public void run() {
            scrollToNext();
        }
    };

    public AutoScrollImagePager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAutoPlayEnable(boolean enable) {
        isAutoPlayEnable = enable;
    }

    public void setCycle(boolean cycle) {
        isCycle = cycle;
    }

    /** Sets how many milliseconds one slide takes. */
    public void setAutoScrollSpeed(int millis) {
        autoScrollSpeed = millis;
    }

    public void setImageSource(List<View> source) {
        // Cancels any pending slide before the views are swapped, so it never runs against the old
        // list. The timer is not restarted here; start or a reattach does that.
        removeCallbacks(scrollTask);
        removeAllViews();
        views.clear();
        views.addAll(source);
        current = 0;
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            view.setVisibility(i == current ? View.VISIBLE : View.INVISIBLE);
            // The list is copied, so later changes to the caller's list do not reach the pager.
            // The views themselves become children here, so none of them may already have a
            // parent.
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    public void start() {
        isStarted = true;
        // Takes effect only if auto-play is already on; setAutoPlayEnable alone schedules nothing.
        scheduleNext();
    }

    private void scheduleNext() {
        // Removing first keeps at most one slide pending.
        removeCallbacks(scrollTask);
        if (isStarted && isAutoPlayEnable && views.size() > 1) {
            // Example: at the default speed of 500 ms the next slide starts 3500 ms from now, so
            // each view rests for 3000 ms after its slide-in ends.
            postDelayed(scrollTask, SHOW_MILLIS + autoScrollSpeed);
        }
    }

    private void scrollToNext() {
        int next = current + 1;
        if (next >= views.size()) {
            // At the last view with cycling off, it stops, and no further slide is scheduled.
            if (!isCycle) {
                return;
            }
            next = 0;
        }
        final View out = views.get(current);
        View in = views.get(next);
        int width = getWidth();
        // The incoming view starts one width to the right and ends at 0, while the outgoing view
        // moves one width to the left.
        in.setTranslationX(width);
        in.setVisibility(View.VISIBLE);
        // setListener(null) clears the end listener left on this view from its last slide out;
        // otherwise that listener would hide the view again.
        in.animate().translationX(0).setDuration(autoScrollSpeed).setListener(null).start();
        out.animate().translationX(-width).setDuration(autoScrollSpeed)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The outgoing view is hidden and moved back to 0 only once its slide has
                        // ended.
                        out.setVisibility(View.INVISIBLE);
                        out.setTranslationX(0);
                    }
                }).start();
        current = next;
        scheduleNext();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleNext();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(scrollTask);
        super.onDetachedFromWindow();
    }
}
