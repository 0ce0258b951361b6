/*
 * Feeds a list screen in which position 0 is a head row and every other position is a video row,
 * both built from maps in the supplied list. getView picks the row type, inflates a layout and
 * caches its views in a holder on first use, then hands the holder to bindHeadeView or
 * bindContentView. The head row fills an auto-scrolling pager with one tappable ImageView per
 * poster map, and a tap stores the head map in application state before opening the detail
 * activity. Video rows show thumbnail, title, partner name, tag and duration, greying the text
 * when the application's view record list holds the video id. Image box sizes are computed once in
 * the constructor from the screen width at a 16:9 ratio.
 */
package cn.bratatro.drabevia.view.video.microcinema;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bratatro.common.component.AutoScrollImagePager;
import cn.bratatro.common.util.StringUtils;
import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.common.util.Validator;
import cn.bratatro.drabevia.MyApplication;
import cn.bratatro.drabevia.adapter.KsBaseAdapter;

import com.drabevia.android.app.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MicrocinemaAdapter extends KsBaseAdapter {

	/**
	 * Two view types; getViewTypeCount returns the matching count so ListView keeps separate
	 * recycle pools and never passes a head view into a content row.
	 */
	private static final int TYPE_HEAD = 0;
	private static final int TYPE_CONTENT = 1;
	private static final int VIEW_TYPE_COUNT = 2;

	private Context context;

	private List<Map<String, Object>> microcinemaList;

	private LayoutInflater inflater;

	/**
	 * Shown when a poster load fails or is cancelled, and used for the placeholder posters when
	 * the head map has no poster list.
	 */
	private int defaultImage = R.drawable.bg_video_poster_loading;

	/**
	 * Guards the one-time pager setup in bindHeadeView; getView resets it to false whenever a new
	 * head row is inflated, and the first bind sets it true.
	 */
	private boolean isPosterLooperExit = false;

	/**
	 * Built in the constructor and left null when the context is not an Activity, since screen
	 * metrics are read only from an Activity window.
	 */
	private LinearLayout.LayoutParams headIvParams;
	private RelativeLayout.LayoutParams contentIvParams;

	protected MicrocinemaAdapter(Context context, List<Map<String, Object>> microcinemaList) {
		super(context);
		this.context = context;
		this.microcinemaList = microcinemaList;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (context != null && context instanceof Activity) {
			DisplayMetrics displayMetrics = new DisplayMetrics();
			((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

			int headListItemwidth = displayMetrics.widthPixels; // 获取屏幕宽度px
			// Height is width times 9/16 with integer division, e.g. a 1080 px screen gives
			// 1080*9/16 = 607 px.
			headIvParams = new LinearLayout.LayoutParams(headListItemwidth, (headListItemwidth * 9 / 16)); // 设置ListItem图片显示尺寸
			
			// A third of the width at 16:9, e.g. 1080/3 = 360 px wide and 360*9/16 = 202 px high.
			int contentListItemwidth = displayMetrics.widthPixels / 3; // 屏幕宽度的三分之一px
			contentIvParams = new RelativeLayout.LayoutParams(contentListItemwidth, (contentListItemwidth * 9 / 16)); // 设置ListItem图片显示尺寸
			// Centres the poster box vertically inside its RelativeLayout parent.
			contentIvParams.addRule(RelativeLayout.CENTER_VERTICAL);
		}
	}

	@Override
	public int getCount() {
		// A null list yields zero rows rather than an exception.
		int count = 0;
		if (microcinemaList != null) {
			count = microcinemaList.size();
		}
		return count;
	}

	@Override
	public Map<String, Object> getItem(int position) {
		Map<String, Object> itemMap = null;
		// Returns null for positions at or past the end; both bind methods skip binding when they
		// get null.
		if (microcinemaList != null && position < microcinemaList.size()) {
			itemMap = microcinemaList.get(position);
		}

		return itemMap;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Only position 0 is the head; the else-if assigns the same value as the default, so any
		// other position is a content row.
		int viewType = TYPE_CONTENT;
		if (position == 0) {
			viewType = TYPE_HEAD;
		} else if (position > 0 && position < getCount()) {
			viewType = TYPE_CONTENT;
		}

		return viewType;
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int itemType = getItemViewType(position);
		ItemHeadHolder headHolder = null;
		ItemContentHolder contentHolder = null;

		switch (itemType) {
		case TYPE_HEAD://顶部标题条目
			if (convertView == null) {
				headHolder = new ItemHeadHolder();
				// A freshly inflated pager is empty, so the flag is cleared to let bindHeadeView
				// build and start it.
				this.isPosterLooperExit = false;
				// Inflated with no parent, so the root's XML layout params are not applied; the
				// explicit params set below size the image area instead.
				convertView = inflater.inflate(R.layout.item_head_microcinema, null);

				headHolder.home_video_poster_looper_asip = (AutoScrollImagePager) convertView
						.findViewById(R.id.item_head_microcinema_imagelooper_asip);
				headHolder.home_video_poster_title_tv = (TextView) convertView
						.findViewById(R.id.item_head_microcinema_title_tv);

				headHolder.home_video_poster_looper_asip.setLayoutParams(headIvParams);

				// The holder rides on the view's tag so a recycled convertView skips the
				// findViewById lookups.
				convertView.setTag(headHolder);
			} else {
				headHolder = (ItemHeadHolder) convertView.getTag();
			}
			// Runs for both new and recycled rows, so the title is refreshed each time the head
			// scrolls back in.
			this.bindHeadeView(position, headHolder);
			
			break;
		case TYPE_CONTENT://内容条目
			if (convertView == null) {
				contentHolder = new ItemContentHolder();
				convertView = inflater.inflate(R.layout.item_basic_video, null);

				contentHolder.home_video_header_divider = convertView.findViewById(R.id.basic_video_header);
				contentHolder.home_video_footer_divider = convertView.findViewById(R.id.basic_video_footer);
				contentHolder.home_video_poster_iv = (ImageView) convertView
						.findViewById(R.id.basic_video_poster_iv);
				contentHolder.home_video_name_tv = (TextView) convertView
						.findViewById(R.id.basic_video_name_tv);
				contentHolder.home_expert_name_tv = (TextView) convertView
						.findViewById(R.id.basic_video_expert_name_tv);
				contentHolder.home_video_tag_tv = (TextView) convertView
						.findViewById(R.id.basic_video_tag_tv);
				contentHolder.home_video_duration_tv = (TextView) convertView
						.findViewById(R.id.basic_video_duration_tv);
				contentHolder.home_video_has_watched_tv = (TextView) convertView
						.findViewById(R.id.basic_video_has_watched_tv);

				contentHolder.partner_video_poster_rl = (RelativeLayout) convertView
						.findViewById(R.id.basic_video_poster_rl);

				// Gives the poster box a third of the screen width at 16:9, computed once in the
				// constructor.
				contentHolder.partner_video_poster_rl.setLayoutParams(contentIvParams);

				convertView.setTag(contentHolder);
			} else {
				contentHolder = (ItemContentHolder) convertView.getTag();
			}

			this.bindContentView(position, contentHolder);
			
			break;
		default:
			break;
		}

		return convertView;
	}

	
	
	class ItemHeadHolder {
		AutoScrollImagePager home_video_poster_looper_asip;
		TextView home_video_poster_title_tv;

		public ItemHeadHolder() {}
	}

	/**
	 * Reads id and title from the head map; the id stays an Object and is converted with toString
	 * only when the detail activity is launched.
	 */
	private void bindHeadeView(int position, final ItemHeadHolder holder){
		final Map<String, Object> headItem = this.getItem(position);
		if(headItem != null && holder != null){
			final Object activityID = headItem.get("id");
			final String activityTitle = TypeUtil.getString(headItem.get("title"), "");
			
			holder.home_video_poster_title_tv.setText(activityTitle);
			
			// The pager is filled and started only on the first bind of each newly inflated
			// head row. Later binds only refresh the title, so new poster data in a
			// changed head map is not shown.
			if(!this.isPosterLooperExit){
				this.isPosterLooperExit = true;
				
				// One ImageView per poster map, each later handed to the pager as a page.
				List<View> posterList = new ArrayList<View>();
				List<Map<String, Object>> posterListTmp = TypeUtil.getList(
						headItem.get("activity_posters"), null);
				if (posterListTmp != null) {
					for (Map<String, Object> map : posterListTmp) {
						final String posterUri = TypeUtil.getString(map.get("poster_name_uri"), null);
	
						final ImageView poster_iv = new ImageView(context);
						poster_iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
						// The URI is stored on the view so the click handler reads it back from
						// the clicked view rather than from the loop variable.
						poster_iv.setTag(posterUri);
	
						poster_iv.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Taps do nothing when the activity id fails Validator.isIdValid.
								if (headItem == null || !Validator.isIdValid(activityID)) {
									return;
								}
								
								String posterUri = TypeUtil.getString(v.getTag(), null);
	
								// The whole head map goes into application-wide state before the
								// activity starts, alongside the id and poster URI passed as
								// extras.
								MyApplication.getInstance(context).setVideoDetailMap(headItem);
	
								Intent intent = new Intent(context, MicrocinemaDetailActivity.class);
								intent.putExtra("activity_id", activityID.toString());
								intent.putExtra("poster_name_uri", posterUri);
								context.startActivity(intent);
							}
						});
	
						// Loading is asynchronous and not bound to the view; the callbacks set the
						// bitmap on success and the default image on failure or cancellation.
						ImageLoader.getInstance().loadImage(posterUri,
								new ImageLoadingListener() {
	
									@Override
									public void onLoadingStarted(String imageUri, View view) {
	
									}
	
									@Override
									public void onLoadingFailed(String imageUri, View view,
											FailReason failReason) {
										poster_iv.setImageResource(defaultImage);
									}
	
									@Override
									public void onLoadingComplete(String imageUri, View view,
											Bitmap loadedImage) {
										poster_iv.setImageBitmap(loadedImage);
									}
	
									@Override
									public void onLoadingCancelled(String imageUri, View view) {
										poster_iv.setImageResource(defaultImage);
									}
								});
	
						posterList.add(poster_iv);
					}
				} else {
					// With no poster list the pager still gets three pages, each showing the
					// default image and with no click handler.
					for (int i = 0, defaultCount = 3; i < defaultCount; i++) {
						ImageView poster_iv = new ImageView(context);
						poster_iv.setImageResource(defaultImage);
						posterList.add(poster_iv);
					}
				}
				
				holder.home_video_poster_looper_asip.setAutoPlayEnable(true);//允许自动轮播
				holder.home_video_poster_looper_asip.setCycle(true);//允许循环播放
				holder.home_video_poster_looper_asip.setAutoScrollSpeed(1500);//单次滚动所用的时间
				holder.home_video_poster_looper_asip.setImageSource(posterList);//设置数据源
				holder.home_video_poster_looper_asip.start();//开始轮播
			}
		}
	}
	
	class ItemContentHolder {
		View home_video_header_divider;
		View home_video_footer_divider;
		ImageView home_video_poster_iv;
		TextView home_video_name_tv;
		TextView home_expert_name_tv;
		TextView home_video_tag_tv;

		TextView home_video_has_watched_tv;// 已观看图标
		TextView home_video_duration_tv;// 播放时长图标

		RelativeLayout partner_video_poster_rl;

		public ItemContentHolder() {}
	}

	/**
	 * Row data lives under the item's "video" key; the partner name comes from a further nested
	 * "partner" map.
	 */
	private void bindContentView(int position, ItemContentHolder holder){
		Map<String, Object> itemData = this.getItem(position);
		
		if (itemData != null) {
			Map<String, Object> contentMap = TypeUtil.getMap(itemData.get("video"), null);
			if(contentMap != null && holder != null){
				Map<String, Object> partnerMap = TypeUtil.getMap(
						contentMap.get("partner"));
				// Stays null when there is no partner map, which makes setTextViewVisible hide the
				// partner name view.
				String partnerName = null;
				if(partnerMap != null){
					partnerName = TypeUtil.getString(partnerMap.get("name"), "");
				}
	
				String videoID = TypeUtil.getString(contentMap.get("id"), "");
				String videoTitle = TypeUtil.getString(contentMap.get("title"), "");
				String videoTag = TypeUtil.getString(contentMap.get("tag"), "");
				int videoDuration = TypeUtil.getInteger(contentMap.get("duration"), 0);
	
				String videoThumbnailPosterPhoto = TypeUtil.getString(
						contentMap.get("thumbnail_poster_uri"), "");
				String videoMiddlePosterUri = TypeUtil.getString(
						contentMap.get("middle_poster_uri"), "");
	
				// An empty thumbnail URI falls back to the middle poster URI, e.g. a map with only
				// middle_poster_uri still shows an image.
				if (TextUtils.isEmpty(videoThumbnailPosterPhoto)) {
					videoThumbnailPosterPhoto = videoMiddlePosterUri;
				}
				// Delegates to the base adapter's setImageView with defaultImage as the fallback
				// drawable.
				setImageView(holder.home_video_poster_iv, videoThumbnailPosterPhoto,defaultImage);
	
				boolean isViewed = false;
				// A video counts as watched when its id string is present in the application's
				// view record list; a null list means unwatched.
				List<String> videoViewRecordList = MyApplication.getInstance(context)
						.getVideoViewRecordList();
				if (videoViewRecordList != null && videoViewRecordList.contains(videoID)) {
					isViewed = true;
				}
	
				// Colours are set on every bind so a recycled row does not keep the grey of a
				// previously watched video.
				if (isViewed) {
					holder.home_video_name_tv.setTextColor(context.getResources().getColor(
							R.color.light_gray));
					holder.home_expert_name_tv.setTextColor(context.getResources().getColor(
							R.color.light_gray));
				} else {
					holder.home_video_name_tv.setTextColor(context.getResources().getColor(
							R.color.deep_dark_gray));
					holder.home_expert_name_tv.setTextColor(context.getResources().getColor(
							R.color.deep_dark_gray));
				}
	
				setTextView(holder.home_video_name_tv, videoTitle);
				setTextView(holder.home_expert_name_tv, partnerName);
				setTextView(holder.home_video_tag_tv, videoTag);
				// Duration defaults to 0 when missing or not convertible and is formatted by
				// StringUtils.generateTime.
				setTextView(holder.home_video_duration_tv, StringUtils.generateTime(videoDuration));
				// Visibility is decided after the text is set: a null or empty value removes the
				// view from the layout.
				setTextViewVisible(holder.home_video_name_tv, videoTitle);
				setTextViewVisible(holder.home_expert_name_tv, partnerName);
				setTextViewVisible(holder.home_video_tag_tv, videoTag);
	
				// Every content row shows the header divider and hides the footer divider,
				// regardless of position.
				holder.home_video_header_divider.setVisibility(View.VISIBLE);
				holder.home_video_footer_divider.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * A null TextView is ignored; otherwise null or empty text sets GONE, so the view takes no
	 * space, and any other text sets VISIBLE.
	 */
	private void setTextViewVisible(TextView tv, String msg) {
		if (tv == null) {
			return;
		}
		if (msg != null && !TextUtils.isEmpty(msg)) {
			tv.setVisibility(View.VISIBLE);
		} else {
			tv.setVisibility(View.GONE);
		}
	}
}
