/*
 * Drives a list of finished downloads from one list of maps, with a delete mode that shows a
 * checkbox on each row. getView inflates or reuses a row with a ViewHolder in its tag, then
 * bindView fills it from the map at that position. setDeleteMode only changes the flag; rows pick
 * it up the next time they are bound, such as after notifyDataSetChanged.
 */
package cn.bratatro.drabevia.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bratatro.common.util.StringUtils;
import cn.bratatro.common.util.TypeUtil;

import com.drabevia.android.app.R;

import java.util.List;
import java.util.Map;

public class VideoDownloadCompleteAdapter extends KsBaseAdapter {

	private List<Map<String, Object>> videoList;
	private Context context;
	private RelativeLayout.LayoutParams posterParams;
	/**
	 * Read by bindView on every bind; changed only through setDeleteMode.
	 */
	private boolean isDeleteMode = false;// 已完成下载的视频数据看是否处于删除状态

	public VideoDownloadCompleteAdapter(Context context, List<Map<String, Object>> list) {
		super(context);
		this.context = context;
		this.videoList = list;
		if (context != null && context instanceof Activity) {
			DisplayMetrics outMetrics = new DisplayMetrics();
			((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
			
			// A third of the screen width at 16:9: 720 pixels wide gives 240 x 135.
			int videoListItemWidth = outMetrics.widthPixels / 3;
			int videoListItemHeight = videoListItemWidth * 9 / 16;
			
			posterParams = new RelativeLayout.LayoutParams(videoListItemWidth, videoListItemHeight);
			posterParams.addRule(RelativeLayout.CENTER_VERTICAL);
			posterParams.addRule(RelativeLayout.RIGHT_OF, R.id.item_offline_view_delete_cb);
		}
	}

	@Override
	public int getCount() {
		int count = 0;
		// A null list counts as empty.
		if (videoList!=null) {
			count = videoList.size();
		}
		return count;
	}

	@Override
	public Map<String, Object> getItem(int position) {
		// Returns the caller's own map, so changes to it, such as the delete mark, show on the
		// next bind.
		return videoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_offline_view_list, null);
			holder = new ViewHolder();
			holder.item_video_post_iv = (ImageView) convertView.findViewById(R.id.item_offline_view_post_iv);
			holder.item_video_title_tv = (TextView) convertView.findViewById(R.id.item_offline_view_list_title_tv);
			holder.item_video_duration_tv = (TextView) convertView
					.findViewById(R.id.item_offline_view_list_video_duration_tv);
			holder.item_video_deleted_cb = (CheckBox) convertView.findViewById(R.id.item_offline_view_delete_cb);

			holder.item_video_download_progress_container_rl = (RelativeLayout) convertView
					.findViewById(R.id.item_offline_view_list_download_progress_container_rl);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		bindView(position, holder);

		return convertView;
	}

	private void bindView(int position, ViewHolder holder) {
		Map<String, Object> videoMap = videoList.get(position);
		if (videoMap != null) {
			if (isDeleteMode) {
				// The delete mark lives in the row's map under "ACTION_DETELE_VIDEO" and defaults
				// to false. Setting it on every bind clears a check left by a recycled row.
				boolean isDeleteModeTmp = TypeUtil.getBoolean(videoMap.get("ACTION_DETELE_VIDEO"), false);
				holder.item_video_deleted_cb.setChecked(isDeleteModeTmp);

				holder.item_video_deleted_cb.setVisibility(View.VISIBLE);
			} else {
				// Only hidden outside delete mode; the checked state is left as it was.
				holder.item_video_deleted_cb.setVisibility(View.GONE);
			}

			String vPosterThumbUri = TypeUtil.getString(videoMap.get("thumbnail_poster_uri"), "drawable://" + Integer.toString(R.drawable.bg_video_poster_loading));
			setImageView(holder.item_video_post_iv, vPosterThumbUri, R.drawable.bg_video_poster_loading);
			holder.item_video_post_iv.setLayoutParams(posterParams);
			
			String vVideoTitle = TypeUtil.getString(videoMap.get("title"),"");
			holder.item_video_title_tv.setText(vVideoTitle);

			int vVideoDuration = TypeUtil.getInteger(videoMap.get("duration"), 0);
			holder.item_video_duration_tv.setText(StringUtils.generateTime(vVideoDuration));

			// Finished rows have no download progress, so the shared layout's progress area is
			// always hidden.
			holder.item_video_download_progress_container_rl.setVisibility(View.GONE);
		}
	}

	public boolean isDeleteMode() {
		return isDeleteMode;
	}

	public void setDeleteMode(boolean isDeleteMode) {
		this.isDeleteMode = isDeleteMode;
	}
	public class ViewHolder {
		ImageView item_video_post_iv;
		TextView item_video_title_tv;
		TextView item_video_duration_tv;
		CheckBox item_video_deleted_cb;

		RelativeLayout item_video_download_progress_container_rl;
	}
}
