/*
 * Adds two data-loading gestures to a ListView and reports both through one
 * IAutoLoadMoreListViewListener. onTouchEvent grows the header as the finger drags down at the top
 * of the list, and on release past the content height it calls startRefresh. An internal scroll
 * listener calls startLoadMore when the footer comes into view, and a tap on the footer does the
 * same. isRefreshing and isLoadingMore stop each callback from firing again until the owner calls
 * stopRefresh or stopLoadMore. The caller's own scroll listener is wrapped, not replaced.
 */
package cn.bratatro.common.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.drabevia.android.app.R;

import java.util.Date;

/**
 * A ListView with a pull-to-refresh header and a load-more footer. Pulling the header past its
 * height and releasing it refreshes; scrolling to the end of the list, or tapping the footer,
 * loads more while loading more is enabled. The list keeps the time of its last refresh.
 */
public class AutoLoadMoreListView extends ListView {

    /** Pulls shorter than this since the last refresh are refused by isTimeToRefresh. */
    private static final long REFRESH_INTERVAL_MILLIS = 60 * 1000;

    /** The header follows the finger at a third of its speed. */
    private static final float PULL_RATIO = 3f;

    /**
     * Until the owner calls stopRefresh after onRefresh, or stopLoadMore after onLoadMore, no
     * further callback of that kind comes.
     */
    public interface IAutoLoadMoreListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private IAutoLoadMoreListViewListener listener;
    /**
     * The caller's scroll listener; the internal listener set in the constructor forwards every
     * event to it.
     */
    private OnScrollListener userScrollListener;

    private final View headerContainer;
    private final int headerContentHeight;
    private final View headerProgress;
    private final TextView headerHintTv;
    private final TextView headerTimeTv;

    private final View footerView;
    private final View footerContent;
    private final View footerProgress;
    private final TextView footerHintTv;
    private boolean isFooterAdded = false;

    private boolean isPullRefreshEnable = true;
    /**
     * Off until setPullLoadEnable(true), so neither reaching the end nor tapping the footer loads
     * anything before the owner opts in.
     */
    private boolean isPullLoadEnable = false;
    private boolean isRefreshing = false;
    private boolean isLoadingMore = false;
    private String refreshTime;

    /**
     * -1 means no drag is in progress; up and cancel reset it.
     */
    private float lastY = -1;
    /**
     * Tracked so onScroll can tell a user's scroll from a relayout while the list is at rest.
     */
    private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;
    /** Item count when load-more last started, so a list that stays short does not loop. */
    private int loadMoreItemCount = -1;

    public AutoLoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);

        View headerView = inflater.inflate(R.layout.auto_load_more_list_view_header, this, false);
        headerContainer = headerView.findViewById(R.id.auto_load_more_header_container);
        // Read from the layout params, so this is the height declared in the layout, not a
        // measured one. It is both the pull threshold and the height the header rests at while
        // refreshing.
        headerContentHeight = headerView.findViewById(R.id.auto_load_more_header_content)
                .getLayoutParams().height;
        headerProgress = headerView.findViewById(R.id.auto_load_more_header_progress);
        headerHintTv = (TextView) headerView.findViewById(R.id.auto_load_more_header_hint_tv);
        headerTimeTv = (TextView) headerView.findViewById(R.id.auto_load_more_header_time_tv);
        // Added as a non-selectable header with no data. getHeaderViewsCount counts it, and
        // adapter rows come after it.
        addHeaderView(headerView, null, false);

        footerView = inflater.inflate(R.layout.auto_load_more_list_view_footer, this, false);
        footerContent = footerView.findViewById(R.id.auto_load_more_footer_content);
        footerProgress = footerView.findViewById(R.id.auto_load_more_footer_progress);
        footerHintTv = (TextView) footerView.findViewById(R.id.auto_load_more_footer_hint_tv);
        // A tap loads more too, under the same enable and busy checks as scrolling.
        footerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });

        // Installed through super because this class's own setOnScrollListener only stores the
        // caller's listener.
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
                scrollState = state;
                if (userScrollListener != null) {
                    userScrollListener.onScrollStateChanged(view, state);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                // The end is reached when the footer shows: by the user's scroll, or because new
                // rows still leave it on screen.
                boolean hasRows = totalItemCount > getHeaderViewsCount() + getFooterViewsCount();
                // Example: 1 header, 10 rows and 1 footer make 12 items; with the first visible at
                // 5 and 7 visible, 12 >= 12 and the end is reached. The header and footer alone
                // never count as rows. At rest this fires only if the count differs from
                // loadMoreItemCount, so a load that added no rows does not restart itself while
                // the footer stays visible.
                if (hasRows && firstVisibleItem + visibleItemCount >= totalItemCount
                        && (scrollState != SCROLL_STATE_IDLE || totalItemCount != loadMoreItemCount)) {
                    // Started after this layout pass, as it changes the footer.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            startLoadMore();
                        }
                    });
                }
                if (userScrollListener != null) {
                    userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
                            totalItemCount);
                }
            }
        });
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The footer goes in once, after any footer the caller added, so it is always last.
        if (!isFooterAdded) {
            isFooterAdded = true;
            addFooterView(footerView, null, false);
        }
        super.setAdapter(adapter);
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // Stored rather than installed, so the internal listener stays the one the list calls.
        userScrollListener = l;
    }

    /**
     * Registers the single listener for refresh and load-more; a later call replaces the earlier
     * one.
     */
    public void setXListViewListener(IAutoLoadMoreListViewListener listener) {
        this.listener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        isPullRefreshEnable = enable;
        // A refresh already running keeps its header until stopRefresh collapses it.
        if (!enable && !isRefreshing) {
            setHeaderHeight(0);
        }
    }

    public void setPullLoadEnable(boolean enable) {
        isPullLoadEnable = enable;
        // Clears the busy flag and resets the footer. A load already in flight is forgotten, and a
        // later stopLoadMore for it does nothing.
        isLoadingMore = false;
        footerContent.setVisibility(enable ? View.VISIBLE : View.GONE);
        showFooterLoading(false);
    }

    /** Shows the header refreshing and calls onRefresh, as a pull released far enough does. */
    public void startRefresh() {
        if (isRefreshing) {
            return;
        }
        isRefreshing = true;
        showHeaderHint(R.string.auto_load_more_header_hint_loading, true);
        // While refreshing, the header rests at its content height, whatever length the pull
        // reached.
        setHeaderHeight(headerContentHeight);
        // Scrolls to the top so the refreshing header is in view.
        setSelection(0);
        if (listener != null) {
            listener.onRefresh();
        }
    }

    public void stopRefresh() {
        if (isRefreshing) {
            isRefreshing = false;
            showHeaderHint(R.string.auto_load_more_header_hint_normal, false);
            setHeaderHeight(0);
        }
    }

    public void stopLoadMore() {
        if (isLoadingMore) {
            isLoadingMore = false;
            showFooterLoading(false);
        }
    }

    /** Sets the text shown as the last update time; it is kept as given. */
    public void setRefreshTime(String time) {
        refreshTime = time;
        // A null time hides the line instead of showing the format with null filled in.
        headerTimeTv.setText(getContext().getString(R.string.auto_load_more_header_last_time, time));
        headerTimeTv.setVisibility(time == null ? View.GONE : View.VISIBLE);
    }

    public String getRefreshTime() {
        return refreshTime;
    }

    /** True when at least REFRESH_INTERVAL_MILLIS have passed since the last refresh. */
    public boolean isTimeToRefresh(Date now, Date last) {
        // Example: dates 90000 ms apart pass and 59999 ms apart do not. Both dates must be
        // non-null.
        return now.getTime() - last.getTime() >= REFRESH_INTERVAL_MILLIS;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // Raw screen Y is not moved by the list's own layout changes while the header grows.
            lastY = ev.getRawY();
            break;
        case MotionEvent.ACTION_MOVE:
            // A move that comes without a down seen here starts tracking from this point, with a
            // delta of zero.
            if (lastY == -1) {
                lastY = ev.getRawY();
            }
            float deltaY = ev.getRawY() - lastY;
            lastY = ev.getRawY();
            int visibleHeight = getHeaderHeight();
            // Works only at the top of the list. A downward drag opens the header, and once it is
            // open an upward drag shrinks it. Example: a 30 px drag adds 10 px of header, and
            // setHeaderHeight never lets it go below 0.
            if (isPullRefreshEnable && !isRefreshing && getFirstVisiblePosition() == 0
                    && (visibleHeight > 0 || deltaY > 0)) {
                setHeaderHeight(visibleHeight + (int) (deltaY / PULL_RATIO));
                showHeaderHint(getHeaderHeight() > headerContentHeight
                        ? R.string.auto_load_more_header_hint_ready
                        : R.string.auto_load_more_header_hint_normal, false);
                // Pins the list to the top so the drag resizes the header instead of scrolling the
                // rows.
                setSelection(0);
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            lastY = -1;
            // A pull past the content height, released while still at the top, refreshes; a
            // shorter or interrupted pull springs back to 0. Example: with 60 px of content, a 75
            // px header refreshes and a 45 px one collapses.
            if (!isRefreshing && getHeaderHeight() > 0) {
                if (isPullRefreshEnable && getFirstVisiblePosition() == 0
                        && getHeaderHeight() > headerContentHeight) {
                    startRefresh();
                } else {
                    setHeaderHeight(0);
                }
            }
            break;
        default:
            break;
        }
        // Always passed on, so the list still scrolls, flings and handles clicks as usual.
        return super.onTouchEvent(ev);
    }

    private void startLoadMore() {
        if (!isPullLoadEnable || isLoadingMore) {
            return;
        }
        isLoadingMore = true;
        // Remembered so that onScroll at rest does not start another load until the item count
        // changes.
        loadMoreItemCount = getCount();
        showFooterLoading(true);
        if (listener != null) {
            listener.onLoadMore();
        }
    }

    private void showFooterLoading(boolean loading) {
        footerProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        footerHintTv.setText(loading ? R.string.auto_load_more_footer_hint_loading
                : R.string.auto_load_more_footer_hint_normal);
    }

    private void showHeaderHint(int textId, boolean refreshing) {
        headerHintTv.setText(textId);
        headerProgress.setVisibility(refreshing ? View.VISIBLE : View.GONE);
    }

    private int getHeaderHeight() {
        return headerContainer.getLayoutParams().height;
    }

    /**
     * Negative heights become 0. requestLayout is needed because only the params object changed.
     */
    private void setHeaderHeight(int height) {
        headerContainer.getLayoutParams().height = Math.max(height, 0);
        headerContainer.requestLayout();
    }
}
