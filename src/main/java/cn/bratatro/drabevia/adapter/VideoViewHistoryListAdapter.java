/*
 * Sorts viewing-history records (maps) into today, yesterday and earlier buckets and shows them as
 * one flat list in which each non-empty bucket follows its own title row. Each bucket is chosen
 * from the day distance between now and the record's parsed "create_record_time". initGroup fills
 * the three buckets and their flags, and getCount, getItem and getItemViewType work out the flat
 * layout from that shared state alone. getView inflates or reuses a title row or a content row and
 * binds it. New data goes through update, which clears the buckets before regrouping, since
 * initGroup only appends.
 */
package cn.bratatro.drabevia.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bratatro.common.component.DefaultImageLoadingListener;
import cn.bratatro.common.component.IImageOnLoadingCompleteListener;
import cn.bratatro.common.util.CalendarUtil;
import cn.bratatro.common.util.DensityUtil;
import cn.bratatro.common.util.StringUtils;
import cn.bratatro.common.util.TypeUtil;

import com.drabevia.android.app.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 视频观看历史列表适配器，按今天、昨天、更早分组显示
 */
public class VideoViewHistoryListAdapter extends KsBaseAdapter {

	/**
	 * 数据相关
	 */
	private List<Map<String, Object>> videoViewHistoryList;

	/**
	 * Holds the same map objects as the source list whose day distance is 0, in source order;
	 * initGroup fills it and update empties it.
	 */
	private List<Map<String, Object>> todayViewList;

	private List<Map<String, Object>> yesterDayViewdayList;

	private List<Map<String, Object>> ealierViewdayList;

	/**
	 * Each flag is true only when its bucket is non-empty after grouping; getCount and getItem use
	 * the flags to decide which title rows exist.
	 */
	private boolean isTodayHasViewed = false;

	private boolean isYesterdayHasViewed = false;

	private boolean isEalierHasViewed = false;

	/**
	 * Parses fourteen-digit timestamps running from year down to second, with no separators; the
	 * one instance is reused for every record in initGroup.
	 */
	private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
			"yyyyMMddHHmmss");

	/**
	 * 视频标题类型
	 */
	private static final int TYPE_TITLE = 0;

	/**
	 * 视频内容类型
	 */
	private static final int TYPE_CONTENT = 1;

	/**
	 * 视图类型数量
	 */
	private static final int VIEW_TYPE_COUNT = 2;

	/**
	 * 提前存储---标题类型
	 */
	private static final int TITLE_TODAY = 11;

	/**
	 * 提前存储---标题类型
	 */
	private static final int TITLE_YESTERDAY = 12;

	/**
	 * 提前存储---标题类型
	 */
	private static final int TITLE_EARLY = 13;

	/**
	 * 图片资源相关
	 */
	private DisplayImageOptions imageDisplayImageOptions;

	/**
	 * 视频封面相关---列表
	 */
	private RelativeLayout.LayoutParams posterParams;

	/**
	 * 指定上下文与数据的构造方法
	 * 
	 * @param context
	 */
	public VideoViewHistoryListAdapter(Context context,
			List<Map<String, Object>> videoViewHistoryList) {
		super(context);
		this.videoViewHistoryList = videoViewHistoryList;

		// The buckets are created once and reused for the adapter's lifetime, so update must clear
		// them rather than replace them.
		this.todayViewList = new ArrayList<Map<String, Object>>();
		this.yesterDayViewdayList = new ArrayList<Map<String, Object>>();
		this.ealierViewdayList = new ArrayList<Map<String, Object>>();
		// 封面相关---列表
		imageDisplayImageOptions = new DisplayImageOptions.Builder().cacheOnDisc().cacheInMemory()
				.showImageForEmptyUri(R.drawable.bg_video_poster_loading)
				.imageScaleType(ImageScaleType.EXACTLY).build();

		// Poster sizing needs the screen metrics of an Activity; for any other context
		// posterParams stays null.
		if (context != null && (context instanceof Activity)) {
			DisplayMetrics displayMetrics = new DisplayMetrics();
			((Activity) context).getWindowManager().getDefaultDisplay()
					.getMetrics(displayMetrics);
			// The poster is a third of the screen wide at 16:9, so a 1080 px screen gives 360 x
			// 202 px, because 3240 / 16 is truncated by integer division.
			int videoListItemwidth = displayMetrics.widthPixels / 3;
			posterParams = new RelativeLayout.LayoutParams(videoListItemwidth,
					videoListItemwidth * 9 / 16);
			// Adds 12 dp on the left and right and centers the poster vertically inside its row.
			int margin = DensityUtil.dip2px(context, 12);
			posterParams.setMargins(margin, 0, margin, 0);
			posterParams.addRule(RelativeLayout.CENTER_VERTICAL);
		}
		// Grouping runs here so getCount is correct before the list first asks for rows.
		initGroup();
	}

	/**
	 * 对播放历史分类
	 */
	private void initGroup() {
		// Only the flags are reset here; the buckets are not cleared, so calling this twice
		// without clearing would duplicate records.
		isTodayHasViewed = false;
		isYesterdayHasViewed = false;
		isEalierHasViewed = false;
		// Null entries and records without a timestamp are skipped, so they appear in no bucket.
		for (int i = 0; i < videoViewHistoryList.size(); i++) {
			Map<String, Object> itemMap = videoViewHistoryList.get(i);
			if (itemMap != null) {
				String viewed_at = TypeUtil.getString(itemMap
						.get("create_record_time"));
				if (viewed_at != null) {
					try {
						// A timestamp that fails to parse is logged and its record is dropped from
						// every bucket.
						Date viewedDate = simpleDateFormat.parse(viewed_at);
						int distance = CalendarUtil.getDistanceInDays(
								new Date(), viewedDate);
						// A distance of 0 means today and 1 means yesterday; every other value the
						// helper returns lands in earlier.
						switch (distance) {
						case 0:
							todayViewList.add(itemMap);
							break;
						case 1:
							yesterDayViewdayList.add(itemMap);
							break;
						default:
							ealierViewdayList.add(itemMap);
							break;
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			}
		}

		if (todayViewList != null && todayViewList.size() > 0) {
			isTodayHasViewed = true;
		}
		if (yesterDayViewdayList != null && yesterDayViewdayList.size() > 0) {
			isYesterdayHasViewed = true;
		}
		if (ealierViewdayList != null && ealierViewdayList.size() > 0) {
			isEalierHasViewed = true;
		}
	}

	/**
	 * 返回数据总数
	 */
	@Override
	public int getCount() {
		// The count is every bucket's size plus one title row per non-empty bucket; 2 today, 0
		// yesterday and 3 earlier give 2 + 0 + 3 + 2 = 7. A null source list yields 0.
		int count = 0;
		if (videoViewHistoryList != null) {
			int dayTitleCount = 0;
			if (isTodayHasViewed) {
				dayTitleCount++;
			}
			if (isYesterdayHasViewed) {
				dayTitleCount++;
			}
			if (isEalierHasViewed) {
				dayTitleCount++;
			}
			count = todayViewList.size() + yesterDayViewdayList.size()
					+ ealierViewdayList.size() + dayTitleCount;
		}
		return count;
	}

	/**
	 * 获取指定位置对象
	 */
	@Override
	public Object getItem(int position) {
		Object item = null;
		// The branches follow which bucket comes first. With 2 today, 1 yesterday and 3 earlier: 0
		// is the today title, 1-2 today items, 3 the yesterday title, 4 the yesterday item, 5 the
		// earlier title, and 6-8 earlier items.
		if (isTodayHasViewed) {
			if (position == 0) {
				item = TITLE_TODAY;
			} else if (position > 0 && position <= todayViewList.size()) {
				item = todayViewList.get(position - 1);
			} else if (isYesterdayHasViewed) {
				// The yesterday title sits right after the today title and the today items, at
				// today size + 1 (3 in the example).
				if (todayViewList.size() + 1 == position) {
					item = TITLE_YESTERDAY;
				} else if (todayViewList.size() + 1 < position
						&& position < todayViewList.size() + 2
								+ yesterDayViewdayList.size()) {
					// Subtracting today size + 2 skips the two earlier title rows and the today
					// items, so position 4 maps to yesterday index 0.
					item = yesterDayViewdayList.get(position
							- todayViewList.size() - 2);
				} else if (todayViewList.size() + yesterDayViewdayList.size()
						+ 2 == position) {
					item = TITLE_EARLY;
				} else if (todayViewList.size() + yesterDayViewdayList.size()
						+ 2 < position) {
					// The offset of 3 covers the three title rows ahead of the earlier items, so
					// positions 6-8 map to earlier indexes 0-2.
					item = ealierViewdayList
							.get(position - yesterDayViewdayList.size()
									- todayViewList.size() - 3);
				}
			} else if (isEalierHasViewed) {
				// With no yesterday bucket, the earlier title directly follows the today items.
				if (todayViewList.size() + 1 == position) {
					item = TITLE_EARLY;
				} else if (todayViewList.size() + 1 < position
						&& position < todayViewList.size() + 2
								+ ealierViewdayList.size()) {
					item = ealierViewdayList.get(position
							- todayViewList.size() - 2);
				}
			}
		} else if (isYesterdayHasViewed) {
			// Today is empty here, so the yesterday title takes position 0 and indexes shift by
			// one title only.
			if (position == 0) {
				item = TITLE_YESTERDAY;
			} else if (position > 0 && position <= yesterDayViewdayList.size()) {
				item = yesterDayViewdayList.get(position - 1);
			} else if (isEalierHasViewed) {
				if (yesterDayViewdayList.size() + 1 == position) {
					item = TITLE_EARLY;
				} else if (yesterDayViewdayList.size() + 1 < position
						&& position < yesterDayViewdayList.size() + 2
								+ ealierViewdayList.size()) {
					item = ealierViewdayList.get(position
							- yesterDayViewdayList.size() - 2);
				}
			}
		} else if (isEalierHasViewed) {
			// Only the earlier bucket exists, so position 0 is its title and position n maps to
			// index n - 1.
			if (position == 0) {
				item = TITLE_EARLY;
			} else if (position > 0 && position <= ealierViewdayList.size()) {
				item = ealierViewdayList.get(position - 1);
			}
		}
		return item;
	}

	/**
	 * 获取指定位置Id
	 */
	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids do not follow a record after update regroups the
		// data.
		return position;
	}

	/**
	 * 获取视图类型
	 */
	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	/**
	 * 根据位置获取对应的数据类型
	 */
	@Override
	public int getItemViewType(int position) {
		int viewType = TYPE_CONTENT;
		Object item = getItem(position);
		// Title positions hold one of the Integer title constants and content positions hold maps,
		// so the runtime type is enough to tell them apart; a null item counts as content.
		if (item instanceof Integer) {
			viewType = TYPE_TITLE;
		}
		return viewType;
	}

	/**
	 * 获取每一个子项要显示的试图根据TYPE...
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The type is found before inflating, so a recycled view's tag is cast to the holder class
		// that matches its layout; the list recycles views by type because getViewTypeCount
		// returns 2.
		int itemType = getItemViewType(position);
		TitleItemHolder titleHolder = null;
		ItemHolder holder = null;
		if (convertView == null) {
			switch (itemType) {
			case TYPE_TITLE:
				titleHolder = new TitleItemHolder();
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.item_view_history_title, null);
				titleHolder.view_history_title_tv = (TextView) convertView
						.findViewById(R.id.view_history_title_tv);
				convertView.setTag(titleHolder);
				break;
			case TYPE_CONTENT:
				holder = new ItemHolder();
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.item_video_view_history_list, null);
				holder.item_video_view_history_poster_rl = (RelativeLayout) convertView
						.findViewById(R.id.item_video_view_history_poster_rl);
				holder.item_video_history_divider_v = convertView
						.findViewById(R.id.item_video_history_divider_v);
				holder.item_video_view_history_poster_iv = (ImageView) convertView
						.findViewById(R.id.item_video_view_history_poster_iv);
				holder.item_video_view_history_name_tv = (TextView) convertView
						.findViewById(R.id.item_video_view_history_name_tv);
				holder.item_video_view_history_partner_name_tv = (TextView) convertView
						.findViewById(R.id.item_video_view_history_partner_name_tv);
				holder.item_video_view_history_tag_tv = (TextView) convertView
						.findViewById(R.id.item_video_view_history_tag_tv);
				holder.item_video_view_history_time_tv = (TextView) convertView
						.findViewById(R.id.item_video_view_history_time_tv);
				// The shared poster layout is applied only when the row is first inflated;
				// recycled rows keep it.
				holder.item_video_view_history_poster_rl
						.setLayoutParams(posterParams);
				convertView.setTag(holder);
				break;
			}
		} else {
			switch (itemType) {
			case TYPE_TITLE:
				titleHolder = (TitleItemHolder) convertView.getTag();
				break;
			case TYPE_CONTENT:
				holder = (ItemHolder) convertView.getTag();
				break;
			}
		}
		// getItem is evaluated a second time here, once more than inside getItemViewType, using
		// the same position mapping.
		Object itemObject = getItem(position);
		switch (itemType) {
		case TYPE_TITLE:
			bindTitleItemView(titleHolder, itemObject);
			break;
		case TYPE_CONTENT:
			bindContentItemView(holder, itemObject);
			break;
		}
		return convertView;
	}

	private void bindTitleItemView(TitleItemHolder titleHolder,
			Object itemObject) {
		int titleType = TypeUtil.getInteger(itemObject, TITLE_TODAY);
		Log.i("cth", "titleType = " + titleType);
		// Each title constant selects its label: today, yesterday or earlier.
		switch (titleType) {
		case TITLE_TODAY:
			setTextView(titleHolder.view_history_title_tv, "今天");
			break;
		case TITLE_YESTERDAY:
			setTextView(titleHolder.view_history_title_tv, "昨天");
			break;
		case TITLE_EARLY:
			setTextView(titleHolder.view_history_title_tv, "更早");
			break;
		}
	}

	private void bindContentItemView(ItemHolder holder, Object itemObject) {

		// Binding is skipped when the item is not a map or when there is no holder.
		Map<String, Object> itemMap = TypeUtil.getMap(itemObject);
		if (itemMap != null && holder != null) {
			String video_thumbnail_poster_uri = TypeUtil.getString(itemMap
					.get("thumbnail_poster_uri"));
			String video_middle_poster_uri = TypeUtil.getString(itemMap
					.get("middle_poster_uri"));
			if (video_thumbnail_poster_uri == null) {
				if (video_middle_poster_uri != null) {
					video_thumbnail_poster_uri = video_middle_poster_uri;
				} else {
					video_thumbnail_poster_uri = "drawable://"
							+ Integer.toString(R.drawable.default_user_head_phote);
				}
			}
			// The options cache on disk and in memory, and show the loading placeholder for an
			// empty URI; the completion callback does nothing further.
			ImageLoader.getInstance().displayImage(
					video_thumbnail_poster_uri,
					holder.item_video_view_history_poster_iv,
					imageDisplayImageOptions,
					new DefaultImageLoadingListener(getContext(),
							holder.item_video_view_history_poster_iv, new IImageOnLoadingCompleteListener() {

								@Override
								public void onLoadingComplete(ImageView imageView,
                                                              Bitmap bitmap) {
									
								}
					}));

			// Missing fields become empty strings and a missing duration becomes 0 before it is
			// formatted for the time label.
			String video_title = TypeUtil.getString(itemMap.get("title"), "");
			String partnerName = TypeUtil.getString(itemMap.get("partner_name"), "");
			String videoTag = TypeUtil.getString(itemMap.get("tag"), "");
			int video_duration = TypeUtil.getInteger(itemMap.get("duration"), 0);
			holder.item_video_view_history_time_tv.setText(StringUtils
					.generateTime(video_duration)+"");
			setTextView(holder.item_video_view_history_name_tv, video_title);
			setTextView(holder.item_video_view_history_partner_name_tv, partnerName);
			setTextView(holder.item_video_view_history_tag_tv, videoTag);

			// An empty tag is set to GONE so it takes no space; it is set back to VISIBLE because
			// a recycled row may have hidden it.
			if (TextUtils.isEmpty(videoTag)) {
				holder.item_video_view_history_tag_tv.setVisibility(View.GONE);
			} else {
				holder.item_video_view_history_tag_tv.setVisibility(View.VISIBLE);
			}

		}
	}

	/**
	 * 分组最后一项隐藏分割线，其余显示
	 * 
	 * @param itemMap
	 * @param holder
	 */
	private void initLineVisibility(Map<String, Object> itemMap,
			ItemHolder holder) {
		// Records are compared by reference with the last element of each bucket, so a record that
		// ends any bucket hides its divider; INVISIBLE keeps the row height unchanged.
		boolean isShow = true;
		if (todayViewList != null && todayViewList.size() > 0) {
			if (itemMap == todayViewList.get(todayViewList.size() - 1)) {
				isShow = false;
			}
		}
		if (yesterDayViewdayList != null && yesterDayViewdayList.size() > 0) {
			if (itemMap == yesterDayViewdayList
					.get(yesterDayViewdayList.size() - 1)) {
				isShow = false;
			}
		}

		if (ealierViewdayList != null && ealierViewdayList.size() > 0) {
			if (itemMap == ealierViewdayList.get(ealierViewdayList.size() - 1)) {
				isShow = false;
			}
		}
		if (isShow) {
			holder.item_video_history_divider_v.setVisibility(View.VISIBLE);
		} else {
			holder.item_video_history_divider_v.setVisibility(View.INVISIBLE);

		}
	}

	/**
	 * 更新适配器
	 */
	public void update(List<Map<String, Object>> videoViewHistoryList) {
		// The buckets are cleared before initGroup because it only appends; notifyDataSetChanged
		// then makes the list re-query count and rows.
		this.videoViewHistoryList = videoViewHistoryList;
		todayViewList.clear();
		yesterDayViewdayList.clear();
		ealierViewdayList.clear();
		initGroup();
		notifyDataSetChanged();
	}

	/*************************************************** 子项组件 ********************************************/
	/**
	 * 日期分组标题缓存类
	 */
	class TitleItemHolder {
		/**
		 * Stored as the title row's tag so rebinding skips the lookup by id.
		 */
		TextView view_history_title_tv;
	}

	/*************************************************** Item缓存类 ********************************************/

	/**
	 * Item缓存类
	 */
	class ItemHolder {
		/**
		 * Each reference is looked up once when the content row is inflated and is reused on every
		 * later bind.
		 */
		RelativeLayout item_video_view_history_poster_rl;
		ImageView item_video_view_history_poster_iv;
		TextView item_video_view_history_name_tv;
		TextView item_video_view_history_time_tv;
		TextView item_video_view_history_partner_name_tv;
		TextView item_video_view_history_tag_tv;
		View item_video_history_divider_v;
	}

}
