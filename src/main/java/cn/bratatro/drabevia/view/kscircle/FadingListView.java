/*
 * Ties the action bar's background opacity to how far one header of the list has scrolled off the
 * top. setFadingHeaderView registers the header. Every scroll change then runs
 * updateActionBarAlpha, which installs one ColorDrawable on the support action bar the first time
 * and afterwards changes only its alpha. The context must be an AppCompatActivity that has a
 * support action bar.
 */
package cn.bratatro.drabevia.view.kscircle;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.View;

import cn.bratatro.common.component.AutoLoadMoreListView;

import com.drabevia.android.app.R;

/**
 * A load-more list with a fading header: the more of the header view has scrolled away, the more
 * opaque the host activity's action bar background becomes, from clear at the top to the theme
 * colour once the header is gone.
 */
public class FadingListView extends AutoLoadMoreListView {

    private View fadingHeaderView;
    /**
     * Created on the first update and kept, so later updates only change its alpha instead of
     * replacing the action bar background.
     */
    private ColorDrawable actionBarBackground;

    public FadingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adds the view as the list's header and fades the action bar in as it scrolls away.
     */
    public void setFadingHeaderView(View headerView) {
        fadingHeaderView = headerView;
        addHeaderView(headerView);
    }

    /**
     * ListView calls this after every scroll and layout.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        updateActionBarAlpha();
    }

    private void updateActionBarAlpha() {
        // The list also reports scrolls while it is being built, before the header is set.
        if (fadingHeaderView == null) {
            return;
        }
        ActionBar actionBar = ((AppCompatActivity) getContext()).getSupportActionBar();
        if (actionBarBackground == null) {
            actionBarBackground = new ColorDrawable(getResources().getColor(R.color.default_theme));
            actionBar.setBackgroundDrawable(actionBarBackground);
        }

        // A header scrolled off the list is no longer one of its children
        int alpha = 255;
        if (indexOfChild(fadingHeaderView) >= 0) {
            int headerHeight = fadingHeaderView.getHeight();
            int scrolledAway = Math.max(0, -fadingHeaderView.getTop());
            // Example: a 400 px header whose top is at -100 gives 255 * 100 / 400 = 63.
            // Multiplying before dividing keeps the integer fraction from truncating to 0. A
            // header with no height yet gives a clear bar.
            alpha = headerHeight <= 0 ? 0 : Math.min(255, 255 * scrolledAway / headerHeight);
        }
        actionBarBackground.setAlpha(alpha);
    }
}
