/*
 * Shows a user's favourite videos, where each list entry is a map whose "video" sub-map supplies
 * poster URIs, title and tag. getView recycles rows through ItemHolder and loads the poster with
 * Universal Image Loader using shared options. When delete mode is on, it shows a delete checkbox
 * whose state is read from the entry map. Poster size is computed once from the screen width in
 * the constructor and applied to each newly inflated row.
 */
package cn.bratatro.drabevia.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bratatro.common.component.DefaultImageLoadingListener;
import cn.bratatro.common.component.IImageOnLoadingCompleteListener;
import cn.bratatro.common.util.DensityUtil;
import cn.bratatro.common.util.TypeUtil;

import com.drabevia.android.app.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;
import java.util.Map;

public class VideoFavouritesAdapter extends KsBaseAdapter {
	private Context context;
	private List<Map<String, Object>> videoFavouritesList;
	private RelativeLayout.LayoutParams posterParams;
	private DisplayImageOptions   displayImageOptions;
	private boolean isDeleteMode;

	public VideoFavouritesAdapter(Context context,
			List<Map<String, Object>> videoFavouritesList) {
		super(context);
		this.context = context;
		this.videoFavouritesList = videoFavouritesList;
		isDeleteMode = false;

		// Shared load options: posters are cached in memory and on disk, scaled exactly to the
		// view, and an empty URI shows the loading drawable.
		displayImageOptions = new DisplayImageOptions.Builder()
	        .cacheOnDisc()
	        .cacheInMemory()
	        .showImageForEmptyUri(R.drawable.bg_video_poster_loading )
	        .imageScaleType(ImageScaleType.EXACTLY )
	        .build();
		
		if (context != null && context instanceof Activity) {
			DisplayMetrics displayMetrics = new DisplayMetrics();
			((Activity) context).getWindowManager().getDefaultDisplay()
					.getMetrics(displayMetrics);

			// 设置宽视频海报宽度，高自适应
			int videoListItemwidth = displayMetrics.widthPixels / 3;
			// Same 16:9 sizing as the download list: a 720-pixel-wide screen gives a width of 240
			// and a height of 240*9/16 = 135.
			int videListItemHeigh = videoListItemwidth * 9 / 16;
			posterParams = new RelativeLayout.LayoutParams(videoListItemwidth,
					videListItemHeigh);
			// A 12 dp left margin converted to pixels for the current density, so the gap looks
			// the same across screens.
			int margin = DensityUtil.dip2px(context, 12);					
			posterParams.setMargins(margin, 0, 0, 0);
			posterParams.addRule(RelativeLayout.RIGHT_OF, R.id.item_video_favourites_delete_cb);
			posterParams.addRule(RelativeLayout.CENTER_VERTICAL);

		}
	}

	@Override
	public int getCount() {
		return videoFavouritesList.size();
	}

	@Override
	public Map<String, Object> getItem(int position) {
		return videoFavouritesList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_video_favourites_list, null);
			holder = new ItemHolder();
			holder.item_video_favourites_delete_cb = (CheckBox) convertView
					.findViewById(R.id.item_video_favourites_delete_cb);
			holder.item_video_favourites_poster_iv = (ImageView) convertView
					.findViewById(R.id.item_video_favourites_poster_iv);
			holder.item_video_favourites_name_tv = (TextView) convertView
					.findViewById(R.id.item_video_favourites_name_tv);
			holder.item_video_favourites_tag_tv = (TextView) convertView
					.findViewById(R.id.item_video_favourites_tag_tv);
			holder.item_video_favourites_divider_v = convertView
					.findViewById(R.id.item_video_favourites_divider_v);

			// Layout params are set only when a row is inflated, because the same object applies
			// to every row and recycled rows keep it.
			holder.item_video_favourites_poster_iv
					.setLayoutParams(posterParams);

			convertView.setTag(holder);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}
		Map<String, Object> itemMap = videoFavouritesList.get(position);
		if (itemMap != null) {
			if (isDeleteMode) {
				holder.item_video_favourites_delete_cb
						.setVisibility(View.VISIBLE);
				// Selection lives in the entry map under user_favourite_selected_delete, with
				// false as the fallback, so the checkbox is restored from data on every bind
				// instead of kept in the recycled view.
				boolean isSelectedDelete = TypeUtil.getBoolean(
						itemMap.get("user_favourite_selected_delete"), false);
				holder.item_video_favourites_delete_cb
						.setChecked(isSelectedDelete);
			} else {
				holder.item_video_favourites_delete_cb.setVisibility(View.GONE);
			}

			Map<String, Object> videoMap = TypeUtil.getMap(itemMap
					.get("video"));

			if (videoMap != null) {
				Log.i("cth", "videoMap != null,videoMap = " + videoMap);
				String thumbnail_poster_uri = TypeUtil.getString(videoMap
						.get("thumbnail_poster_uri"));
				String middle_poster_uri = TypeUtil.getString(videoMap
						.get("middle_poster_uri"));
				String original_uri = TypeUtil.getString(videoMap
						.get("original_uri"));
				if (thumbnail_poster_uri == null) {
					if (middle_poster_uri != null) {
						thumbnail_poster_uri = middle_poster_uri;
					} else {
						thumbnail_poster_uri = "drawable://"
								+ Integer
										.toString(R.drawable.bg_video_poster_loading);
					}
				}				
				ImageLoader.getInstance().displayImage(thumbnail_poster_uri,
						holder.item_video_favourites_poster_iv,
						displayImageOptions,
						new DefaultImageLoadingListener(context,
								holder.item_video_favourites_poster_iv,
								new IImageOnLoadingCompleteListener() {
									
									@Override
									public void onLoadingComplete(
											ImageView imageView, Bitmap bitmap) {										
									}
								}));

				// Title and tag fall back to empty strings, so a recycled row does not keep the
				// previous entry's text when these keys are missing.
				String videoTitle = TypeUtil.getString(
						videoMap.get("title"), "");
				String videoTag = TypeUtil.getString(videoMap.get("tag"),
						"");
				setTextView(holder.item_video_favourites_name_tv, videoTitle);
				setTextView(holder.item_video_favourites_tag_tv, videoTag);
			}

		}
		return convertView;
	}

	/**
	 * Caches a row's views so recycled rows skip findViewById.
	 */
	class ItemHolder {
		CheckBox item_video_favourites_delete_cb;
		ImageView item_video_favourites_poster_iv;
		TextView item_video_favourites_name_tv;
		TextView item_video_favourites_tag_tv;
		View item_video_favourites_divider_v;
	}

	public boolean isDeleteMode() {
		return isDeleteMode;
	}

	/**
	 * Only stores the flag; checkboxes appear or hide when getView next runs for each row.
	 */
	public void setDeleteMode(boolean isDeleteMode) {
		this.isDeleteMode = isDeleteMode;
	}

}
