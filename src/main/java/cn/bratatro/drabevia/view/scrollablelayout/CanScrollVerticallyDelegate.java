/*
 * Lets a caller report whether content can scroll vertically in a direction.
 */
package cn.bratatro.drabevia.view.scrollablelayout;

public interface CanScrollVerticallyDelegate {
    boolean canScrollVertically(int direction);
}
