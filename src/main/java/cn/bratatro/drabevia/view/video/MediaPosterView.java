/*
 * Shows the current video's middle poster at full screen width and 16:9 height, and opens
 * VideoPlayerActivity with the video id when it is tapped. The id and poster URI are read once
 * from the application's video detail map, before the layout is built. A tap checks the id, the
 * network state and the wifi-only setting, and may ask for confirmation before playing.
 */
package cn.bratatro.drabevia.view.video;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.bratatro.common.component.BasicDialog;
import cn.bratatro.common.component.DefaultImageLoadingListener;
import cn.bratatro.common.component.IImageOnLoadingCompleteListener;
import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.common.util.Validator;
import cn.bratatro.drabevia.MyApplication;
import cn.bratatro.drabevia.activity.VideoDetailActivity;
import cn.bratatro.drabevia.activity.VideoPlayerActivity;
import cn.bratatro.drabevia.util.FileDownloadUtil2;
import cn.bratatro.drabevia.util.NetworkUtil;

import com.drabevia.android.app.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.Map;

/**
 * 媒体海报视图
 */
public class MediaPosterView extends VideoDetailBaseView {

	/**
	 * Kept as the raw map value and checked with Validator on each tap; it stays null when the
	 * detail map is missing.
	 */
	private Object videoID;
	private String middlePosterUri;

	public MediaPosterView(Context context) {
		super(context);
		// fillData must run first because initView passes middlePosterUri to the image loader.
		fillData();
		initView();
	}

	private void fillData() {
		Map<String, Object> videoMap = MyApplication.getInstance(getContext()).getVideoDetailMap();
		if (videoMap != null) {
			videoID = videoMap.get("id");
			middlePosterUri = TypeUtil.getString(videoMap.get("middle_poster_uri"), null);
		}
	}

	private void initView() {
		View contentView = LayoutInflater.from(getContext()).inflate(R.layout.view_media_poster, null);
		final ImageView video_poster_iv = (ImageView) contentView.findViewById(R.id.video_detail_poster_iv);
		DisplayMetrics outMetrics = new DisplayMetrics();
		((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		// The height is the width times 9 over 16 in integer math; for example, a 1080-pixel-wide
		// screen gives 1080 by 607.
		RelativeLayout.LayoutParams rlParam = new RelativeLayout.LayoutParams(outMetrics.widthPixels, outMetrics.widthPixels * 9 / 16);
		video_poster_iv.setLayoutParams(rlParam);
		// Images are cached in memory and on disk, and the loading drawable stands in for an empty
		// URI or a failed load.
		DisplayImageOptions imageDisplayImageOptions = new DisplayImageOptions.Builder().cacheOnDisc().cacheInMemory().showImageForEmptyUri(R.drawable.bg_video_poster_loading).showImageOnFail(R.drawable.bg_video_poster_loading)
				.imageScaleType(ImageScaleType.EXACTLY).build();
		ImageLoader.getInstance().displayImage(middlePosterUri, video_poster_iv, imageDisplayImageOptions,
				new DefaultImageLoadingListener(getContext(), video_poster_iv, new IImageOnLoadingCompleteListener() {
					@Override
					public void onLoadingComplete(ImageView imageView, Bitmap loadedBmp) {
						video_poster_iv.setVisibility(View.VISIBLE);
					}
				}));
		video_poster_iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (Validator.isIdValid(videoID)) {
					boolean isOnlyOpenWiFi = MyApplication.getInstance(getContext()).isOnlyOpenWiFi();
					boolean isHasNotifyUsingNetwork = MyApplication.getInstance(getContext()).isHasNotifyUsingNetwork();
					int networdState = NetworkUtil.getNetworkState(getContext());
					// Network state 0 only shows a toast; state 1 with the wifi-only setting on,
					// before the user has accepted the prompt, asks for confirmation unless the
					// video is already downloaded.
					if (networdState == 0) {
						showToast(getContext().getString(R.string.video_detail_video_id_error));
					} else if (!isHasNotifyUsingNetwork && isOnlyOpenWiFi && 1 == networdState) {
						FileDownloadUtil2 fileDownloadUtil = new FileDownloadUtil2(getContext());
						String path = fileDownloadUtil.checkLocalPath(videoID.toString());
						if (path == null) {
							BasicDialog.Builder mBuilder = new BasicDialog.Builder(getContext());
							mBuilder.setTitle(getContext().getString(R.string.video_detail_dialog_title_use_mobile_traffic));
							mBuilder.setMessage(getContext().getString(R.string.video_detail_dialog_message_user_mobile_traffic));
							mBuilder.setPositiveButton(getContext().getString(R.string.video_detail_dialog_confrim), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Accepting stores the notified flag, so later taps skip the
									// dialog while the application keeps that flag.
									MyApplication.getInstance(getContext()).setHasNotifyUsingNetwork(true);
									Intent intent = new Intent(getContext(), VideoPlayerActivity.class);
									intent.putExtra("id", videoID.toString());
									getContext().startActivity(intent);
									dialog.dismiss();
								}
							});
							mBuilder.setNegativeButton(getContext().getString(R.string.video_detail_dialog_cancel), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							BasicDialog alertDialog = mBuilder.create();
							alertDialog.show();
						} else {
							// A downloaded copy plays without asking.
							Intent intent = new Intent(getContext(), VideoPlayerActivity.class);
							intent.putExtra("id", videoID.toString());
							getContext().startActivity(intent);
						}
					} else {
						Intent intent = new Intent(getContext(), VideoPlayerActivity.class);
						intent.putExtra("id", videoID.toString());
						getContext().startActivity(intent);
					}
				} else {
					showToast(getContext().getString(R.string.video_detail_video_id_error));
				}
			}
		});
		// The container gets the same width and 16:9 height as the poster; this cast requires a
		// VideoDetailActivity context, while the earlier one needs only an Activity.
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((VideoDetailActivity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(displayMetrics.widthPixels, displayMetrics.widthPixels * 9 / 16);
		addView(contentView, lp);
	}

}
