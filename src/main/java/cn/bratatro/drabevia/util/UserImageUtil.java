/*
 * Builds Intents for getting a user photo: pick from the gallery, capture with the camera into a
 * given file, or crop a picked image to a square.
 */
package cn.bratatro.drabevia.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import cn.bratatro.common.util.DensityUtil;

import java.io.File;

/**
 * Intents for getting a user photo: pick from the gallery, take with the camera, crop.
 */
public class UserImageUtil {

    /**
     * Side of the square crop result, in dp. The cropped bitmap travels back in the result Intent,
     * so it must stay small.
     */
    private static final int CROP_OUTPUT_SIZE_DP = 96;

    /**
     * Picks one image from the gallery; the result's getData() is its content Uri.
     */
    public static Intent getStartGalleryIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        // Limits the gallery to images in external storage.
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        return intent;
    }

    /**
     * Takes a photo with the camera app, which writes it to outputPath.
     */
    public static Intent getStartCameraIntent(String outputPath) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the full-size photo to this file, and the caller reads it from
        // outputPath afterwards.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(outputPath)));
        return intent;
    }

    /**
     * Crops the image at uri to a square; the cropped Bitmap comes back in the result's extra
     * "data".
     */
    public static Intent getStartPhotoZoomIntent(Context context, Uri uri) {
        // Kept small, because a large bitmap in the result Intent can exceed the binder
        // transaction limit.
        int outputSize = DensityUtil.dip2px(context, CROP_OUTPUT_SIZE_DP);
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // Lets the crop app read a content Uri that this app was granted, such as one returned by
        // the gallery.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputSize);
        intent.putExtra("outputY", outputSize);
        intent.putExtra("return-data", true);
        return intent;
    }
}
