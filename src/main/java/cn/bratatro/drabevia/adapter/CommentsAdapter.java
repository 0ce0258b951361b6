/*
 * List adapter for comments, each row built from a map with "user", "text" and "created_at"
 * entries. getView inflates a row only when no recycled view is given and caches its child views
 * in an ItemHolder tag; bindView then fills the nickname, the text, the avatar and a relative
 * creation time. The avatar is loaded from the thumbnail URI, the full photo URI or a bundled
 * drawable, in that order of preference. Once an avatar has loaded, tapping it opens the full
 * photo.
 */
package cn.bratatro.drabevia.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.bratatro.common.component.DefaultImageLoadingListener;
import cn.bratatro.common.component.IImageOnLoadingCompleteListener;
import cn.bratatro.common.util.CalendarUtil;
import cn.bratatro.common.util.OpenFileUtil;
import cn.bratatro.common.util.TypeUtil;

import com.drabevia.android.app.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class CommentsAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Refreshed on every bind, so each row's relative time is measured against the moment that row
	 * was bound.
	 */
	private Date nowDate;
	/**
	 * Creation times are expected as 14 digits running from year to second with no separators.
	 */
	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	private List<Map<String, Object>> videoCommentsList;
	
	public CommentsAdapter(Context context,
			                List<Map<String, Object>> videoCommentsList) {
		super();
		this.context = context;
		this.videoCommentsList = videoCommentsList;
	}

	@Override
	public int getCount() {
		int count = 0;
		if (videoCommentsList != null) {
			count = videoCommentsList.size();
		}
		return count;
	}

	@Override
	public Map<String, Object> getItem(int position) {
		// The list is read without a null check, unlike getCount.
		return videoCommentsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder holder = null;
		// findViewById runs only for new rows; recycled rows reuse the holder stored in their tag.
		if (convertView == null) {
			 convertView = LayoutInflater.from(context).inflate(R.layout.item_comments_list, null);
			 holder = new ItemHolder();
			 holder.comment_list_item_ll = (LinearLayout) convertView.findViewById(R.id.comment_list_item_ll);
			 holder.comment_nickname_tv = (TextView) convertView.findViewById(R.id.comment_nickname_tv);
			 holder.comment_text_tv = (TextView) convertView.findViewById(R.id.comment_text_tv);
			 holder.comment_create_at_tv = (TextView) convertView.findViewById(R.id.comment_create_at_tv);
			 holder.comment_user_head_photo_iv = (ImageView) convertView.findViewById(R.id.comment_user_head_photo_iv);
			 convertView.setTag(holder);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}
		bindView(holder, position);
		return convertView;
	}
	
	private void bindView(ItemHolder holder, int position) {
		 Map<String, Object> itemData = videoCommentsList.get(position);
		 if (itemData != null) {
			 Map<String, Object> userMap =   TypeUtil.getMap(itemData.get("user"));
			 String commentText = TypeUtil.getString(itemData.get("text"));
			 String nickname = null;
			 if (userMap != null) {
				 nickname = TypeUtil.getString(userMap.get("nickname"));
				 String head_photo_thumbnail_uri = TypeUtil.getString(userMap.get("head_photo_thumbnail_uri"));
				 final String user_head_photo_uri = TypeUtil.getString(userMap.get("head_photo_uri"));
				 if (head_photo_thumbnail_uri == null) {
					 if (user_head_photo_uri != null) {
						 head_photo_thumbnail_uri = user_head_photo_uri;
					 } else {
						 head_photo_thumbnail_uri = "drawable://" + Integer.toString(R.drawable.default_user_head_phote);;
					 }
				 }
				 // Options are rebuilt on each bind; they cache on disk and in memory and show the
				 // default avatar for an empty URI or a failed load.
				 DisplayImageOptions imageDisplayImageOptions = new DisplayImageOptions.Builder()
				                                               .cacheOnDisc().cacheInMemory().
				                                                showImageForEmptyUri(R.drawable.default_user_head_phote).
				                                                showImageOnFail(R.drawable.default_user_head_phote)
				                                                .imageScaleType(ImageScaleType.EXACTLY)
				                                                .build();
				  // The click listener is set only after a successful load, through the completion
				  // callback passed to DefaultImageLoadingListener.
				  ImageLoader.getInstance().displayImage(head_photo_thumbnail_uri, holder.comment_user_head_photo_iv, imageDisplayImageOptions,
						   new DefaultImageLoadingListener(context, holder.comment_user_head_photo_iv,
								  new IImageOnLoadingCompleteListener() {
				                       @Override
				                       public void onLoadingComplete(ImageView imageView, Bitmap bitmap) {
				                    	   imageView.setOnClickListener(new View.OnClickListener() {
							                   @Override
							                   public void onClick(View v) {
							                	   // A row that shows only a thumbnail with no full
							                	   // photo URI gets a listener that does nothing.
							                	   if (user_head_photo_uri != null) {
							                		   OpenFileUtil.openFile(context, user_head_photo_uri);
							                	   }
							                   }
						                   });
				                       }
			     }));
			 }
			 // Text is set to null explicitly so a recycled row never shows the previous comment's
			 // text.
			 if (commentText != null) {
				 holder.comment_text_tv.setText(commentText);
			 } else {
				 holder.comment_text_tv.setText(null);
			 }
			 if (nickname != null) {
				 holder.comment_nickname_tv.setText(nickname);
			 } else {
				 holder.comment_nickname_tv.setText(null);
			 }
			 // If the value is missing or fails to parse, createDate stays null and the time view
			 // is not changed.
			 Date createDate = null;
			 nowDate =new Date();
			 try {
				String createdAt = TypeUtil.getString(itemData.get("created_at"));
				if (createdAt != null) {
					createDate = simpleDateFormat.parse(createdAt);
				}
			 } catch (ParseException e) {
				e.printStackTrace();
			 }
			 if (createDate != null) {
				 String timeDistance = CalendarUtil.getPastTimeDistance(nowDate, createDate);
				 // An empty distance string from CalendarUtil also leaves the time view untouched.
				 if (!TextUtils.isEmpty(timeDistance)) {
					 holder.comment_create_at_tv.setText(timeDistance);
				 }
			 }
		}
	}

	public List<Map<String, Object>> getVideoCommentsList() {
		return videoCommentsList;
	}

	/**
	 * Replaces the list without notifying; rows change only after notifyDataSetChanged is called.
	 */
	public void setVideoCommentsList(List<Map<String, Object>> videoCommentsList) {
		this.videoCommentsList = videoCommentsList;
	}
	
	/**
	 * Caches the row's child views in the row's tag so rebinding skips the lookups.
	 */
	class ItemHolder {
		LinearLayout comment_list_item_ll;
		TextView comment_nickname_tv;
		TextView comment_text_tv;
		TextView comment_create_at_tv;
		ImageView comment_user_head_photo_iv;
	}
	
	/**
	 * Null, empty or whitespace-only text shows nothing; any other text appears as a short toast
	 * centred on screen.
	 */
	protected void showToast(CharSequence text) {
		if(text == null || text.toString().trim().length() == 0){
			return;
		}
		Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
}
