/*
 * Renders a list of topic records, each a loosely typed map, as rows showing the author's head
 * image, title, nickname, relative creation time, reply count and new/best/top flags. getView
 * inflates a row or reuses one and keeps its subviews in a ViewHolder stored as the view tag.
 * bindView then reads the map through TypeUtil with defaults and pushes the values into those
 * views through helpers inherited from KsBaseAdapter.
 */
package cn.bratatro.drabevia.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bratatro.common.util.CalendarUtil;
import cn.bratatro.common.util.TypeUtil;

import com.drabevia.android.app.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class KSCircleTopicAdapter extends KsBaseAdapter {

	private Context context;

	private List<Map<String, Object>> singKSCircleList;

	/**
	 * created_at is parsed as fourteen digits: year, month, day, hour, minute and second.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

	public KSCircleTopicAdapter(Context context, List<Map<String, Object>> singKSCircleList) {
		super(context);
		this.context = context;
		this.singKSCircleList = singKSCircleList;
	}

	@Override
	public int getCount() {
		int count = 0;
		if (singKSCircleList != null) {
			count = singKSCircleList.size();
		}
		return count;
	}

	@Override
	public Map<String, Object> getItem(int position) {
		Map<String, Object> item = null;
		if (singKSCircleList != null) {
			item = singKSCircleList.get(position);
		}
		return item;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A null convertView means there is no recycled row, so a new one is inflated and its
		// lookups run once; a recycled row reuses the holder kept in its tag.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_topic_ks_circle_list, null);
			holder = new ViewHolder();
			holder.topic_divider_v = convertView.findViewById(R.id.item_topic_divider_v);
			holder.topic_author_thumb_head_iv = (ImageView) convertView.findViewById(R.id.item_topic_author_head_iv);
			holder.topic_title_tv = (TextView) convertView.findViewById(R.id.item_topic_title_tv);
			holder.topic_flag_new_tv = (TextView) convertView.findViewById(R.id.item_topic_flag_new_tv);
			holder.topic_flag_best_tv = (TextView) convertView.findViewById(R.id.item_topic_flag_best_tv);
			holder.topic_flag_top_tv = (TextView) convertView.findViewById(R.id.item_topic_flag_top_tv);
			holder.topic_author_name_tv = (TextView) convertView.findViewById(R.id.item_topic_author_tv);
			holder.topic_create_at_tv = (TextView) convertView.findViewById(R.id.item_topic_create_at_tv);
			holder.topic_replies_count_tv = (TextView) convertView.findViewById(R.id.item_topic_replies_count_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		bindView(position, holder);
		return convertView;
	}

	private class ViewHolder {
		ImageView topic_author_thumb_head_iv;
		TextView topic_title_tv;
		TextView topic_author_name_tv;
		TextView topic_create_at_tv;
		TextView topic_replies_count_tv;
		TextView topic_flag_new_tv;
		TextView topic_flag_best_tv;
		TextView topic_flag_top_tv;
		View topic_divider_v;
	}

	private void bindView(int position, ViewHolder holder) {
		if (singKSCircleList != null && holder != null) {

			Map<?, ?> item = TypeUtil.getMap(singKSCircleList.get(position), null);
			if (item != null) {
				String topicAuthorName = null;
				String topicAuthorThumbUri = null;
				// The author sits in a nested user map; when that map is missing, the name stays
				// null and the head image falls back to the default drawable.
				Map<?, ?> authorMap = TypeUtil.getMap(item.get("user"), null);
				if (authorMap != null) {
					topicAuthorName = TypeUtil.getString(authorMap.get("nickname"), "");
					topicAuthorThumbUri = TypeUtil.getString(authorMap.get("head_photo_thumbnail_uri"), null);
				}
				setImageView(holder.topic_author_thumb_head_iv, topicAuthorThumbUri, R.drawable.default_user_head_phote);
				String topicTitle = TypeUtil.getString(item.get("title"), "");
				String topicCreateAtTime = TypeUtil.getString(item.get("created_at"), "");
				int topicRepliesCount = TypeUtil.getInteger(item.get("replies_count"), 0);
				// A flag counts only when its value is exactly 1; a missing value defaults to -1
				// and so reads as false.
				boolean isBestTopic = isTopicFlagAvaliable(TypeUtil.getInteger(item.get("best"), -1));
				boolean isTopTopic = isTopicFlagAvaliable(TypeUtil.getInteger(item.get("top"), -1));
				// true for every item except the last one; controls the divider
				boolean isLastItem = position < (getCount() - 1)
						? true
						: false;

				boolean isNewTopic = false;
				try {
					// The relative time text is built by CalendarUtil from the current time and
					// the parsed creation time.
					Date nowDate = new Date(System.currentTimeMillis());
					Date targetDate = dateFormat.parse(topicCreateAtTime);

					topicCreateAtTime = CalendarUtil.getPastTimeDistance(nowDate, targetDate);
					if (topicCreateAtTime == null) {
						topicCreateAtTime = "";
					}
					holder.topic_create_at_tv.setText(topicCreateAtTime);

					// A topic is new when it was created after this moment minus one calendar day.
					// If parsing throws, the flag stays false.
					Calendar calender = Calendar.getInstance();
					calender.add(Calendar.DATE, -1);
					Date yesterDate = calender.getTime();
					if (targetDate.after(yesterDate)) {
						isNewTopic = true;
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// Every bind sets each flag and the divider to VISIBLE or GONE, so a recycled row
				// does not keep the state of an earlier item.
				setWidgetVisibility(holder.topic_flag_new_tv, isNewTopic);
				setWidgetVisibility(holder.topic_flag_best_tv, isBestTopic);
				setWidgetVisibility(holder.topic_flag_top_tv, isTopTopic);
				setWidgetVisibility(holder.topic_divider_v, isLastItem);
				setTextView(holder.topic_author_name_tv, topicAuthorName);
				setTextView(holder.topic_title_tv, topicTitle);
				// The reply count defaults to 0 and is shown as its decimal string, so this view
				// never falls back to empty text.
				setTextView(holder.topic_replies_count_tv, topicRepliesCount + "");
			}
		}
	}

	private void setWidgetVisibility(View view, boolean isVisible) {
		if (view != null) {
			if (isVisible) {
				view.setVisibility(View.VISIBLE);
			} else {
				view.setVisibility(View.GONE);
			}
		}
	}

	private boolean isTopicFlagAvaliable(int flag) {
		boolean isAvaliable = false;
		if (1 == flag) {
			isAvaliable = true;
		}
		return isAvaliable;
	}

}
