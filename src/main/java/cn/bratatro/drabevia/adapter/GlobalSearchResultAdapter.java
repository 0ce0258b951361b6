/*
 * Builds one flat search-result list from two sources, a video section and an expert (partner)
 * section, each led by a header row. Positions run as the video header, up to three video rows,
 * the partner header, then up to three partner rows. getItemViewType, getItem and getCount all
 * derive this layout from getVideoCount and getPartnerCount. getView inflates and binds a separate
 * layout per type and hides a header whose section is empty. Tapping a header's more link is
 * forwarded through LoadMoreListener with that header's type constant.
 */
package cn.bratatro.drabevia.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bratatro.common.util.StringUtils;
import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.drabevia.MyApplication;

import com.drabevia.android.app.R;

import java.util.List;
import java.util.Map;

/**
 * 搜索结果列表适配器，提供视频列表和专家列表
 */
public class GlobalSearchResultAdapter extends KsBaseAdapter {
	/**
	 * Row types returned by getItemViewType; they stay within 0 to 3 because getViewTypeCount
	 * reports four types and the list recycles rows per type.
	 */
	public static final int TYPE_VIDEO_HEADER = 0;
	public static final int TYPE_VIDEO_ITEM = 1;
	public static final int TYPE_PARTNER_HEADER = 2;
	public static final int TYPE_PARTNER_ITEM = 3;

	private Context context;
	private List<Map<String, Object>> videoList;
	private List<Map<String, Object>> partnerList;
	/**
	 * True when the list held more than three entries at construction; this caps the section at
	 * three rows and shows its more link. It is computed once, so it reflects the list size when
	 * the adapter was built.
	 */
	private boolean isMoreVideo;
	private boolean isMorePartner;
	/**
	 * Receives the header type when a more link is tapped; while it is null, taps do nothing.
	 */
	private LoadMoreListener listener;
	/**
	 * Poster size applied to each newly built video row; it is only set when the context is an
	 * Activity and otherwise stays null.
	 */
	private RelativeLayout.LayoutParams videoPosterParams;

	public GlobalSearchResultAdapter(Context context, List<Map<String, Object>> videoList, List<Map<String, Object>> partnerList) {
		super(context);
		this.context = context;
		this.videoList = videoList;
		this.partnerList = partnerList;
		// For example, five videos make isMoreVideo true and the section shows three rows; three
		// videos leave it false and all three show.
		isMoreVideo = videoList == null ? false : videoList.size() > 3;
		isMorePartner = partnerList == null ? false : partnerList.size() > 3;
		if (context != null && context instanceof Activity) {
			DisplayMetrics displayMetrics = new DisplayMetrics();
			((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			// The poster is a third of the screen width at a 16:9 ratio: on a 1080-pixel-wide
			// screen that is 360 by 202, because 360*9/16 = 202.5 truncates.
			int videoPosterWidth = displayMetrics.widthPixels / 3;
			videoPosterParams = new RelativeLayout.LayoutParams(videoPosterWidth, videoPosterWidth * 9 / 16);
			videoPosterParams.addRule(RelativeLayout.CENTER_VERTICAL);
		}
	}
	
	private int getVideoCount() {
		int videoCount = 0;
		if (videoList == null) {
			videoCount = 0;
		} else if (isMoreVideo) {
			videoCount = 3;
		} else {
			videoCount = videoList.size();
		}
		return videoCount;
	}
	
	private int getPartnerCount() {
		int partnerCount = 0;
		if (partnerList == null) {
			partnerCount = 0;
		} else if (isMorePartner) {
			partnerCount = 3;
		} else {
			partnerCount = partnerList.size();
		}
		return partnerCount;
	}
	
	@Override
	public int getViewTypeCount() {
		//0:TYPE_VIDEO_HEADER  1:TYPE_VIDEO_ITEM  2:TYPE_PARTNER_HEADER  3:TYPE_PARTNER_ITEM
		return 4;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Worked layout with three videos and two partners: 0 is the video header, 1 to 3 are
		// video rows, 4 is the partner header, and 5 and 6 are partner rows. With no videos, the
		// partner header moves to position 1.
		int itemViewType = 0;
		int videoCount = getVideoCount();
		int partnerCount = getPartnerCount();
		if (position == 0) {
			itemViewType = TYPE_VIDEO_HEADER;
		} else if (position >= 1 && position < (videoCount + 1)) {
			itemViewType = TYPE_VIDEO_ITEM;
		} else if ((videoCount + 1) == position) {
			itemViewType = TYPE_PARTNER_HEADER;
		} else if (position >= (videoCount + 2) && position < (videoCount + partnerCount + 2)) {
			itemViewType = TYPE_PARTNER_ITEM;
		}
		return itemViewType;
	}
	
	@Override
	public int getCount() {
		// Both headers are always counted, even for an empty section, so an empty search still
		// yields two rows, which getView then hides.
		int videoCount = getVideoCount();
		int partnerCount = getPartnerCount();
		//videoCount加上视频列表标题和专家列表标题
		return videoCount + partnerCount + 2;
	}

	@Override
	public Map<String, Object> getItem(int position) {
		Map<String, Object> item = null;
		int videoCount = getVideoCount();
		switch (getItemViewType(position)) {
			case TYPE_VIDEO_HEADER:
				break;
			case TYPE_VIDEO_ITEM:
				// Video rows start right after their header, so the list index is the position
				// minus one.
				item = videoList.get(position - 1);
				break;
			case TYPE_PARTNER_HEADER:
				break;
			case TYPE_PARTNER_ITEM:
				// The partner index skips the video header, the shown video rows and the partner
				// header: with three videos, position 5 maps to index 0.
				item = partnerList.get(position - videoCount - 2);
				break;
		}
		return item;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each type has its own view type, so a recycled convertView carries the holder class its
		// own type created, and the tag casts below match.
		switch (getItemViewType(position)) {
			case TYPE_VIDEO_HEADER:
				HeaderViewHolder headerHolder;
				if (convertView == null) {
					convertView = View.inflate(context, R.layout.item_head_search_list, null);
					headerHolder = new HeaderViewHolder();
					headerHolder.header_title_tv = (TextView) convertView.findViewById(R.id.item_head_search_title_tv);
					headerHolder.header_more_tv = (TextView) convertView.findViewById(R.id.item_head_search_more_tv);
					convertView.setTag(headerHolder);
				} else {
					headerHolder = (HeaderViewHolder) convertView.getTag();
				}
				bindHeaderView(TYPE_VIDEO_HEADER, position, headerHolder);
				//视频列表为空
				if (getVideoCount() <= 0) {
					// The header row stays in the list but is set to GONE when its section has no
					// rows. It is made visible again when a recycled header lands on a non-empty
					// section.
					if (convertView != null
							&& convertView.getVisibility() == View.VISIBLE) {
						convertView.setVisibility(View.GONE);
					}
				} else {
					if (convertView != null 
							&& View.GONE == convertView.getVisibility()) {
						convertView.setVisibility(View.VISIBLE);
					}
				}
				break;
			case TYPE_VIDEO_ITEM:
				VideoItemViewHolder videoHolder;
				if (convertView == null) {
					convertView = View.inflate(context, R.layout.item_basic_video, null);
					videoHolder = new VideoItemViewHolder();
					videoHolder.video_poster_iv = (ImageView) convertView.findViewById(R.id.basic_video_poster_iv);
					videoHolder.video_poster_duration_tv = (TextView) convertView.findViewById(R.id.basic_video_duration_tv);
					videoHolder.video_title_tv = (TextView) convertView.findViewById(R.id.basic_video_name_tv);
					videoHolder.video_partner_name_tv = (TextView) convertView.findViewById(R.id.basic_video_expert_name_tv);
					videoHolder.video_tag_tv = (TextView) convertView.findViewById(R.id.basic_video_tag_tv);
					videoHolder.video_has_watched_tv = (TextView) convertView.findViewById(R.id.basic_video_has_watched_tv);
					videoHolder.video_poster_container_rl = (RelativeLayout) convertView.findViewById(R.id.basic_video_poster_rl);
					// The shared poster size is applied once, when the row is built, and recycled
					// rows keep it.
					videoHolder.video_poster_container_rl.setLayoutParams(videoPosterParams);
					convertView.setTag(videoHolder);
				} else {
					videoHolder = (VideoItemViewHolder) convertView.getTag();
				}
				bindVideoView(position, videoHolder);
				break;
			case TYPE_PARTNER_HEADER:
				// headerHolder is the variable declared in the video-header case, since all cases
				// of a switch share one scope.
				if (convertView == null) {
					convertView = View.inflate(context, R.layout.item_head_search_list, null);
					headerHolder = new HeaderViewHolder();
					headerHolder.header_title_tv = (TextView) convertView.findViewById(R.id.item_head_search_title_tv);
					headerHolder.header_more_tv = (TextView) convertView.findViewById(R.id.item_head_search_more_tv);
					convertView.setTag(headerHolder);
				} else {
					headerHolder = (HeaderViewHolder) convertView.getTag();
				}
				bindHeaderView(TYPE_PARTNER_HEADER, position, headerHolder);
				//专家列表为空
				if (getPartnerCount() <= 0) {
					if (convertView != null 
							&& convertView.getVisibility() == View.VISIBLE) {
						convertView.setVisibility(View.GONE);
					}
				} else {
					if (convertView != null 
							&& View.GONE == convertView.getVisibility()) {
						convertView.setVisibility(View.VISIBLE);
					}
				}
				break;
			case TYPE_PARTNER_ITEM:
				PartnerItemViewHolder partnerHolder;
				if (convertView == null) {
					convertView = View.inflate(context, R.layout.item_search_expert_list, null);
					partnerHolder = new PartnerItemViewHolder();
					partnerHolder.partner_head_iv = (ImageView) convertView.findViewById(R.id.show_partner_head_iv);
					partnerHolder.partner_name_tv = (TextView) convertView.findViewById(R.id.show_partner_name_tv);
					partnerHolder.partner_position_tv = (TextView) convertView.findViewById(R.id.show_partner_position_tv);
					partnerHolder.partner_org_tv = (TextView) convertView.findViewById(R.id.show_partner_org_tv);
					partnerHolder.partner_intro_tv = (TextView) convertView.findViewById(R.id.show_partner_intro_tv);
					convertView.setTag(partnerHolder);
				} else {
					partnerHolder = (PartnerItemViewHolder) convertView.getTag();
				}
				bindPartnerView(position, partnerHolder);
				break;
		}
		return convertView;
	}
	
	private void bindHeaderView(int headerType, int position, HeaderViewHolder holder) {
		if (holder != null) {
			// A fresh click listener is set on each bind, so a recycled header row reports the
			// type of whichever header it currently shows.
			if (headerType == TYPE_VIDEO_HEADER) {
				 // 给更多设置监听
				holder.header_more_tv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						performLoadMore(TYPE_VIDEO_HEADER);
					}
				});
				// The more link shows only for a section that was capped at three rows.
				if (isMoreVideo) {
					holder.header_more_tv.setVisibility(View.VISIBLE);
				} else {
					holder.header_more_tv.setVisibility(View.GONE);
				}
				holder.header_title_tv.setText("视频");
			} else if (TYPE_PARTNER_HEADER == headerType) {
				holder.header_more_tv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						performLoadMore(TYPE_PARTNER_HEADER);
					}
				});
				if (isMorePartner) {
					holder.header_more_tv.setVisibility(View.VISIBLE);
				} else {
					holder.header_more_tv.setVisibility(View.GONE);
				}
				holder.header_title_tv.setText("专家");
			}
		}
	}
	
	private void bindVideoView(int position, VideoItemViewHolder holder) {
		Map<String, Object> videoMap = getItem(position);
		if (videoMap == null || holder == null) {
			return ;
		}
		String partnerName = "";
		// The expert name comes from a nested partner map and stays empty when that map is absent.
		Map<String, Object> partnerMap = TypeUtil.getMap(videoMap.get("partner"));
		if (partnerMap != null) {
			partnerName = TypeUtil.getString(partnerMap.get("name"), "");
		}
		//微视频缩略图，有缩略图的时使用缩略图
		String videoThumbnailPosterPhoto = TypeUtil.getString(videoMap.get("thumbnail_poster_uri"), "");
		//微视频海报
		String videoMiddlePosterUri = TypeUtil.getString(videoMap.get("middle_poster_uri"), "");
		//微视频id
		String videoID = TypeUtil.getString(videoMap.get("id"), "");
		//微视频标题
		String videoTitle = TypeUtil.getString(videoMap.get("title"), "");
		//微视频标签
		String videoTag = TypeUtil.getString(videoMap.get("tag"), "");
		//微视频时长
		int videoDuration = TypeUtil.getInteger(videoMap.get("duration"), 0);
		// When no thumbnail is given, the middle poster is used instead; the chosen URI goes to
		// the inherited setImageView along with a loading placeholder.
		if (TextUtils.isEmpty(videoThumbnailPosterPhoto)) {
			videoThumbnailPosterPhoto = videoMiddlePosterUri;
		}
		//微视频封面
		setImageView(holder.video_poster_iv, videoThumbnailPosterPhoto, R.drawable.bg_video_poster_loading);
		
		// A video counts as viewed when its id appears in the application's view record list.
		// Viewed rows get light gray title and expert text, and others get deep dark gray. Both
		// branches set colors, so a recycled row never keeps the previous video's colors.
		boolean isViewed = false;
		List<String> videoViewRecordList = MyApplication.getInstance(context).getVideoViewRecordList();
		if (videoViewRecordList != null && videoViewRecordList.contains(videoID)) {
			isViewed = true;
		}
		//如果该视频被查看过
		if (isViewed) {
			holder.video_title_tv.setTextColor(context.getResources().getColor(R.color.light_gray));
			holder.video_partner_name_tv.setTextColor(context.getResources().getColor(R.color.light_gray));
		} else {// 否则设置为未查看过
			holder.video_title_tv.setTextColor(context.getResources().getColor(R.color.deep_dark_gray));
			holder.video_partner_name_tv.setTextColor(context.getResources().getColor(R.color.deep_dark_gray));
		}
		
		//微视频标题
		setTextView(holder.video_title_tv, videoTitle);
		//专家名称
		setTextView(holder.video_partner_name_tv, partnerName);
		//标签
		setTextView(holder.video_tag_tv, videoTag);
		//微视频时长
		setTextView(holder.video_poster_duration_tv, StringUtils.generateTime(videoDuration));
		
		// These run after the text is set: any of these fields that came out empty is hidden, and
		// the others are shown again.
		setTextViewVisible(holder.video_title_tv, videoTitle);
		setTextViewVisible(holder.video_partner_name_tv, partnerName);
		setTextViewVisible(holder.video_tag_tv, videoTag);
	}
	
	private void bindPartnerView(int position, PartnerItemViewHolder holder) {
		Map<String, Object> partnerMap = getItem(position);
		if (partnerMap == null || holder == null) {
			return;
		}
		//合作人昵称
		String partnerName = TypeUtil.getString(partnerMap.get("name"), "");
		//合作人职位
		String partnerPosition = TypeUtil.getString(partnerMap.get("position"), "");
		//合作人机构
		String partnerOrg = TypeUtil.getString(partnerMap.get("org"), "");
		//合作人简介
		String partnerIntro = TypeUtil.getString(partnerMap.get("intro"), "");
		//合作人头像缩略uri
		String partnerHeadThumbnailPhoto = TypeUtil.getString(partnerMap.get("head_photo_thumbnail_uri"));
		//合作人头像uri
		String partnerHeadPhoto = TypeUtil.getString(partnerMap.get("head_photo_uri"));
		//有缩略图使用缩略图
		if (partnerHeadThumbnailPhoto == null) {
			// Only a null thumbnail falls back to the full head photo; the default head image is
			// passed to setImageView as the placeholder.
			partnerHeadThumbnailPhoto = partnerHeadPhoto;
		}
		//合作人头像
		setImageView(holder.partner_head_iv, partnerHeadThumbnailPhoto, R.drawable.default_user_head_phote);
		//合作人昵称
		setTextView(holder.partner_name_tv, partnerName);
		//合作人职位
		setTextView(holder.partner_position_tv, partnerPosition);
		//合作人机构
		setTextView(holder.partner_org_tv, partnerOrg);
		//合作人简介
		setTextView(holder.partner_intro_tv, partnerIntro);

		// Hides each partner field whose text is empty and shows the rest, so recycled rows match
		// the current expert.
		setTextViewVisible(holder.partner_name_tv, partnerName);
		setTextViewVisible(holder.partner_position_tv, partnerPosition);
		setTextViewVisible(holder.partner_org_tv, partnerOrg);
		setTextViewVisible(holder.partner_intro_tv, partnerIntro);
	}

	/**
	 * Null and empty text are treated alike: the view becomes GONE for either and VISIBLE
	 * otherwise, and a null view is skipped.
	 */
	private void setTextViewVisible(TextView tv, String msg) {
		if (tv != null) {
			if (msg == null || TextUtils.isEmpty(msg)) {
				tv.setVisibility(View.GONE);
			} else {
				tv.setVisibility(View.VISIBLE);
			}
		}
	}

	public void setOnLoadMoreListener(LoadMoreListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Passes TYPE_VIDEO_HEADER or TYPE_PARTNER_HEADER to the registered listener and does nothing
	 * when none is set.
	 */
	public void performLoadMore(int type) {
		if (listener != null) {
			listener.performLoadMore(type);
		}
	}

	/**
	 * Callback told which section's more link was tapped, as a TYPE_VIDEO_HEADER or
	 * TYPE_PARTNER_HEADER value.
	 */
	public interface LoadMoreListener {
		void performLoadMore(int type);
	}
	
	/**
	 * Shared by both header types: a title text plus the more link.
	 */
	private class HeaderViewHolder {
		TextView header_title_tv;
		TextView header_more_tv;
	}
	
	private class PartnerItemViewHolder {
		ImageView partner_head_iv;
		TextView partner_name_tv;
		TextView partner_position_tv;
		TextView partner_org_tv;
		TextView partner_intro_tv;
	}
	
	/**
	 * Views of one video row; the poster container receives videoPosterParams when the row is
	 * built.
	 */
	private class VideoItemViewHolder {
		ImageView video_poster_iv;
		TextView video_poster_duration_tv;
		TextView video_title_tv;
		TextView video_partner_name_tv;
		TextView video_tag_tv;
		TextView video_has_watched_tv;
		RelativeLayout video_poster_container_rl;
	}
}
