/*
 * Builds a scrolling column of header, inline sticky header and content, plus an overlaid copy of
 * the sticky header that appears once the column scrolls past a threshold. The Builder puts a
 * vertical LinearLayout inside an ObservableScrollView, with slots 0, 1 and 2 holding header,
 * sticky header and content. It then adds that scroll view as child 0 and the copy as child 1 of
 * this RelativeLayout. A scroll listener toggles the copy's visibility and forwards each event
 * with the threshold, while the instance setters and getters reach into the same slot indices.
 */
package cn.bratatro.drabevia.view.partner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class StickyHeaderScrollView extends RelativeLayout {

    public StickyHeaderScrollView(Context context) {
        super(context);
    }

    public StickyHeaderScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickyHeaderScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Replaces slot 0 of the inner column; when the column is empty getChildAt returns null, so
     * the view is simply inserted. Child 0 of this layout must be an ObservableScrollView,
     * otherwise the cast throws.
     */
    public void setHeaderView(View headerView) {
        ObservableScrollView scrollView = (ObservableScrollView) getChildAt(0);
        if (scrollView != null) {
            LinearLayout scrollLayout = (LinearLayout) scrollView.getChildAt(0);
            if (scrollLayout != null) {
                View mView = scrollLayout.getChildAt(0);
                if (mView != null)
                    scrollLayout.removeView(mView);
                scrollLayout.addView(headerView, 0);
            }
        }
    }

    public void setStickyHeaderView(View stickyView) {
        ObservableScrollView scrollView = (ObservableScrollView) getChildAt(0);
        if (scrollView != null) {
            LinearLayout scrollLayout = (LinearLayout) scrollView.getChildAt(0);
            if (scrollLayout != null) {
                View mView = scrollLayout.getChildAt(1);
                if (mView != null)
                    scrollLayout.removeView(mView);
                scrollLayout.addView(stickyView, 1);
            }
        }
    }

    public void setContentView(View contentView) {
        // Here the replacement content gets MATCH_PARENT height, whereas Builder.setContentView
        // gives it WRAP_CONTENT.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        ObservableScrollView scrollView = (ObservableScrollView) getChildAt(0);
        if (scrollView != null) {
            LinearLayout scrollLayout = (LinearLayout) scrollView.getChildAt(0);
            if (scrollLayout != null) {
                View mView = scrollLayout.getChildAt(2);
                if (mView != null)
                    scrollLayout.removeView(mView);
                scrollLayout.addView(contentView, 2, params);
            }
        }
    }

    /**
     * Returns null when the scroll view or the column is missing, or the column has no slot 0.
     */
    public View getHeaderView() {
        View headerView = null;
        ObservableScrollView scrollView = (ObservableScrollView) getChildAt(0);
        if (scrollView != null) {
            LinearLayout scrollLayout = (LinearLayout) scrollView.getChildAt(0);
            if (scrollLayout != null) {
                headerView = scrollLayout.getChildAt(0);
            }
        }
        return headerView;
    }

    public View getContentView() {
        View contentView = null;
        ObservableScrollView scrollView = (ObservableScrollView) getChildAt(0);
        if (scrollView != null) {
            LinearLayout scrollLayout = (LinearLayout) scrollView.getChildAt(0);
            if (scrollLayout != null) {
                contentView = scrollLayout.getChildAt(2);
            }
        }
        return contentView;
    }

    public View getStickyHeaderView() {
        // Returns child 1 of this layout, which is the overlay copy added by create(), not the
        // inline sticky header in slot 1 of the scrolling column.
        return getChildAt(1);
    }

    public interface OnScrollChangedListener {
        /**
         * showStickyHeaderOffset is the scroll y at or beyond which the overlay copy is shown.
         */
        void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldX, int oldY, int showStickyHeaderOffset);
    }

    public static class Builder {

        private Context context;
        private ObservableScrollView scrollView;
        private LinearLayout scrollLayout;
        private StickyHeaderScrollView stickyHeaderScrollLayout;
        private StickyHeaderView stickyHeaderView;
        OnScrollChangedListener onScrollChangedListener;
        View headerView;
        /**
         * Top margin of the overlay copy, applied once in create(); it is also subtracted from the
         * header height when the threshold is derived.
         */
        int stickyHeaderOffset = 0;
        /**
         * Scroll y at which the copy appears; 0 means it is derived on the first scroll event.
         */
        int showStickyHeaderOffset = 0;

        public Builder(Context context) {
            this.context = context;
            init();
        }

        private void init() {
            scrollView = new ObservableScrollView(context);
            scrollLayout = new LinearLayout(context);
            scrollLayout.setOrientation(LinearLayout.VERTICAL);
        }

        public void setOnScrollChangedListener(OnScrollChangedListener onScrollChangedListener) {
            this.onScrollChangedListener = onScrollChangedListener;
        }

        /**
         * Slots are filled by index, so calls go header, then sticky header, then content;
         * ViewGroup throws for an index above its current child count, and a null header leaves
         * slot 0 unfilled.
         */
        public void setHeaderView(View headerView) {
            this.headerView = headerView;
            if (headerView != null) {
                LinearLayout.LayoutParams headerViewParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                headerView.setLayoutParams(headerViewParams);
                scrollLayout.addView(headerView, 0);
            }
        }

        public void setStickyHeadView(int layoutID) {
            // Inflates the layout twice: one copy goes into slot 1 of the column here, and the
            // other becomes the overlay in create().
            stickyHeaderView = new StickyHeaderView(context, layoutID);
            if (stickyHeaderView != null) {
                View view = stickyHeaderView.getView();
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                view.setLayoutParams(params);
                scrollLayout.addView(view, 1);
            }
        }

        public void setContentView(View contentView) {
            if (contentView != null) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                contentView.setLayoutParams(params);
                scrollLayout.addView(contentView, 2);
            }
        }

        public int getStickyHeaderOffset() {
            return stickyHeaderOffset;
        }

        public void setStickyHeaderOffset(int stickyHeaderOffset) {
            this.stickyHeaderOffset = stickyHeaderOffset;
        }

        public int getShowStickyHeaderOffset() {
            return showStickyHeaderOffset;
        }

        public void setShowStickyHeaderOffset(int showStickyHeaderOffset) {
            this.showStickyHeaderOffset = showStickyHeaderOffset;
        }

        /**
         * Reads the sticky header's clone view, so setStickyHeadView has to be called before this.
         */
        public StickyHeaderScrollView create() {
            stickyHeaderScrollLayout = new StickyHeaderScrollView(context);
            scrollView.addView(scrollLayout);
            RelativeLayout.LayoutParams scrollViewParams = new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            scrollView.setLayoutParams(scrollViewParams);
            stickyHeaderScrollLayout.addView(scrollView, 0);

            RelativeLayout.LayoutParams stickyHeaderParams = new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );

            // The margin places the copy stickyHeaderOffset below the top of this layout; changing
            // that field after create() does not move it.
            stickyHeaderParams.setMargins(0, stickyHeaderOffset, 0, 0);
            View cloneView = stickyHeaderView.getCloneView();
            cloneView.setLayoutParams(stickyHeaderParams);
            stickyHeaderScrollLayout.addView(cloneView, 1);
            // Stays hidden until a scroll event reaches the threshold.
            cloneView.setVisibility(GONE);
            scrollView.setScrollViewListener(
                    new ObservableScrollView.ScrollViewListener() {
                        @Override
                        public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldX, int oldY) {
                            // Derived on the first scroll event, after the header has been
                            // measured; for example, a 300 px header with stickyHeaderOffset 50
                            // gives 250. A result of 0 is derived again on every event.
                            if (showStickyHeaderOffset == 0) {
                                showStickyHeaderOffset = headerView.getMeasuredHeight() - stickyHeaderOffset;
                            }
                            // With a threshold of 250, y = 250 shows the copy and y = 249 hides it
                            // again.
                            if (showStickyHeaderOffset <= y) {
                                cloneView.setVisibility(VISIBLE);
                            } else {
                                cloneView.setVisibility(GONE);
                            }
                            // The field is read at scroll time, so a listener set after create()
                            // still receives events, along with the threshold in use.
                            if (onScrollChangedListener != null) {
                                onScrollChangedListener.onScrollChanged(scrollView, x, y, oldX, oldY, showStickyHeaderOffset);
                            }
                        }
                    }
            );
            return stickyHeaderScrollLayout;
        }
    }
}
