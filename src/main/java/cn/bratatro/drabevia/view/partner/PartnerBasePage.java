/*
 * Adds to BasePage what the partner tabs share. A page asks its host to switch pages through the
 * callback. The host can call the empty hooks on any page without checking its type, and
 * subclasses override only the ones they use. setMinContentLayoutHeight stretches short pages, and
 * a recursive search tells whether any visible scrolling child can still move.
 */
package cn.bratatro.drabevia.view.partner;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ScrollView;

import cn.bratatro.drabevia.view.BasePage;

/**
 * Base of the partner pages: the tabs of PartnerFragment and of the partner detail screens. It
 * holds the page-change callback, applies the minimum content height and tells the detail screen's
 * collapsing header whether the page's list can still scroll. The partner hooks do nothing here;
 * pages that list partners or load in pages override them.
 */
public class PartnerBasePage extends BasePage {

    private PartnerCallback partnerCallback;

    public PartnerBasePage(Context context) {
        super(context);
    }

    public void setOnPartnerCallback(PartnerCallback partnerCallback) {
        this.partnerCallback = partnerCallback;
    }

    /**
     * Asks the host screen to show the page at this index.
     */
    protected void performOnPartnerPageChange(int pageIndex) {
        // With no callback set, the request is dropped silently.
        if (partnerCallback != null) {
            partnerCallback.onPartnerPageChange(pageIndex);
        }
    }

    /**
     * A partner's like count changed.
     */
    public void updatePartnerLikeCount(String partnerId, int likesCount) {

    }

    /**
     * The followed partners changed and the list must be loaded again.
     */
    public void refreshPartnerList() {

    }

    /**
     * The partner with this id was unfollowed.
     */
    public void removeFollowPartner(String partnerId) {

    }

    /**
     * The host scrolled to the end of this page, so the next page of data is due.
     */
    public void startLoadMore() {

    }

    /**
     * Makes the page and its content at least this tall, so that a short page still fills the
     * space below the sticky tabs.
     */
    public void setMinContentLayoutHeight(int minHeight) {
        setMinimumHeight(minHeight);
        // Only direct children get the minimum; deeper views such as an inner list keep their own
        // heights.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setMinimumHeight(minHeight);
        }
    }

    /**
     * Whether a visible list or scroll view of the page can scroll further in this direction
     * (negative: up, positive: down, as in View.canScrollVertically).
     */
    public boolean canListScrollVertically(int direction) {
        return canViewScrollVertically(this, direction);
    }

    /**
     * Depth-first search. A view that is INVISIBLE or GONE counts as unable to scroll, together
     * with everything inside it. A list or ScrollView answers for its whole subtree, so its
     * children are not searched. A group answers true as soon as any child does, and a page with
     * no scrolling child returns false.
     */
    private static boolean canViewScrollVertically(View view, int direction) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof AbsListView || view instanceof ScrollView) {
            return view.canScrollVertically(direction);
        }
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                if (canViewScrollVertically(viewGroup.getChildAt(i), direction)) {
                    return true;
                }
            }
        }
        return false;
    }

    public interface PartnerCallback {
        void onPartnerPageChange(int pageIndex);
    }
}
