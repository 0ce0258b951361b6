/*
 * For each move of a vertical drag, decides whether the drag scrolls this layout (collapsing or
 * opening the header, clamped by scrollTo) or goes to the children. dispatchTouchEvent classifies
 * the gesture once it passes the touch slop and asks isLayoutScroll about each step. When control
 * changes hands, the children get a synthetic CANCEL or DOWN so their gesture state stays
 * consistent. The draggable view must be set before the first touch, and the delegate before the
 * first downward drag.
 */
package cn.bratatro.drabevia.view.scrollablelayout;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A layout whose content (its child: a header above an inner scrolling list) is taller than itself.
 * A vertical drag first scrolls the content, i.e. collapses the header, up to setMaxScrollY; past
 * that the drag goes on to the inner list. Dragging down, the inner list scrolls back to its top
 * first (as the CanScrollVerticallyDelegate tells), then the header opens again. A drag that starts
 * on the draggable view always moves the header.
 */
public class ScrollableLayout extends FrameLayout {

    private final int touchSlop;

    private int maxScrollY = 0;
    private View draggableView;
    private CanScrollVerticallyDelegate canScrollVerticallyDelegate;

    private float downX;
    private float downY;
    private float lastY;
    // The gesture is a vertical one, past the touch slop
    private boolean isVerticalDrag;
    // The gesture is a horizontal one (e.g. a pager swipe) and is left to the children
    private boolean isHorizontalDrag;
    // This layout, not a child, is scrolling with the gesture now
    private boolean isDraggingLayout;
    private boolean isDownOnDraggableView;

    public ScrollableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMaxScrollY(int maxScrollY) {
        this.maxScrollY = Math.max(0, maxScrollY);
        // Applies the clamp again, so a lower limit pulls the content back at once; e.g. scrollY
        // 300 with a new max of 200 becomes 200.
        scrollTo(0, getScrollY());
    }

    /**
     * A drag starting on this view moves the header even while the inner list could scroll.
     */
    public void setDraggableView(View draggableView) {
        this.draggableView = draggableView;
    }

    public void setCanScrollVerticallyDelegate(CanScrollVerticallyDelegate canScrollVerticallyDelegate) {
        this.canScrollVerticallyDelegate = canScrollVerticallyDelegate;
    }

    /**
     * The content keeps its full height, which may exceed this layout's.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // super.onMeasure has already fixed this layout's own size. Only the children are measured
        // again with unbounded height, which lets the content be taller and scroll by up to
        // maxScrollY.
        int unboundedHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                measureChildWithMargins(child, widthMeasureSpec, 0, unboundedHeightSpec, 0);
            }
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        // scrollBy also passes through here, so scrollY always stays within 0..maxScrollY; e.g.
        // scrollBy(0, 50) at 180 with a max of 200 stops at 200.
        super.scrollTo(x, Math.max(0, Math.min(y, maxScrollY)));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN :
                downX = ev.getX();
                downY = ev.getY();
                lastY = downY;
                isVerticalDrag = false;
                isHorizontalDrag = false;
                isDraggingLayout = false;
                isDownOnDraggableView = isOnDraggableView(ev.getX(), ev.getY());
                break;

            case MotionEvent.ACTION_MOVE :
                if (!isVerticalDrag && !isHorizontalDrag) {
                    float dx = Math.abs(ev.getX() - downX);
                    float dy = Math.abs(ev.getY() - downY);
                    // Vertical needs dy beyond the slop and greater than dx. With slop 16: dx 10
                    // and dy 20 is vertical, while dx 20 and dy 18 is horizontal. The flag holds
                    // until the next down.
                    if (dy > touchSlop && dy > dx) {
                        isVerticalDrag = true;
                        // Measuring from here keeps the slop distance from being applied as a
                        // sudden jump.
                        lastY = ev.getY();
                    } else if (dx > touchSlop) {
                        isHorizontalDrag = true;
                    }
                }
                if (isVerticalDrag) {
                    // Positive when the finger moves up, i.e. the content moves down the page
                    int scrollDelta = (int) (lastY - ev.getY());
                    if (scrollDelta != 0) {
                        // Subtracting the truncated delta, rather than setting lastY to the
                        // event's Y, carries the fraction over to the next move, so slow drags
                        // still add up.
                        lastY -= scrollDelta;
                        if (isLayoutScroll(scrollDelta)) {
                            if (!isDraggingLayout) {
                                isDraggingLayout = true;
                                // The children lose the gesture: no click, no list scroll
                                dispatchToChildren(ev, MotionEvent.ACTION_CANCEL);
                            }
                            scrollBy(0, scrollDelta);
                            return true;
                        } else if (isDraggingLayout) {
                            // The header is at its limit: the rest of the gesture goes to the list
                            isDraggingLayout = false;
                            // A synthetic DOWN at the current point starts a fresh gesture in the
                            // children, which were cancelled when the layout took over.
                            dispatchToChildren(ev, MotionEvent.ACTION_DOWN);
                        }
                    }
                }
                if (isDraggingLayout) {
                    return true;
                }
                break;

            case MotionEvent.ACTION_UP :
            case MotionEvent.ACTION_CANCEL :
                // The up is swallowed when the layout owned the gesture, because the children
                // already got a CANCEL.
                if (isDraggingLayout) {
                    isDraggingLayout = false;
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Whether this layout takes a scroll by scrollDelta (positive: content up).
     */
    private boolean isLayoutScroll(int scrollDelta) {
        // Upward, the layout keeps scrolling until the header is fully collapsed before the inner
        // list gets anything.
        if (scrollDelta > 0) {
            return getScrollY() < maxScrollY;
        }
        if (getScrollY() <= 0) {
            return false;
        }
        // Downward, with the header partly collapsed, the layout opens it when the drag began on
        // the draggable view or the inner list is already at its top.
        return isDownOnDraggableView || !canScrollVerticallyDelegate.canScrollVertically(-1);
    }

    private boolean isOnDraggableView(float x, float y) {
        Rect rect = new Rect(0, 0, draggableView.getWidth(), draggableView.getHeight());
        offsetDescendantRectToMyCoords(draggableView, rect);
        // The rectangle is in content coordinates, so the touch point is shifted by the current
        // scroll before the test.
        return rect.contains((int) x + getScrollX(), (int) y + getScrollY());
    }

    private void dispatchToChildren(MotionEvent ev, int action) {
        // A copy is changed and recycled so the original event keeps its action. Going through
        // super skips this class's own handling.
        MotionEvent event = MotionEvent.obtain(ev);
        event.setAction(action);
        super.dispatchTouchEvent(event);
        event.recycle();
    }
}
