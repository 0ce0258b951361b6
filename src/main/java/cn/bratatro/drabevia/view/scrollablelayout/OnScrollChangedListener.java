/*
 * Receives a vertical scroll change as new offset, previous offset and maximum.
 */
package cn.bratatro.drabevia.view.scrollablelayout;

public interface OnScrollChangedListener {
    void onScrollChanged(int y, int oldY, int maxY);
}
