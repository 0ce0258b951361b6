/*
 * Keeps a row of tab text views in step with a ViewPager. setViewPager builds one tab per adapter
 * page and registers PageListener. From then on, the pager's scroll callbacks update
 * currentPosition and currentPositionOffset. onDraw reads them to place the indicator line, and
 * scrollToTab reads them to keep the strip centred on it. Page selection recolours the tabs, and
 * all three pager callbacks are passed on to an optional delegate. The pager must already have its
 * adapter when setViewPager is called.
 */
package cn.bratatro.common.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs, one per page of a ViewPager, titled by the adapter's page titles. Tapping a tab
 * selects its page, and a line under the tabs follows the pager as it scrolls.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /**
     * Opaque ARGB colours; the indicator colour also marks the selected tab's text.
     */
    private static final int INDICATOR_COLOR = 0xFF2196F3;
    private static final int TAB_TEXT_COLOR = 0xFF666666;

    private final LinearLayout tabsContainer;
    private final Paint indicatorPaint = new Paint();
    private final int indicatorHeight;
    private final int tabPadding;

    private ViewPager pager;
    private ViewPager.OnPageChangeListener delegatePageListener;
    /**
     * The page to the left of the current scroll position, and how far the pager is toward the
     * next page, from 0 to 1.
     */
    private int currentPosition = 0;
    private float currentPositionOffset = 0f;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        // A HorizontalScrollView skips onDraw by default; without this the indicator would never
        // be drawn.
        setWillNotDraw(false);

        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        indicatorHeight = dp(3);
        tabPadding = dp(16);
        indicatorPaint.setColor(INDICATOR_COLOR);
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        pager.addOnPageChangeListener(new PageListener());
        // Tabs left from an earlier pager are cleared before the new ones are built.
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            addTab(i, adapter.getPageTitle(i));
        }
        // Syncs the indicator to the pager's starting page before any scroll event arrives.
        currentPosition = pager.getCurrentItem();
        updateTabColors();
    }

    /** The listener hears the pager's page changes through the strip. */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.delegatePageListener = listener;
    }

    private void addTab(final int position, CharSequence title) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine();
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tab.setPadding(tabPadding, 0, tabPadding, 0);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tab keeps the position it was built with, so tabs match pages only while
                // the adapter's count and order stay the same.
                pager.setCurrentItem(position);
            }
        });
        // Tabs share out any width the strip has beyond their own.
        tabsContainer.addView(tab, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
    }

    private void updateTabColors() {
        // Reads the pager rather than currentPosition, because during a drag currentPosition is
        // the page to the left of the finger.
        int selected = pager.getCurrentItem();
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            ((TextView) tabsContainer.getChildAt(i))
                    .setTextColor(i == selected ? INDICATOR_COLOR : TAB_TEXT_COLOR);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Null before setViewPager has been called or when there are no pages, so nothing is
        // drawn.
        View current = tabsContainer.getChildAt(currentPosition);
        if (current == null) {
            return;
        }
        float left = current.getLeft();
        float right = current.getRight();
        // Between two tabs the line slides and stretches from one to the other.
        View next = tabsContainer.getChildAt(currentPosition + 1);
        if (next != null && currentPositionOffset > 0f) {
            // Example: at offset 0.25, moving from a tab at 0-100 to one at 100-300, the line runs
            // from 25 to 150.
            left += (next.getLeft() - left) * currentPositionOffset;
            right += (next.getRight() - right) * currentPositionOffset;
        }
        int height = getHeight();
        // The line sits along the strip's bottom edge and is indicatorHeight pixels tall.
        canvas.drawRect(left, height - indicatorHeight, right, height, indicatorPaint);
    }

    private void scrollToTab(int position, float offset) {
        View tab = tabsContainer.getChildAt(position);
        if (tab != null) {
            // Keeps the current tab in the middle of the strip when the tabs overflow it.
            int x = tab.getLeft() + (int) (offset * tab.getWidth()) - (getWidth() - tab.getWidth()) / 2;
            scrollTo(x, 0);
        }
    }

    private int dp(int dp) {
        // Converts density-independent pixels to pixels for this display, dropping any fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Stored for onDraw; invalidate redraws the line on every scroll step.
            currentPosition = position;
            currentPositionOffset = positionOffset;
            scrollToTab(position, positionOffset);
            invalidate();
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            updateTabColors();
            if (delegatePageListener != null) {
                delegatePageListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // At rest the offset is cleared and the strip is snapped to the page that settled, in
            // case the last scroll callback stopped short of it.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                currentPosition = pager.getCurrentItem();
                currentPositionOffset = 0f;
                scrollToTab(currentPosition, 0f);
                invalidate();
            }
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrollStateChanged(state);
            }
        }
    }
}
