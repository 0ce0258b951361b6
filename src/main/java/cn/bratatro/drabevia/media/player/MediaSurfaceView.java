/*
 * A SurfaceView that first lets the normal measure pass pick a size, then cuts one side so that
 * the size keeps the width/height ratio set by setVideoWidthHeightRatio. A new ratio triggers
 * requestLayout, so the next measure pass applies it.
 */
package cn.bratatro.drabevia.media.player;

import android.content.Context;
import android.view.SurfaceView;

/**
 * The video surface. Once the video's width/height ratio is known, it takes the largest size of
 * that ratio that fits the space its parent offers.
 */
public class MediaSurfaceView extends SurfaceView {

    // 16:9 until the video's size is known
    private float videoWidthHeightRatio = 16f / 9;

    public MediaSurfaceView(Context context) {
        super(context);
    }

    public void setVideoWidthHeightRatio(float videoWidthHeightRatio) {
        this.videoWidthHeightRatio = videoWidthHeightRatio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // A video reported 0 wide gives 0: the surface keeps its size.
        if (videoWidthHeightRatio <= 0) {
            return;
        }
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // An unbounded height follows the width; otherwise the side that would overflow shrinks.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                || width <= height * videoWidthHeightRatio) {
            height = Math.round(width / videoWidthHeightRatio);
        } else {
            width = Math.round(height * videoWidthHeightRatio);
        }
        setMeasuredDimension(width, height);
    }
}
