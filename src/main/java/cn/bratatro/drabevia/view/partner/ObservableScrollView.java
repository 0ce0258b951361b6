/*
 * Forwards the ScrollView's scroll callbacks to one optional listener, after the superclass has
 * handled them. The view passes itself, so one listener can serve several views. Only the code
 * constructor exists, so the view is created in code rather than inflated from XML.
 */
package cn.bratatro.drabevia.view.partner;

import android.content.Context;
import android.widget.ScrollView;

/**
 * A ScrollView that reports every scroll change to its listener.
 */
public class ObservableScrollView extends ScrollView {

    private ScrollViewListener scrollViewListener;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldX, oldY);
        }
    }

    public interface ScrollViewListener {
        void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldX, int oldY);
    }
}
