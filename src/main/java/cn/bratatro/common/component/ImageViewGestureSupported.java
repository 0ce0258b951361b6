/*
 * Draws its image through one Matrix, which fitImage resets and the gesture callbacks adjust. A
 * pinch scales the matrix around the fingers' focus point, kept between the fitted size and four
 * times it. A one-finger drag moves the image only while it is zoomed. After every change
 * applyMatrix shifts the image back so it stays centred or covers the view, then tells a
 * registered ViewPagerImproved whether it may page. A new drawable or a new view size fits the
 * image again and drops any zoom.
 */
package cn.bratatro.common.component;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its image to the view, zooms it with two fingers and pans it with one
 * while zoomed. While the image is zoomed, the pager it sits in stops paging.
 */
public class ImageViewGestureSupported extends ImageView {

    private static final float MAX_ZOOM = 4f;

    /**
     * Built up step by step: each gesture posts onto it, and fitImage replaces it.
     */
    private final Matrix matrix = new Matrix();
    /**
     * Scratch rectangle reused for the image's mapped bounds on every change.
     */
    private final RectF bounds = new RectF();
    /** Zoom relative to the fitted image. */
    private float zoom = 1f;
    private ViewPagerImproved viewPagerImproved;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector panDetector;

    public ImageViewGestureSupported(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Example: zoom 3.5 with a scale factor of 1.5 gives 5.25, which is held to 4, so
                // the matrix scales by 4/3.5. A pinch below the fitted size stays at 1.
                float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
                float factor = newZoom / zoom;
                zoom = newZoom;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        panDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (zoom > 1f) {
                    // The detector reports distance as the previous point minus the current one,
                    // so the sign is flipped to move the image with the finger.
                    matrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                }
                return true;
            }
        });
    }

    public void setViewPagerImproved(ViewPagerImproved viewPagerImproved) {
        this.viewPagerImproved = viewPagerImproved;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Every new drawable starts fitted and unzoomed.
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The size is 0 before the first layout, so fitting an image set earlier waits for this
        // call.
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A second finger means a pinch: the pager must not take the gesture for a swipe.
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        scaleDetector.onTouchEvent(event);
        panDetector.onTouchEvent(event);
        // Returns true for every event, so this view keeps receiving the whole gesture.
        return true;
    }

    /** Shows the whole image centred in the view, unzoomed. */
    private void fitImage() {
        Drawable drawable = getDrawable();
        // With no image, no size yet, or a drawable without an intrinsic size, the matrix is left
        // as it is.
        if (drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        zoom = 1f;
        applyMatrix();
    }

    /** Keeps the image centred where it is smaller than the view and edge to edge elsewhere. */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            bounds.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            matrix.mapRect(bounds);
            matrix.postTranslate(correction(bounds.left, bounds.right, getWidth()),
                    correction(bounds.top, bounds.bottom, getHeight()));
        }
        setImageMatrix(matrix);
        if (viewPagerImproved != null) {
            // Paging is allowed only at the fitted size. Any zoom above 1 locks the pager, so a
            // drag pans instead.
            viewPagerImproved.setScrollable(zoom <= 1f);
        }
    }

    /**
     * Returns the shift along one axis. Example: in a 1000 px view, an image 600 px wide at left
     * 100 is centred by (1000 - 600) / 2 - 100 = 100. An image from 50 to 1550 shifts by -50 so
     * its left edge meets 0. One from -700 to 800 shifts by 200 so its right edge meets 1000.
     */
    private static float correction(float start, float end, int size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }
}
