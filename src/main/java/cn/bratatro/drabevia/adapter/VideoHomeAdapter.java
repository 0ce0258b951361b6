/*
 * Feeds a video list from string-keyed maps, drawing position 0 as a full-width head card and
 * every later position as a compact row. The constructor sizes both poster containers once from
 * the screen width. getView then inflates a row or reuses one by view type, caches its child views
 * in a holder kept as the view tag, and passes the item map to the bind method for that type. Both
 * bind methods read the same keys and pick a poster URI with a fallback. They grey out the title
 * when the item's id appears in the application's watched list.
 */
package cn.bratatro.drabevia.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import cn.bratatro.common.util.StringUtils;
import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.drabevia.MyApplication;

import com.drabevia.android.app.R;

import java.util.List;
import java.util.Map;

public class VideoHomeAdapter extends KsBaseAdapter {

	/**
	 * View type values must stay within 0 to getViewTypeCount() - 1, because the list uses them to
	 * index its recycle bins.
	 */
	private static final int TYPE_HEAD = 0;
	private static final int TYPE_CONTENT = 1;
	private static final int VIEW_TYPE_COUNT = 2;

	/**
	 * Built once in the constructor and shared by every row of the matching type; both stay null
	 * when the context is not an Activity.
	 */
	private LayoutParams headIvParams;
	private LayoutParams contentIvParams;
	private int defaultImage = R.drawable.bg_video_poster_loading;

	private Context context;
	private List<Map<String, Object>> partnerList;

	public VideoHomeAdapter(Context context, List<Map<String, Object>> partnerList) {
		super(context);
		this.context = context;
		this.partnerList = partnerList;

		// The screen metrics are read through the Activity's window manager, so a plain Context
		// skips the sizing.
		if (context != null && context instanceof Activity) {
			DisplayMetrics displayMetrics = new DisplayMetrics();
			((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

			int headListItemwidth = displayMetrics.widthPixels;
			// A 16:9 box at full screen width: a width of 1080 gives 1080 x 607, since 1080 * 9 /
			// 16 = 607.5 truncates to 607.
			headIvParams = new LayoutParams(headListItemwidth, headListItemwidth * 9 / 16);

			int contentListItemwidth = displayMetrics.widthPixels / 3;
			// A third of the screen width at 16:9: 1080 gives 360 x 202 (3240 / 16 = 202.5,
			// truncated), centred vertically in its row.
			contentIvParams = new LayoutParams(contentListItemwidth, contentListItemwidth * 9 / 16);
			contentIvParams.addRule(RelativeLayout.CENTER_VERTICAL);
		}
	}

	@Override
	public int getCount() {
		int count = 0;
		// A null list reports zero rows rather than throwing.
		if (partnerList != null) {
			count = partnerList.size();
		}
		return count;
	}

	@Override
	public Map<String, Object> getItem(int position) {
		Map<String, Object> itemMap = null;
		if (partnerList != null) {
			// Positions at or past the end yield null, which getView checks before binding.
			if (position < partnerList.size()) {
				itemMap = partnerList.get(position);
			}
		}
		return itemMap;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		int viewType = TYPE_CONTENT;
		// Only position 0 is a head. Every other position falls through to the content default,
		// including negative or out-of-range ones.
		if (position == 0) {
			viewType = TYPE_HEAD;
		} else if (position > 0) {
			if (position < getCount()) {
				viewType = TYPE_CONTENT;
			}
		}
		return viewType;
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int viewType = getItemViewType(position);

		ItemHeadHolder headholder = null;
		ItemContentHolder contentholder = null;

		// A fresh row is inflated with a null parent, so the poster container's size is applied
		// explicitly from the precomputed params.
		if (convertView == null) {
			switch (viewType) {
			case TYPE_HEAD:
				headholder = new ItemHeadHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.item_head_video_list, null);

				headholder.home_video_poster_iv = (ImageView) convertView.findViewById(R.id.home_video_poster_iv);
				headholder.home_video_name_tv = (TextView) convertView.findViewById(R.id.home_video_name_tv);
				headholder.home_partner_name_tv = (TextView) convertView.findViewById(R.id.home_partner_name_tv);
				headholder.home_video_tag_tv = (TextView) convertView.findViewById(R.id.home_video_tag_tv);
				headholder.video_duration_tv = (TextView) convertView.findViewById(R.id.video_duration_tv);
				headholder.home_video_poster_rl = (RelativeLayout) convertView.findViewById(R.id.home_video_poster_rl);
				headholder.home_video_has_watched_tv = (TextView) convertView
						.findViewById(R.id.basic_video_has_watched_tv);

				headholder.home_video_poster_rl.setLayoutParams(headIvParams);

				convertView.setTag(headholder);
				break;
			case TYPE_CONTENT:
				contentholder = new ItemContentHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.item_basic_video, null);

				contentholder.home_video_header_divider = convertView.findViewById(R.id.basic_video_header);
				contentholder.home_video_footer_divider = convertView.findViewById(R.id.basic_video_footer);
				contentholder.home_video_poster_iv = (ImageView) convertView.findViewById(R.id.basic_video_poster_iv);
				contentholder.home_video_name_tv = (TextView) convertView.findViewById(R.id.basic_video_name_tv);
				contentholder.home_expert_name_tv = (TextView) convertView.findViewById(R.id.basic_video_expert_name_tv);
				contentholder.home_video_tag_tv = (TextView) convertView.findViewById(R.id.basic_video_tag_tv);
				contentholder.home_video_duration_tv = (TextView) convertView
						.findViewById(R.id.basic_video_duration_tv);
				contentholder.home_video_has_watched_tv = (TextView) convertView
						.findViewById(R.id.basic_video_has_watched_tv);
				contentholder.partner_video_poster_rl = (RelativeLayout) convertView
						.findViewById(R.id.basic_video_poster_rl);

				contentholder.partner_video_poster_rl.setLayoutParams(contentIvParams);

				convertView.setTag(contentholder);
				break;
			}
		} else {
			// Because two view types are reported, a recycled view always comes from the same
			// type's bin, so the tag cast matches the holder class.
			switch (viewType) {
			case TYPE_HEAD:
				headholder = (ItemHeadHolder) convertView.getTag();
				break;
			case TYPE_CONTENT:
				contentholder = (ItemContentHolder) convertView.getTag();
				break;
			}
		}

		// A null item leaves the row unbound, so a reused view keeps its previous contents.
		Map<String, Object> itemData = getItem(position);
		switch (viewType) {
		case TYPE_HEAD:
			if (itemData != null && headholder != null) {
				bindHeadItemView(itemData, headholder);
			}
			break;
		case TYPE_CONTENT:
			if (itemData != null && contentholder != null) {
				bindContentItemView(itemData, contentholder);
			}
			break;
		}

		return convertView;
	}

	private void bindHeadItemView(Map<String, Object> itemData, ItemHeadHolder headHolder) {
		String videoID = TypeUtil.getString(itemData.get("id"), "");
		String title = TypeUtil.getString(itemData.get("title"), "");
		String videoTag = TypeUtil.getString(itemData.get("tag"), "");
		int videoDuration = TypeUtil.getInteger(itemData.get("duration"), 0);

		String videoThumbnailPosterUri = TypeUtil.getString(itemData.get("thumbnail_poster_uri"), "");
		String videoMiddlePosterUri = TypeUtil.getString(itemData.get("middle_poster_uri"), "");
		// The head card prefers the larger middle poster and falls back to the thumbnail.
		if (TextUtils.isEmpty(videoMiddlePosterUri)) {
			videoMiddlePosterUri = videoThumbnailPosterUri;
		}

		// Stays null when the item has no partner map.
		String partnerName = null;
		Map<String, Object> partnerMap = TypeUtil.getMap(itemData.get("partner"));
		if (partnerMap != null) {
			partnerName = TypeUtil.getString(partnerMap.get("name"), "");
		}

		setImageView(headHolder.home_video_poster_iv, videoMiddlePosterUri, defaultImage);

		// The item id, or "" when it is missing, is looked up in the application's watched-video
		// list.
		List<String> videoViewRecordList = MyApplication.getInstance(context).getVideoViewRecordList();
		boolean isViewed = false;
		if (videoViewRecordList != null) {
			if (videoViewRecordList.contains(videoID)) {
				isViewed = true;
			}
		}

		// Both branches set a colour explicitly because a recycled row would otherwise keep the
		// colour from its last item.
		if (isViewed) {
			headHolder.home_video_name_tv.setTextColor(context.getResources().getColor(R.color.light_gray));
			headHolder.home_partner_name_tv.setTextColor(context.getResources().getColor(R.color.light_gray));
		} else {
			headHolder.home_video_name_tv.setTextColor(context.getResources().getColor(R.color.deep_dark_gray));
			headHolder.home_partner_name_tv.setTextColor(context.getResources().getColor(R.color.deep_dark_gray));
		}

		setTextView(headHolder.home_video_name_tv, title);
		setTextView(headHolder.home_partner_name_tv, partnerName);
		setTextView(headHolder.home_video_tag_tv, videoTag);
		setTextView(headHolder.video_duration_tv, StringUtils.generateTime(videoDuration));

		// The tag label collapses when the item has no tag.
		if (TextUtils.isEmpty(videoTag)) {
			headHolder.home_video_tag_tv.setVisibility(View.GONE);
		} else {
			headHolder.home_video_tag_tv.setVisibility(View.VISIBLE);
		}
	}

	private void bindContentItemView(Map<String, Object> itemData, ItemContentHolder contentholder) {
		if (itemData != null) {
			String partnerName = null;
			Map<String, Object> partnerMap = TypeUtil.getMap(itemData.get("partner"));
			if (partnerMap != null) {
				partnerName = TypeUtil.getString(partnerMap.get("name"), "");
			}

			String videoID = TypeUtil.getString(itemData.get("id"), "");
			String videoTitle = TypeUtil.getString(itemData.get("title"), "");
			String videoTag = TypeUtil.getString(itemData.get("tag"), "");
			int videoDuration = TypeUtil.getInteger(itemData.get("duration"), 0);

			String videoThumbnailPosterPhoto = TypeUtil.getString(itemData.get("thumbnail_poster_uri"), "");
			String videoMiddlePosterUri = TypeUtil.getString(itemData.get("middle_poster_uri"), "");
			// The compact row does the reverse of the head card: it prefers the thumbnail and
			// falls back to the middle poster.
			if (TextUtils.isEmpty(videoThumbnailPosterPhoto)) {
				videoThumbnailPosterPhoto = videoMiddlePosterUri;
			}

			setImageView(contentholder.home_video_poster_iv, videoThumbnailPosterPhoto, defaultImage);

			List<String> videoViewRecordList = MyApplication.getInstance(context).getVideoViewRecordList();
			boolean isViewed = false;
			if (videoViewRecordList != null) {
				if (videoViewRecordList.contains(videoID)) {
					isViewed = true;
				}
			}

			if (isViewed) {
				contentholder.home_video_name_tv.setTextColor(context.getResources().getColor(R.color.light_gray));
				contentholder.home_expert_name_tv.setTextColor(context.getResources().getColor(R.color.light_gray));
			} else {
				contentholder.home_video_name_tv.setTextColor(context.getResources().getColor(R.color.deep_dark_gray));
				contentholder.home_expert_name_tv
						.setTextColor(context.getResources().getColor(R.color.deep_dark_gray));
			}

			setTextView(contentholder.home_video_name_tv, videoTitle);
			setTextView(contentholder.home_expert_name_tv, partnerName);
			setTextView(contentholder.home_video_tag_tv, videoTag);
			setTextView(contentholder.home_video_duration_tv, StringUtils.generateTime(videoDuration));

			// Title, partner name and tag collapse when null or empty, while the duration label is
			// always shown.
			setTextViewVisible(contentholder.home_video_name_tv, videoTitle);
			setTextViewVisible(contentholder.home_expert_name_tv, partnerName);
			setTextViewVisible(contentholder.home_video_tag_tv, videoTag);

			// Divider visibility is reset on every bind, so recycled rows always show the header
			// divider and hide the footer.
			contentholder.home_video_header_divider.setVisibility(View.VISIBLE);
			contentholder.home_video_footer_divider.setVisibility(View.GONE);
		}
	}

	private void setTextViewVisible(TextView tv, String msg) {
		if (tv != null) {
			if (msg == null || TextUtils.isEmpty(msg)) {
				tv.setVisibility(View.GONE);
			} else {
				tv.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Caches the head layout's child views so that rebinding skips findViewById.
	 */
	class ItemHeadHolder {
		ImageView home_video_poster_iv;
		TextView home_video_name_tv;
		TextView home_partner_name_tv;
		TextView home_video_has_watched_tv;
		TextView home_video_tag_tv;
		TextView video_duration_tv;
		RelativeLayout home_video_poster_rl;
	}

	/**
	 * Caches the compact row's child views, including both dividers and the poster container
	 * resized in getView.
	 */
	class ItemContentHolder {
		View home_video_header_divider;
		View home_video_footer_divider;

		ImageView home_video_poster_iv;
		TextView home_video_name_tv;
		TextView home_expert_name_tv;
		TextView home_video_has_watched_tv;
		TextView home_video_tag_tv;
		TextView home_video_duration_tv;
		RelativeLayout partner_video_poster_rl;
	}
}
