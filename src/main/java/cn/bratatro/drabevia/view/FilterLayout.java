/*
 * A LinearLayout subclass that adds only a context-only constructor.
 */
package cn.bratatro.drabevia.view;

import android.content.Context;
import android.widget.LinearLayout;

public class FilterLayout extends LinearLayout {

    public FilterLayout(Context context) {
        super(context);
    }

}
