/*
 * Renders a topic's replies as rows showing the author's head image, nickname, relative reply
 * time, a floor number, the text content and, when present, the first attached picture. As in the
 * topic list, getView inflates or reuses a row with a ViewHolder kept in the view tag. bindView
 * fills the row from a reply map read through TypeUtil and loads images through the KsBaseAdapter
 * helpers.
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
import java.util.Date;
import java.util.List;
import java.util.Map;

public class KSCircleTopicReplyAdapter extends KsBaseAdapter {

	private Context context;
	private List<Map<String, Object>> mTopicReplyList;

	/**
	 * Uses the same fourteen-digit created_at layout as the topic list: year, month, day, hour,
	 * minute, second.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

	public KSCircleTopicReplyAdapter(Context context, List<Map<String, Object>> mTopicReplyList) {
		super(context);
		this.context = context;
		this.mTopicReplyList = mTopicReplyList;
	}

	@Override
	public int getCount() {
		int count = 0;
		if (mTopicReplyList != null) {
			count = mTopicReplyList.size();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		Map<String, Object> item = null;
		if (mTopicReplyList != null) {
			item = mTopicReplyList.get(position);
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
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_topic_reply_ks_circle_list, null);
			holder = new ViewHolder();
			holder.topic_reply_divider_v = convertView.findViewById(R.id.item_topic_reply_divider_v);
			holder.topic_reply_author_head_tv = (ImageView) convertView.findViewById(R.id.item_topic_reply_author_head_iv);
			holder.topic_reply_post_pic_iv = (ImageView) convertView.findViewById(R.id.item_topic_reply_repost_pic_iv);
			holder.topic_reply_author_name_tv = (TextView) convertView.findViewById(R.id.item_topic_reply_author_tv);
			holder.topic_reply_create_at_tv = (TextView) convertView.findViewById(R.id.item_topic_reply_create_at_tv);
			holder.topic_reply_post_tv = (TextView) convertView.findViewById(R.id.item_topic_reply_post_tv);
			holder.topic_reply_content_tv = (TextView) convertView.findViewById(R.id.item_topic_reply_content_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		bindView(position, holder);
		return convertView;
	}

	private class ViewHolder {
		ImageView topic_reply_author_head_tv;
		TextView topic_reply_author_name_tv;
		TextView topic_reply_create_at_tv;
		TextView topic_reply_post_tv;
		TextView topic_reply_content_tv;
		ImageView topic_reply_post_pic_iv;
		View topic_reply_divider_v;
	}

	private void bindView(int position, ViewHolder holder) {
		if (mTopicReplyList != null && holder != null) {

			Map<?, ?> item = TypeUtil.getMap(mTopicReplyList.get(position), null);
			if (item != null) {
				String topicAuthorName = "";
				String topicAuthorThumbUri = null;
				Map<?, ?> authorMap = TypeUtil.getMap(item.get("user"), null);
				if (authorMap != null) {
					topicAuthorName = TypeUtil.getString(authorMap.get("nickname"), "");
					topicAuthorThumbUri = TypeUtil.getString(authorMap.get("head_photo_thumbnail_uri"), null);
				}
				// The name is set directly, so a missing user map or nickname shows an empty
				// string.
				holder.topic_reply_author_name_tv.setText(topicAuthorName);
				List<?> topicPostPicUriList = TypeUtil.getList(item.get("pictures"), null);
				// Only the first entry of pictures is shown, and it must be a map with a pic_uri
				// key. The picture view is hidden when the list is missing or empty, so a recycled
				// row drops an earlier image.
				if (topicPostPicUriList != null && topicPostPicUriList.size() >= 1) {
					Map<?, ?> topicPostPicUriMap = (Map<?, ?>) topicPostPicUriList.get(0);
					if (topicPostPicUriMap != null) {
						String topicPostPicUri = TypeUtil.getString(topicPostPicUriMap.get("pic_uri"), null);
						// The loading drawable serves both as the placeholder and, through the
						// base class, as the image for a failed load or an empty URI.
						setImageView(holder.topic_reply_post_pic_iv, topicPostPicUri, R.drawable.bg_video_poster_loading);
						holder.topic_reply_post_pic_iv.setVisibility(View.VISIBLE);
					} else {
						holder.topic_reply_post_pic_iv.setVisibility(View.GONE);
					}
				} else {
					holder.topic_reply_post_pic_iv.setVisibility(View.GONE);
				}
				setImageView(holder.topic_reply_author_head_tv, topicAuthorThumbUri, R.drawable.default_user_head_phote);
				String topicCreateAtTime = TypeUtil.getString(item.get("created_at"), "");
				try {
					Date nowDate = new Date(System.currentTimeMillis());
					Date targetDate = dateFormat.parse(topicCreateAtTime);

					// The parse exception is caught below, so an unparsable time only skips
					// setting the time text.
					topicCreateAtTime = CalendarUtil.getPastTimeDistance(nowDate, targetDate);
					if (topicCreateAtTime == null) {
						topicCreateAtTime = "";
					}
					holder.topic_reply_create_at_tv.setText(topicCreateAtTime);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				String topicContent = TypeUtil.getString(item.get("content"), "");
				holder.topic_reply_content_tv.setText(topicContent);
				// Floor numbers count from 1 by list position. For example, position 0 shows 1
				// followed by the single_ks_circle_topic_post string.
				String topicPost = (position + 1) + "";
				holder.topic_reply_post_tv.setText(topicPost + context.getString(R.string.single_ks_circle_topic_post));
				// The divider shows under every row except the last. With 3 replies, positions 0
				// and 1 show it and position 2 hides it.
				if (position < (getCount() - 1)) {
					holder.topic_reply_divider_v.setVisibility(View.VISIBLE);
				} else {
					holder.topic_reply_divider_v.setVisibility(View.GONE);
				}
			}
		}
	}

}
