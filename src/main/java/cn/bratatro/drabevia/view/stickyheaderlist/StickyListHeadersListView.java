/*
 * Puts a plain ListView inside a FrameLayout with one overlay header view above it. WrapperAdapter
 * turns each adapter row into a RowView that carries the section header when the row starts a
 * section. On every list scroll, updateStickyHeader shows the first visible row's header in the
 * overlay, binding it again only when the section or the data changed. It also slides the overlay
 * up as the next inline header approaches, and the data observer forwards adapter changes to the
 * wrapper.
 */
package cn.bratatro.drabevia.view.stickyheaderlist;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * A ListView whose rows are grouped in sections by the adapter's header ids. The first row of each
 * section shows the section header above it, and the header of the first visible row stays on top
 * of the list (sticky) until the next section's header pushes it away.
 */
public class StickyListHeadersListView extends FrameLayout {

    private final ListView listView;
    private StickyListHeadersAdapter adapter;
    private OnHeaderClickListener onHeaderClickListener;

    private boolean areHeadersSticky = true;
    private boolean isDrawingListUnderStickyHeader = true;

    private View stickyHeader;
    private long stickyHeaderId;
    /**
     * Adapter position of the row whose header is in the overlay, as reported to the header click
     * listener; -1 until a header is first shown.
     */
    private int stickyHeaderPosition = -1;
    // The adapter's data changed, so the sticky header is bound again
    private boolean isStickyHeaderStale = true;

    private final WrapperAdapter wrapperAdapter = new WrapperAdapter();

    /**
     * Registered on the app's adapter, so its change notices also refresh the wrapper that the
     * ListView actually holds.
     */
    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            isStickyHeaderStale = true;
            wrapperAdapter.notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            isStickyHeaderStale = true;
            wrapperAdapter.notifyDataSetInvalidated();
        }
    };

    public StickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        listView = new ListView(context);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                updateStickyHeader();
            }
        });
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(StickyListHeadersAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }
        this.adapter = adapter;
        adapter.registerDataSetObserver(dataSetObserver);
        isStickyHeaderStale = true;
        // Setting the same wrapper again makes the ListView reload every row from the new adapter.
        listView.setAdapter(wrapperAdapter);
    }

    public void setAreHeadersSticky(boolean areHeadersSticky) {
        this.areHeadersSticky = areHeadersSticky;
        updateStickyHeader();
    }

    /**
     * true: the list runs on under the sticky header; false: the list starts below it.
     */
    public void setDrawingListUnderStickyHeader(boolean isDrawingListUnderStickyHeader) {
        this.isDrawingListUnderStickyHeader = isDrawingListUnderStickyHeader;
        updateStickyHeader();
    }

    /**
     * The parent passed to the listener is the inner ListView; positions are adapter positions.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        listView.setOnItemClickListener(onItemClickListener);
    }

    public void setOnHeaderClickListener(OnHeaderClickListener onHeaderClickListener) {
        this.onHeaderClickListener = onHeaderClickListener;
    }

    private void updateStickyHeader() {
        int count = adapter == null ? 0 : adapter.getCount();
        // The ListView's own header views come before the adapter rows and are subtracted, giving
        // an adapter position.
        int firstPosition = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();
        // No overlay is shown when stickiness is off, the list's header views are at the top, or
        // the position is past the data. The list's top padding is removed in these cases too.
        if (!areHeadersSticky || firstPosition < 0 || firstPosition >= count) {
            if (stickyHeader != null) {
                stickyHeader.setVisibility(GONE);
            }
            setListPaddingTop(0);
            return;
        }

        long headerId = adapter.getHeaderId(firstPosition);
        if (stickyHeader == null || isStickyHeaderStale || headerId != stickyHeaderId) {
            // stickyHeader is offered for reuse. An adapter that returns it keeps the same view
            // and listener; a new view replaces the old one in the layout.
            View header = adapter.getHeaderView(firstPosition, stickyHeader, this);
            if (header != stickyHeader) {
                if (stickyHeader != null) {
                    removeView(stickyHeader);
                }
                stickyHeader = header;
                addView(stickyHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                stickyHeader.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onHeaderClickListener != null) {
                            // The listener reads the fields when clicked, so it reports the
                            // section shown now, not the one from when the view was added.
                            onHeaderClickListener.onHeaderClick(StickyListHeadersListView.this, v,
                                    stickyHeaderPosition, stickyHeaderId, true);
                        }
                    }
                });
            }
            stickyHeaderId = headerId;
            isStickyHeaderStale = false;
        }
        stickyHeaderPosition = firstPosition;
        stickyHeader.setVisibility(VISIBLE);

        // The first header below the top row pushes the sticky header up as it reaches it
        int stickyHeaderHeight = stickyHeader.getMeasuredHeight();
        int offset = 0;
        // The search starts at the second child because the overlay stands in for the first
        // visible row's own header.
        for (int i = 1; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            if (child instanceof RowView && ((RowView) child).header != null
                    && ((RowView) child).header.getParent() == child) {
                // Example: with a 60 px overlay and the next header row's top at 40, the offset is
                // -20 and the overlay moves 20 px up; a top of 60 or more leaves it at 0.
                offset = Math.min(0, child.getTop() - stickyHeaderHeight);
                break;
            }
        }
        stickyHeader.setTranslationY(offset);
        setListPaddingTop(isDrawingListUnderStickyHeader ? 0 : stickyHeaderHeight);
    }

    private void setListPaddingTop(int paddingTop) {
        // Padding is set only when it changes, which avoids a relayout on every scroll callback.
        if (listView.getPaddingTop() != paddingTop) {
            listView.setPadding(listView.getPaddingLeft(), paddingTop, listView.getPaddingRight(),
                    listView.getPaddingBottom());
        }
    }

    /**
     * One list row: the section header (on a section's first row only) above the adapter's view.
     */
    private static class RowView extends LinearLayout {
        View header;
        View item;

        RowView(Context context) {
            super(context);
            setOrientation(VERTICAL);
        }

        void bind(View header, View item) {
            removeAllViews();
            if (header != null) {
                this.header = header;
                addView(header);
            }
            this.item = item;
            addView(item);
        }
    }

    /**
     * Shows the adapter's rows as RowViews, with a header on each section's first row. The app's
     * adapter has one view type and enabled rows, which the defaults here match.
     */
    private class WrapperAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // This adapter returns only RowViews, so any recycled view is one. Its old item and
            // header are offered back to the app's adapter for reuse.
            RowView rowView = convertView instanceof RowView ? (RowView) convertView : new RowView(getContext());
            View item = adapter.getView(position, rowView.item, rowView);
            View header = null;
            final long headerId = adapter.getHeaderId(position);
            // A row starts a section when it is first or its header id differs from the previous
            // row's; e.g. ids A, A, B give headers on rows 0 and 2.
            if (position == 0 || headerId != adapter.getHeaderId(position - 1)) {
                header = adapter.getHeaderView(position, rowView.header, rowView);
                // A new listener on each bind captures this row's position and id. false tells the
                // listener the click came from an inline header, not the overlay.
                header.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onHeaderClickListener != null) {
                            onHeaderClickListener.onHeaderClick(StickyListHeadersListView.this, v,
                                    position, headerId, false);
                        }
                    }
                });
            }
            rowView.bind(header, item);
            return rowView;
        }
    }

    public interface OnHeaderClickListener {
        void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId,
                boolean currentlySticky);
    }
}
