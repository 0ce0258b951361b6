package cn.bratatro.drabevia.view.stickyheaderlist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * Adapter that, besides the list items, supplies the header views and header
 * ids used by a sticky-header list view.
 */
public interface StickyListHeadersAdapter extends ListAdapter {

    /**
     * Get a View that displays the header data at the specified position in the
     * set. You can create a new View or re-use an existing one in the
     * AdapterView.
     * You can either create a View manually or inflate it from an XML layout
     * file.
     *
     * @param position
     *            The position of the item within the adapter's data set of the
     *            item whose view we want.
     * @param convertView
     *            The old view to reuse, if possible. Note: You should check
     *            that this view is non-null and of an appropriate type before
     *            using. If it is not possible to convert this view to display
     *            the correct data, this method can create a new view.
     * @param parent
     *            The parent that this view will eventually be attached to
     * @return A View corresponding to the data at the specified position.
     */
    public View getHeaderView(int position, View convertView, ViewGroup parent);
    
    /**
     * return the header id for the item at the specified position.
     * @param position position of the item within the adapter's data set whose header id we want.
     * @return the header id of the requested item.
     */
    public long getHeaderId(int position);
}
