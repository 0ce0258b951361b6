/*
 * Feeds a ListView on a video detail page with a related-videos section followed by a comments
 * section, and each section can be led by a header view that the caller supplies. Every position
 * is mapped to one of four view types by counting the optional headers and the two list sizes, and
 * getItem, getView and both binders rely on that same arithmetic. Video rows show a poster, title,
 * duration and a load-more footer that calls back through LoadMoreListener. Comment rows show an
 * avatar, text, age and like/dislike controls whose state lives in view tags and in MyApplication,
 * and every toggle is also sent to the server as an asynchronous count request.
 */
package cn.bratatro.drabevia.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.bratatro.common.component.DefaultImageLoadingListener;
import cn.bratatro.common.component.IImageOnLoadingCompleteListener;
import cn.bratatro.common.conn.CommonAsyncConnector;
import cn.bratatro.common.conn.CommonRequest;
import cn.bratatro.common.conn.IConnectorToRenderListener;
import cn.bratatro.common.constant.CommonConstant;
import cn.bratatro.common.util.CalendarUtil;
import cn.bratatro.common.util.NetworkUtil;
import cn.bratatro.common.util.OpenFileUtil;
import cn.bratatro.common.util.StringUtils;
import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.common.util.Validator;
import cn.bratatro.drabevia.MyApplication;
import cn.bratatro.drabevia.constant.APIKey;

import com.drabevia.android.app.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 视频详情页面用于填充视频和评论数据的Adapter
 *
 */
public class VideoDetailAdapter extends KsBaseAdapter {

	/** 视频栏标题，这是一个特殊的项目，在这里其类型将被作为一种item类型处理 */
	public static final int TYPE_VIDEO_HEADER = 0;

	/** 视频栏目下的视频，这是一个正常的视频内容项 */
	public static final int TYPE_VIDEO_ITEM = 1;

	/** 评论栏标题，这是一个特殊的项目，在这里其类型将被作为一种item类型处理 */
	public static final int TYPE_COMMENT_HEADER = 2;

	/** 评论栏目下的评论，这是一个正常的评论内容项 */
	public static final int TYPE_COMMENT_ITEM = 3;

	/** item类型的数量（头部和具体内容算作不同的item类型） */
	public static final int TYPE_COUNT = 4;
	
	/** 视频详情页面视频栏目的头部 */
	private View video_header_v = null;
	
	/** 视频详情页面评论栏目的头部 */
	private View comment_header_v = null;
	
	/** 视频详情页面下的视频列表数据源 */
	private List<Map<String, Object>> videoList = null;
	
	/** 视频详情页面下的视频评论 */
	private List<Map<String, Object>> videoCommentList = null;

	/** 显示此ListView的Activity */
	private Context context = null;
	
	/** 视频缩略图容器 */
	private RelativeLayout.LayoutParams videoPosterParams;
	
	/**当前时间 */
    private Date nowDate;
	
	/**
	 * Listener listening load more events.
	 */
	private LoadMoreListener listener;

	/**
	 * 构造方法：构造一个新的视频详情相关视频列表数据填充Adapter
	 * 
	 * @param context
	 * 				此ListView的Activity上下文
	 * @param video_header_v
	 * 				相关视频列表的标题
	 * @param comment_header_v
	 * 				相关评论列表的标题
	 * @param videoList
	 * 				视频详情页面的相关视频
	 * @param videoCommentList
	 * 				视频详情页面的相关评论
	 */
	public VideoDetailAdapter(Context context, View video_header_v, View comment_header_v, List<Map<String, Object>> videoList, List<Map<String, Object>> videoCommentList) {
		super(context);
		this.context = context;
		this.video_header_v = video_header_v;
		this.comment_header_v = comment_header_v;
		this.videoList = videoList;
		this.videoCommentList = videoCommentList;
		// Poster sizing needs the screen metrics of an Activity. For any other context
		// videoPosterParams stays null.
		if (context != null && context instanceof Activity) {
			DisplayMetrics dm = new DisplayMetrics();
			((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
			// The poster takes a third of the screen width at a 16:9 ratio, so a 1080 px wide
			// screen gives 360 × 202 px (3240 / 16 = 202.5, truncated by integer division).
			int poster_width = dm.widthPixels / 3;
			this.videoPosterParams = new RelativeLayout.LayoutParams(poster_width, poster_width * 9 / 16);
			// One LayoutParams instance is built here and applied to the poster container of every
			// video row that getView inflates.
			this.videoPosterParams.addRule(RelativeLayout.CENTER_VERTICAL);
		}
	}

	/**
	 * 获取视频栏标题的个数
	 * 
	 * @return 视频栏标题的个数
	 */
	public int getVideoHeadCount() {
		// A section header counts as one row when its view was supplied and as zero rows when it
		// was null.
		return this.video_header_v == null ? 0 : 1;
	}

	/**
	 * 获取视频个数
	 * 
	 * @return 视频个数
	 */
	public int getVideoCount() {
		// A null list is counted as empty, so none of the position arithmetic has to check for
		// null.
		return this.videoList == null ? 0 : this.videoList.size();
	}

	/**
	 * 获取评论栏标题的个数
	 * 
	 * @return 评论栏标题的个数
	 */
	public int getVideoCommentHeaderCount() {
		return this.comment_header_v == null ? 0 : 1;
	}

	/**
	 * 获取评论的个数
	 * 
	 * @return 评论的个数
	 */
	public int getVideoCommentCount() {
		return this.videoCommentList == null ? 0 : this.videoCommentList.size();
	}
	
	/**
	 * There are four view types, so the ListView keeps a separate recycle pool for each one.
	 * getItemViewType must only return values from 0 to 3, or -1 for positions outside every
	 * range.
	 */
	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		// The result stays -1 when the position falls outside every section's range.
		int res = -1;
		int video_count = this.getVideoCount();
		int video_comment_count = this.getVideoCommentCount();
		// Example with both headers, 3 videos and 2 comments: position 0 is the video header, 1–3
		// are videos, 4 is the comment header and 5–6 are comments.
		if(this.video_header_v != null) {
			// 有“相关视频”标题
			if(position == 0) {
				// 第一个显示“相关视频”标题
				res = TYPE_VIDEO_HEADER;
			} else if(position >= 1 && position < video_count + 1) {
				// 后面的数据是相关视频
				res = TYPE_VIDEO_ITEM;
			} else if(this.comment_header_v != null) {
				// 有相关评论标题，视频之后的下一个显示评论标题
				if(video_count + 1 == position) {
					res = TYPE_COMMENT_HEADER;
				} else if(position >= video_count + 2 && position < video_count + video_comment_count + 2) {
					// Without a comment header in this branch, the comments start right after the
					// last video, at video_count + 1.
					res = TYPE_COMMENT_ITEM;
				}
			} else if(position >= video_count + 1 && position < video_count + video_comment_count + 1) {
				// 没有评论标题，视频之后的都是评论
				res = TYPE_COMMENT_ITEM;
			}
		} else {
			// 没有“相关视频“标题
			if(position >= 0 && position < video_count) {
				// 开头到视频数量的值都是相关视频
				res = TYPE_VIDEO_ITEM;
			} else if(this.comment_header_v != null) {
				// 有”相关评论“标题
				if(video_count == position) {
					// 视频之后的下一个显示评论标题
					res = TYPE_COMMENT_HEADER;
				} else if(position >= video_count + 1 && position < video_count + video_comment_count + 1) {
					res = TYPE_COMMENT_ITEM;
				}
			} else if(position >= video_count && position < video_count + video_comment_count) {
				// 没有评论标题，视频之后的都是评论
				res = TYPE_COMMENT_ITEM;
			}
		
		}
		// Example without the video header, with 3 videos, a comment header and 2 comments:
		// positions 0–2 are videos, 3 is the comment header and 4–5 are comments.
		return res;
	}

	@Override
	public int getCount() {
		int video_header_count = this.video_header_v == null ? 0 : 1;
		int video_comment_header_count = this.comment_header_v == null ? 0 : 1;
		int video_count = this.getVideoCount();
		int video_comment_count = this.getVideoCommentCount();
		// This total must match the ranges in getItemViewType. With both headers, 3 videos and 2
		// comments it gives 1 + 3 + 1 + 2 = 7 rows.
		return video_header_count + video_count + video_comment_header_count + video_comment_count;
	}

	@Override
	public Map<String, Object> getItem(int position) {
		int video_count = this.getVideoCount();
		Map<String, Object> obj = null;
		// The list index is found by subtracting the number of rows in front of the item. This
		// only works because the view type already confirmed that the position lies inside that
		// list's range.
		switch(this.getItemViewType(position)) {
		case TYPE_VIDEO_ITEM:
			if(this.videoList != null) {
				if(this.video_header_v == null) {
					// 无“相关视频”标题
					obj = this.videoList.get(position);
				} else {
					// 有“相关视频”标题
					obj = this.videoList.get(position - 1);
				}
			}
			break;
		// A comment's offset is video_count plus one for each header that is present. With both
		// headers and 3 videos, position 5 maps to comment index 5 - 3 - 2 = 0.
		case TYPE_COMMENT_ITEM:
			if(this.videoCommentList != null) {
				if(this.video_header_v == null) {
					// 无“相关视频”标题
					if(this.comment_header_v == null) {
						// 无“相关评论”标题
						obj = this.videoCommentList.get(position - video_count);
					} else {
						// 有“相关评论”标题
						obj = this.videoCommentList.get(position - video_count - 1);
					}
				} else {
					// 有“相关视频”标题
					if(this.comment_header_v == null) {
						// 无“相关评论”标题
						obj = this.videoCommentList.get(position - video_count - 1);
					} else {
						// 有“相关评论”标题
						obj = this.videoCommentList.get(position - video_count - 2);
					}
				}
			}
			break;
		// Header rows and out-of-range positions have no data map, and both binders return early
		// when they receive null.
		case TYPE_VIDEO_HEADER:
		case TYPE_COMMENT_HEADER:
		default:
			obj = null;
			break;
		}
		return obj;
	}

	@Override
	public long getItemId(int position) {
		// The row position itself serves as the id, so ids are not stable when the lists change.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		VideoItemViewHolder videoHolder = null;
		CommentItemViewHolder commentHolder = null;
		switch(this.getItemViewType(position)) {
		case TYPE_VIDEO_HEADER:
			// The supplied header view instance is returned whatever convertView holds, so the
			// same object fills this row every time.
			convertView = this.video_header_v;
			// The header layout must contain this container id, because findViewById would
			// otherwise return null and the visibility call would throw. The container is hidden
			// whenever it is visible.
			LinearLayout video_comment_container_ll = (LinearLayout) convertView.findViewById(R.id.video_detail_comment_container_ll);
			int video_comment_visibility = video_comment_container_ll.getVisibility();
			if(video_comment_visibility == View.VISIBLE) {
				video_comment_container_ll.setVisibility(View.GONE);
			}
			break;
		case TYPE_COMMENT_HEADER:
			convertView = this.comment_header_v;
			TextView video_comment_no_record_tv = (TextView)convertView.findViewById(R.id.video_comment_no_comment_tv);
			// The comment header shows its "no comments" hint only while the comment list is null
			// or empty.
			int video_comment_count = (this.videoCommentList == null ? 0 : this.videoCommentList.size());
			if(video_comment_count == 0) {
				// 没有评论时显示无评论提示
				video_comment_no_record_tv.setVisibility(View.VISIBLE);
			} else {
				video_comment_no_record_tv.setVisibility(View.GONE);
			}
			break;
		case TYPE_VIDEO_ITEM:
			// A fresh row is inflated and its child views are cached in a holder kept in the tag.
			// A recycled row comes from the video-item pool, so its tag is always a
			// VideoItemViewHolder.
			if(convertView == null) {
				convertView = View.inflate(this.context, R.layout.item_video_detail_video, null);
				videoHolder = new VideoItemViewHolder();
				videoHolder.video_header_tv = (TextView)convertView.findViewById(R.id.related_video_header_tv);
				videoHolder.video_footer_tv = (TextView)convertView.findViewById(R.id.related_video_footer_tv);
				videoHolder.video_poster_iv = (ImageView)convertView.findViewById(R.id.related_video_poster_iv);
				videoHolder.video_poster_duration_tv = (TextView)convertView.findViewById(R.id.related_video_duration_tv);
				videoHolder.video_title_tv = (TextView)convertView.findViewById(R.id.related_video_name_tv);
				videoHolder.video_partner_name_tv = (TextView)convertView.findViewById(R.id.related_expert_name_tv);
				videoHolder.video_tag_tv = (TextView)convertView.findViewById(R.id.related_video_tag_tv);
				videoHolder.video_poster_container_rl = (RelativeLayout)convertView.findViewById(R.id.related_video_poster_rl);
				// All video rows share the single LayoutParams object built in the constructor.
				videoHolder.video_poster_container_rl.setLayoutParams(this.videoPosterParams);
				convertView.setTag(videoHolder);
			} else {
				videoHolder = (VideoItemViewHolder)convertView.getTag();
			}
			// Binding runs for new and recycled rows alike, so every field the binder touches has
			// to be reset on each call.
			this.bindVideoView(position, videoHolder);
			break;
		case TYPE_COMMENT_ITEM:
			if(convertView == null) {
				// Comment rows follow the same inflate-or-reuse pattern, keeping a
				// CommentItemViewHolder in the tag.
				convertView = LayoutInflater.from(this.context).inflate(R.layout.item_video_detail_video_comment, null);
				commentHolder = new CommentItemViewHolder();
				commentHolder.video_comment_list_item_ll = (LinearLayout)convertView.findViewById(R.id.video_comment_list_item_ll);
				commentHolder.video_comment_nickname_tv = (TextView)convertView.findViewById(R.id.video_comment_nickname_tv);
				commentHolder.video_comment_text_tv = (TextView)convertView.findViewById(R.id.video_comment_text_tv);
				commentHolder.video_comment_create_at_tv = (TextView)convertView.findViewById(R.id.video_comment_create_at_tv);
				commentHolder.video_comment_user_head_photo_iv = (ImageView)convertView.findViewById(R.id.video_comment_user_head_photo_iv);			
				commentHolder.video_comment_likes_count_iv = (ImageView)convertView.findViewById(R.id.video_comment_likes_count_iv);
				commentHolder.video_comment_likes_count_tv = (TextView)convertView.findViewById(R.id.video_comment_likes_count_tv);
				commentHolder.video_comment_dislikes_count_iv = (ImageView)convertView.findViewById(R.id.video_comment_dislikes_count_iv);
				commentHolder.video_comment_dislikes_count_tv = (TextView)convertView.findViewById(R.id.video_comment_dislikes_count_tv);
				commentHolder.video_comment_likes_count_ll = (LinearLayout) convertView.findViewById(R.id.video_comment_likes_count_ll);
				commentHolder.video_comment_dislikes_count_ll = (LinearLayout) convertView.findViewById(R.id.video_comment_dislikes_count_ll);
				convertView.setTag(commentHolder);
			} else {
				commentHolder = (CommentItemViewHolder)convertView.getTag();
			}
			this.bindCommentView(position, commentHolder);
			break;
		// For a -1 type, convertView is returned exactly as it was passed in.
		default:
			break;
		}
		return convertView;
	}
	
	/**
	 * 为区块内项目绑定视频id，视频缩略图和视频详情等UI数据
	 * 
	 * @param position
	 * 				当前项目在adapter中的索引
	 * @param holder
	 * 				项目对应的视图容器，内包含需要绑定数据的各个控件
	 */
	private void bindVideoView(int position, VideoItemViewHolder holder) {
		int video_count = this.getVideoCount();
		// The map is fetched again through getItem, so the same position offsets apply here as in
		// the adapter methods.
		Map<String,Object> video_map = this.getItem(position);
		if(video_map == null || holder == null) {
			return;
		}
		boolean isVideoHeaderViewEmpty = this.video_header_v == null ? true : false;
		String partnerName = "";
		// The partner name comes from a nested "partner" map. If that map is missing, the name
		// stays an empty string.
		Map<String, Object> partnerMap = TypeUtil.getMap(video_map.get("partner"));
		if(partnerMap != null){
			partnerName = TypeUtil.getString(partnerMap.get("name"), "");
		}
		String video_id = TypeUtil.getString(video_map.get("id"), "");
		String video_thumbnail_poster_url = TypeUtil.getString(video_map.get("thumbnail_poster_uri"), "");
		String video_middle_poster_url = TypeUtil.getString(video_map.get("middle_poster_uri"), "");
		String video_title = TypeUtil.getString(video_map.get("title"), "");		
		String video_tag = TypeUtil.getString(video_map.get("tag"), "");
		int duration = TypeUtil.getInteger(video_map.get("duration"), 0);
		// The thumbnail poster is preferred, and the middle poster is used only when the thumbnail
		// URL is empty.
		String url = TextUtils.isEmpty(video_thumbnail_poster_url) ? video_middle_poster_url : video_thumbnail_poster_url;
		
		setImageView(holder.video_poster_iv, url);
		// The in-row header text appears on the first video row and the footer on the last one.
		// With the section header present and 3 videos, those are positions 1 and 3; without it,
		// they are positions 0 and 2.
		if(isVideoHeaderViewEmpty) {
			// 没有标题，第一个视频显示视频栏标题，最后一个视频按需显示页脚
			this.setVideoHeaderAndFooterVisibilty(0, video_count - 1, position, holder);
		} else {
			// 有标题，第二项显示视频栏标题，最后一个视频按需显示页脚
			this.setVideoHeaderAndFooterVisibilty(1, video_count, position, holder);
		}
		// A new listener is attached on every bind, whether or not the footer is visible. A click
		// asks for load type 1 through the registered LoadMoreListener.
		holder.video_footer_tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				VideoDetailAdapter.this.performLoadMore(1);
			}
		});

		// 已看过的显示灰色
		boolean isVideoViewed = false;
		// A video counts as viewed when its id appears in the view record list kept by
		// MyApplication.
		List<String> video_view_record = MyApplication.getInstance(context).getVideoViewRecordList();
		if(video_view_record != null && video_view_record.contains(video_id)){
			isVideoViewed = true;
		}
		// Both branches set the colour, because a recycled row would otherwise keep the grey or
		// dark colour of the video it showed before.
		if(isVideoViewed){
			holder.video_title_tv.setTextColor(this.context.getResources().getColor(R.color.light_gray));
			holder.video_partner_name_tv.setTextColor(this.context.getResources().getColor(R.color.light_gray));
		} else {
			holder.video_title_tv.setTextColor(this.context.getResources().getColor(R.color.deep_dark_gray));
			holder.video_partner_name_tv.setTextColor(this.context.getResources().getColor(R.color.deep_dark_gray));
		}
		setTextView(holder.video_title_tv, video_title);		
		setTextView(holder.video_partner_name_tv, partnerName);	
		setTextView(holder.video_tag_tv, video_tag);
		// The integer duration is turned into display text by StringUtils.generateTime, and a
		// missing duration is passed in as 0.
		setTextView(holder.video_poster_duration_tv, StringUtils.generateTime(duration));
		
		// 当标题不为空时候显示，否则不显示
		this.setTextViewVisible(holder.video_title_tv, video_title);
		this.setTextViewVisible(holder.video_partner_name_tv, partnerName);		
		this.setTextViewVisible(holder.video_tag_tv, video_tag);
		
	}
	
	/**
	 * 为评论项目绑定用户头像、昵称、评论内容、喜欢数量和发布时间等UI数据
	 * 
	 * @param position
	 * 				当前项目在adapter中的索引
	 * @param holder
	 * 				项目对应的视图容器，内包含需要绑定数据的各个控件
	 */
	private void bindCommentView(int position, CommentItemViewHolder holder) {
		Map<String, Object> obj = this.getItem(position);
		if(obj == null || holder == null) {
			return;
		}
		// The id is kept as a raw object and stringified only when the like/dislike listeners are
		// attached.
		Object comment_id = obj.get("id");
		Map<String, Object> user_map = TypeUtil.getMap(obj.get("user"));
		String text = TypeUtil.getString(obj.get("text"));
		int likes_count = TypeUtil.getInteger(obj.get("likes_count"), 0);
		int dislikes_count = TypeUtil.getInteger(obj.get("dislikes_count"), 0);
		
		String user_nickname = null;
		String user_head_photo_url = null;
		if(user_map != null){
			user_nickname = TypeUtil.getString(user_map.get("nickname"));
			String head_photo_thumbnail_uri = TypeUtil.getString(user_map.get("head_photo_thumbnail_uri"));
			final String user_head_photo_uri = TypeUtil.getString(user_map.get("head_photo_uri"));
			
			
			// The avatar source falls back from the thumbnail URI to the full head photo URI, and
			// then to the bundled default head image.
			if(head_photo_thumbnail_uri == null){
				if(user_head_photo_uri != null){
					user_head_photo_url = user_head_photo_uri;
				} else {
					user_head_photo_url = "drawable://" + Integer.toString(R.drawable.default_user_head_phote);
				}
			} else {
				user_head_photo_url = head_photo_thumbnail_uri;
			}			
			
			// The avatar is cached in memory and on disc, the default head image is shown for an
			// empty URI or a failed load, and the image is scaled exactly.
			DisplayImageOptions imageDisplayImageOptions = new DisplayImageOptions.Builder().cacheOnDisc()
					.cacheInMemory().showImageForEmptyUri(R.drawable.default_user_head_phote)
					.showImageOnFail(R.drawable.default_user_head_phote).imageScaleType(ImageScaleType.EXACTLY)
					.build();
			// The click handler is attached only once the image has loaded, and it opens the
			// full-size head photo URI, never the thumbnail. If there is no full URI, the click
			// does nothing.
			ImageLoader.getInstance().displayImage(user_head_photo_url, holder.video_comment_user_head_photo_iv, imageDisplayImageOptions,
				new DefaultImageLoadingListener(context, holder.video_comment_user_head_photo_iv, new IImageOnLoadingCompleteListener() {				
					@Override
					public void onLoadingComplete(ImageView imageView, Bitmap bitmap) {
						imageView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								if(user_head_photo_uri != null){
									OpenFileUtil.openFile(context, user_head_photo_uri);
								}
							}
						});
					}
				}));
		}
		// Setting null clears text left over from a recycled row when this comment has no text.
		if(text != null){
			holder.video_comment_text_tv.setText(text);
		} else {
			holder.video_comment_text_tv.setText(null);
		}
				
		if(user_nickname != null){
			holder.video_comment_nickname_tv.setText(user_nickname);
		} else {
			holder.video_comment_nickname_tv.setText(null);
		}
		
		// 喜欢、不喜欢数量
		holder.video_comment_likes_count_tv.setText(likes_count + "");
		// The counts are also stored as tags because the click handlers read the current numbers
		// back from these views. After a click, the views hold newer counts than the data map.
		holder.video_comment_likes_count_tv.setTag(likes_count);
		holder.video_comment_dislikes_count_tv.setText(dislikes_count + "");
		holder.video_comment_dislikes_count_tv.setTag(dislikes_count);
		
		// 显示评论相差时间
		java.util.Date create_at = null;
        // The current time is taken again for each bind, so the relative age reflects the moment
        // the row was drawn.
        this.nowDate = new Date();
        try {
                String createdAt = TypeUtil.getString(obj.get("created_at"));
                if (createdAt != null) {
                        // The server time format parses the timestamp. A ParseException is only
                        // logged, and then the age text is left unchanged.
                        create_at = CommonConstant.serverTimeFormat.parse(createdAt);
                }
        } catch (ParseException e) {
                e.printStackTrace();
        }
        if(create_at != null){
                // The age text is written only when CalendarUtil returns a non-empty distance.
                String pastTimeDistance = CalendarUtil.getPastTimeDistance(nowDate, create_at);
                if(!TextUtils.isEmpty(pastTimeDistance)){
                	holder.video_comment_create_at_tv.setText(pastTimeDistance);
                }
        }
		
        // 喜欢不喜欢响应事件
		if(comment_id != null) {
			// Comments without an id get no listeners, and their like/dislike views keep whatever
			// state the recycled row had.
			this.addListener(holder, position, comment_id.toString());
		}
	}
	
	/**
	 * 添加listener
	 * 
	 * @param holder
	 * 				项目对应的视图容器，内包含需要绑定数据的各个控件
	 * @param position
	 * 				当前数据项在adapter中的索引
	 * @param video_comment_id
	 * 				视频评论数据id
	 */
	private void addListener(final CommentItemViewHolder holder, int position, final String video_comment_id) {
		// 喜欢和不喜欢的按钮添加响应事件
		holder.video_comment_likes_count_ll.setVisibility(View.VISIBLE);
		// The like row is made visible and the dislike row is always hidden, even though a dislike
		// handler is still wired up below.
		holder.video_comment_dislikes_count_ll.setVisibility(View.GONE);		
		
		final MyApplication mApplication = MyApplication.getInstance(context);
		// Buttons are enabled only when the application instance exists and Validator accepts the
		// comment id.
		if(mApplication != null && Validator.isIdValid(video_comment_id)){
			holder.video_comment_likes_count_ll.setClickable(true);
			holder.video_comment_dislikes_count_ll.setClickable(true);
			// The starting state of the buttons comes from the like and dislike flags that
			// MyApplication has persisted for this comment id.
			final boolean likes_state = mApplication.isVideoCommentLikes(video_comment_id.toString());
			final boolean dislikes_state = mApplication.isVideoCommentDislikes(video_comment_id.toString());
			if(likes_state){
				holder.video_comment_likes_count_iv.setBackgroundResource(R.drawable.ic_comment_likes_counted);
			} else {
				holder.video_comment_likes_count_iv.setBackgroundResource(R.drawable.ic_comment_likes_normal);
			}
			if(dislikes_state){
				holder.video_comment_dislikes_count_iv.setBackgroundResource(R.drawable.ic_comment_dislikes_counted);
			} else {
				holder.video_comment_dislikes_count_iv.setBackgroundResource(R.drawable.ic_comment_dislikes_normal);
			}
			// The layout tags hold the current liked/disliked flags. The handlers read these tags
			// rather than the captured finals, which would go stale after the first click.
			holder.video_comment_likes_count_ll.setTag(likes_state);
			holder.video_comment_dislikes_count_ll.setTag(dislikes_state);
			
			holder.video_comment_likes_count_ll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Without a network connection, nothing changes and only an offline toast is
					// shown.
					boolean isNetworkAvaliable = NetworkUtil.isNetworkAvaliable(context);
					if(isNetworkAvaliable){
						// 当前是否已点喜欢
						boolean likes_state_current = TypeUtil.getBoolean(holder.video_comment_likes_count_ll.getTag(), false);
						// 当前是否已点不喜欢
						boolean dislikes_state_current = TypeUtil.getBoolean(holder.video_comment_dislikes_count_ll.getTag(), false);
						// 喜欢数量、不喜欢数量
						int likes_count_current = TypeUtil.getInteger(holder.video_comment_likes_count_tv.getTag(), 0);
						// Every handler call starts from the state held in the views, so repeated
						// clicks toggle correctly without rebinding.
						int dislikes_count_current = TypeUtil.getInteger(holder.video_comment_dislikes_count_tv.getTag(), 0);
						
						// Example: likes 4, dislikes 2, currently disliked. Clicking like gives
						// likes 5 and dislikes 1, and sends two requests, an add on likes_count
						// and a delete on dislikes_count.
						if(!likes_state_current){
							// 之前未点喜欢，点击后标记为喜欢，并通知服务器增加喜欢数量
							likes_state_current = true;
							createCount(video_comment_id, "likes_count", APIKey.VIDEO_COMMENT_COUNT_ADD);
							holder.video_comment_likes_count_iv.setBackgroundResource(R.drawable.ic_comment_likes_counted);
							holder.video_comment_dislikes_count_iv.setBackgroundResource(R.drawable.ic_comment_dislikes_normal);
							likes_count_current += 1;
							// Liking and disliking exclude each other, so a dislike already
							// recorded is withdrawn, but only while its count is above zero.
							if(dislikes_state_current && dislikes_count_current > 0){
								// 之前已点不喜欢，撤销不喜欢并减少不喜欢数量
								dislikes_count_current -= 1;
								holder.video_comment_dislikes_count_tv.setText(dislikes_count_current + "");
								holder.video_comment_dislikes_count_tv.setTag(dislikes_count_current);
								createCount(video_comment_id, "dislikes_count", APIKey.VIDEO_COMMENT_COUNT_DELETE);
							}
							// The dislike flag is cleared both in the view tag and in
							// MyApplication, even when no dislike had been recorded.
							holder.video_comment_dislikes_count_ll.setTag(false);
							mApplication.setVideoCommentDislikes(video_comment_id.toString(), false);
						} else if(likes_count_current > 0) {
							// 之前已点喜欢，点击后取消，并通知服务器减少喜欢数量
							likes_state_current = false;
							// Un-liking sends a delete and decrements the count. If the count is
							// already 0, nothing changes, but the unchanged state is still written
							// below.
							createCount(video_comment_id, "likes_count", APIKey.VIDEO_COMMENT_COUNT_DELETE);
							holder.video_comment_likes_count_iv.setBackgroundResource(R.drawable.ic_comment_likes_normal);
							likes_count_current -= 1;
						}
						
						// 更新UI并将喜欢状态写入本地存储
						holder.video_comment_likes_count_tv.setText(likes_count_current + "");
						// The new count and flag are written back to the tags for the next click,
						// and the flag is persisted by comment id so later binds restore it.
						holder.video_comment_likes_count_tv.setTag(likes_count_current);
						holder.video_comment_likes_count_ll.setTag(likes_state_current);
						mApplication.setVideoCommentLikes(video_comment_id.toString(), likes_state_current);						
					} else {
						// showToast ignores null or blank text.
						showToast(context.getString(R.string.offline_error));
					}
				}
			});
			
			// The dislike handler mirrors the like handler with the two roles swapped.
			holder.video_comment_dislikes_count_ll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean isNetworkAvaliable = NetworkUtil.isNetworkAvaliable(context);
					if(isNetworkAvaliable){
						// 当前是否已点喜欢
						boolean likes_state_current = TypeUtil.getBoolean(holder.video_comment_likes_count_ll.getTag(), false);
						// 当前是否已点不喜欢
						boolean dislikes_state_current = TypeUtil.getBoolean(holder.video_comment_dislikes_count_ll.getTag(), false);
						// 喜欢数量、不喜欢数量
						int likes_count_current = TypeUtil.getInteger(holder.video_comment_likes_count_tv.getTag(), 0);
						int dislikes_count_current = TypeUtil.getInteger(holder.video_comment_dislikes_count_tv.getTag(), 0);
						
						// Example: likes 3, dislikes 0, currently liked. Clicking dislike gives
						// likes 2 and dislikes 1, and sends an add on dislikes_count and a delete
						// on likes_count.
						if(!dislikes_state_current){
							// 之前未点不喜欢，点击后标记为不喜欢，并通知服务器增加不喜欢数量
							dislikes_state_current = true;
							createCount(video_comment_id, "dislikes_count", APIKey.VIDEO_COMMENT_COUNT_ADD);
							if(likes_state_current && likes_count_current > 0){
								// 之前已点喜欢，撤销喜欢并减少喜欢数量
								likes_count_current -= 1;
								holder.video_comment_likes_count_tv.setText(likes_count_current + "");
								holder.video_comment_likes_count_tv.setTag(likes_count_current);
								createCount(video_comment_id, "likes_count", APIKey.VIDEO_COMMENT_COUNT_DELETE);
							}
							// The dislike count goes up after any like has been withdrawn, and the
							// like icon is reset to normal either way.
							dislikes_count_current += 1;
							holder.video_comment_likes_count_iv.setBackgroundResource(R.drawable.ic_comment_likes_normal);
							holder.video_comment_dislikes_count_iv.setBackgroundResource(R.drawable.ic_comment_dislikes_counted);
							holder.video_comment_likes_count_ll.setTag(false);
							// The like flag is cleared in the tag and in MyApplication, so the
							// like handler will treat the next like click as a new like.
							mApplication.setVideoCommentLikes(video_comment_id.toString(), false);
						} else if(dislikes_count_current > 0) {
							// 之前已点不喜欢，点击后取消，并通知服务器减少不喜欢数量
							dislikes_state_current = false;
							// Un-disliking happens only while the count is above zero. It sends a
							// delete and decrements the count.
							createCount(video_comment_id, "dislikes_count", APIKey.VIDEO_COMMENT_COUNT_DELETE);
							holder.video_comment_dislikes_count_iv.setBackgroundResource(R.drawable.ic_comment_dislikes_normal);
							dislikes_count_current -= 1;
						}
						
						// 更新UI并将不喜欢状态写入本地存储
						holder.video_comment_dislikes_count_tv.setText(dislikes_count_current + "");
						holder.video_comment_dislikes_count_tv.setTag(dislikes_count_current);
						holder.video_comment_dislikes_count_ll.setTag(dislikes_state_current);
						// The dislike count, the flag tag and the persisted flag are updated
						// together, so the next click and the next bind both see the same state.
						mApplication.setVideoCommentDislikes(video_comment_id.toString(), dislikes_state_current);						
					} else {
						showToast(context.getString(R.string.offline_error));
					}
				}
			});
		} else {
			// 应用实例不可用或评论id无效时，直接将响应事件取消，并且全部显示为灰色
			holder.video_comment_likes_count_ll.setClickable(false);
			// The buttons cannot be clicked and both icons show the normal state, but the counts
			// from the data map remain visible.
			holder.video_comment_dislikes_count_ll.setClickable(false);
			holder.video_comment_likes_count_iv.setBackgroundResource(R.drawable.ic_comment_likes_normal);
			holder.video_comment_dislikes_count_iv.setBackgroundResource(R.drawable.ic_comment_dislikes_normal);
		}
	}
	
	/**
	 * 点击喜欢、不喜欢后，进行接口调用
	 * 
	 * @param video_comment_id
	 * 				视频评论id
	 * @param count_field_name
	 * 				点击喜欢或则不喜欢
	 * @param count_opt
	 * 				是否取消操作
	 */
	private void  createCount(String video_comment_id, String count_field_name, int count_opt){
		CommonRequest createCountRequest = new CommonRequest();
		// Each call builds a separate request to the count API with the comment id, the field name
		// ("likes_count" or "dislikes_count") and the add or delete option from APIKey.
		createCountRequest.setRequestApiName("/video_comment/count");
		createCountRequest.setRequestID("REQUEST_ID_VIDEO_COMMENT_COUNT");
		createCountRequest.addRequestParam("id", video_comment_id);
		createCountRequest.addRequestParam("count_field_name", count_field_name);
		createCountRequest.addRequestParam("count_opt", count_opt);
		createCountRequest.addRequestParam("asynchronous", 1); // 异步处理
		
		// A new connector is created for every request, so several requests from one click run
		// independently.
		CommonAsyncConnector commonAsyncConnector = new CommonAsyncConnector(context);	
		// The render callback does nothing, so the displayed counts are never corrected from the
		// server response.
		commonAsyncConnector.setToRenderListener(new IConnectorToRenderListener() {
			@Override
			public void toRender(Map<String, Object> toRenderData) {}		
		});
		commonAsyncConnector.execute(createCountRequest);	
	}

	/**
	 * 显示一条吐司提示
	 * 
	 * @param text
	 * 			吐司提示内容
	 */
	@Override
	protected void showToast(CharSequence text) {
		// Null text, empty text and text that is only whitespace are ignored, so no blank toast is
		// shown.
		if (text != null && text.toString().trim().length() != 0) {
			final Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
			// The toast is centred on the screen rather than placed at the default bottom
			// position.
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}
	
	/**
	 * 根据当前项目的索引显示或则隐藏头部和尾部
	 * 
	 * @param heder_position
	 * 				头部
	 * @param footer_position
	 * 				尾部
	 * @param position
	 * 				当前项目的索引
	 * @param holder
	 * 				项目对应的视图容器，内包含需要绑定数据的各个控件
	 */
	private void setVideoHeaderAndFooterVisibilty(int heder_position, int footer_position, int position, VideoItemViewHolder holder){
		// Both visibilities are set on every call, so a recycled row does not keep the header or
		// footer of its earlier position.
		if(heder_position == position){
			holder.video_header_tv.setVisibility(View.VISIBLE);
		} else {
			holder.video_header_tv.setVisibility(View.GONE);
		}
		if(footer_position == position){
			// The footer appears only when this last video's map has "to_be_continued" set to
			// true. getItem is non-null here because the caller already checked the same position.
			boolean isShowFooter = TypeUtil.getBoolean(this.getItem(position).get("to_be_continued"), false);
			if(isShowFooter){
				holder.video_footer_tv.setVisibility(View.VISIBLE);
			} else {
				holder.video_footer_tv.setVisibility(View.GONE);
			}
		} else {
			holder.video_footer_tv.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 当文字内除不为空的时候显示，否则隐藏
	 * 
	 * @param tv
	 * 			文字视图
	 * @param msg
	 * 			要显示的文字
	 */
	private void setTextViewVisible(TextView tv, String msg){
		// A null text view is skipped. A null or empty message hides the view, and any other
		// message shows it.
		if(tv != null){
			if(msg == null || TextUtils.isEmpty(msg)){
				tv.setVisibility(View.GONE);
			} else {
				tv.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Register a callback to be invoked when load more events.
	 * 
	 * @param listener
	 *            The callback that will run
	 */
	public void setOnLoadMoreListener(LoadMoreListener listener) {
		// Only one listener is held, and a later call replaces the earlier one. Passing null turns
		// load-more clicks into no-ops.
		this.listener = listener;
	}

	/**
	 * 加载数据接口回调，点击页脚触发加载更多操作
	 * 
	 */
	public interface LoadMoreListener {
		/**
		 * 执行加载更多操作
		 * 
		 * @param type
		 *            加载类型
		 */
		public void performLoadMore(int type);
	}

	/**
	 * 进行loadmore操作
	 * 
	 */
	public void performLoadMore(int type) {
		// The footer click passes type 1 to this method, which forwards it only when a listener
		// has been registered.
		if (listener != null) {
			listener.performLoadMore(type);
		}
	}
	
	/**
	 * 视频评论容器UI中每个项目的对应的UI对象的容器
	 * 
	 */
	private class CommentItemViewHolder {
		/** 评论 */
		TextView video_comment_text_tv;
		/** 发布时间 */
		TextView video_comment_create_at_tv;
		/** 用户昵称 */
		TextView video_comment_nickname_tv;
		/** 喜欢文字数量 */
		TextView video_comment_likes_count_tv;
		/** 喜欢图片按钮 */
		ImageView video_comment_likes_count_iv;
		/** 不喜欢文字数量 */
		TextView video_comment_dislikes_count_tv;
		/** 不喜欢图片按钮 */
		ImageView video_comment_dislikes_count_iv;	
		/** 视频评论项所对应的整体UI容器 */
		LinearLayout video_comment_list_item_ll;
		/** 喜欢点击事件 */
		LinearLayout video_comment_likes_count_ll;
		/** 不喜欢点击事件 */
		LinearLayout video_comment_dislikes_count_ll;
		/** 用户头像--小图 */
		ImageView video_comment_user_head_photo_iv;
	}
	
	/**
	 * 视频列表UI中每个项目的对应的UI对象的容器
	 * 
	 */
	private class VideoItemViewHolder {
		/** 视频图片容器UI */
		ImageView video_poster_iv;
		/** 视频时间长度UI */
		TextView video_poster_duration_tv;
		/** 视频名称UI */
		TextView video_title_tv;
		/** 制作方名称UI */
		TextView video_partner_name_tv;
		/** 视频标签名称UI */
		TextView video_tag_tv;
		/** 视频缩略图容器UI */
		RelativeLayout video_poster_container_rl;
		/** 视频列表头部标题UI */
		TextView video_header_tv;
		/** 视频列表尾部UI，有后续内容时显示，否则不显示 */
		TextView video_footer_tv;
	}
}
