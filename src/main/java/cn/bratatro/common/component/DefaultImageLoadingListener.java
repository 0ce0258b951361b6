/*
 * Image loader callback that reacts only to a finished load. It can fade the image in over 500 ms,
 * then it tells an optional IImageOnLoadingCompleteListener. The three shorter constructors
 * default to no animation and no listener. Only onLoadingComplete is overridden, so start, failure
 * and cancel keep the library base's behaviour.
 */
package cn.bratatro.common.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

/**
 * The app's image loader callback: when an image has loaded it can fade it in, and it hands the
 * view and bitmap to an optional IImageOnLoadingCompleteListener. The context the callers pass is
 * not used.
 */
public class DefaultImageLoadingListener extends SimpleImageLoadingListener {

    private static final int FADE_IN_MILLIS = 500;

    /**
     * The view given at construction is the one animated and reported, not the view the loader
     * passes to onLoadingComplete.
     */
    private final ImageView imageView;
    private final boolean isOpenLoadAnimation;
    private final IImageOnLoadingCompleteListener onLoadingCompleteListener;

    public DefaultImageLoadingListener(Context context, ImageView imageView) {
        this(context, imageView, false, null);
    }

    public DefaultImageLoadingListener(Context context, ImageView imageView, boolean isOpenLoadAnimation) {
        this(context, imageView, isOpenLoadAnimation, null);
    }

    public DefaultImageLoadingListener(Context context, ImageView imageView,
            IImageOnLoadingCompleteListener onLoadingCompleteListener) {
        this(context, imageView, false, onLoadingCompleteListener);
    }

    public DefaultImageLoadingListener(Context context, ImageView imageView, boolean isOpenLoadAnimation,
            IImageOnLoadingCompleteListener onLoadingCompleteListener) {
        this.imageView = imageView;
        this.isOpenLoadAnimation = isOpenLoadAnimation;
        this.onLoadingCompleteListener = onLoadingCompleteListener;
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        if (isOpenLoadAnimation) {
            FadeInBitmapDisplayer.animate(imageView, FADE_IN_MILLIS);
        }
        if (onLoadingCompleteListener != null) {
            // The listener is told whether or not an animation ran, and it gets the bitmap the
            // loader delivered.
            onLoadingCompleteListener.onLoadingComplete(imageView, loadedImage);
        }
    }
}
