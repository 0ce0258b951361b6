/*
 * Callback that receives the view that showed an image and the bitmap that was loaded.
 */
package cn.bratatro.common.component;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Told by DefaultImageLoadingListener when an image has loaded into its view.
 */
public interface IImageOnLoadingCompleteListener {
    void onLoadingComplete(ImageView imageView, Bitmap bitmap);
}
