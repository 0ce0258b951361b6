/*
 * Android list adapter that turns a list of comment maps into rows showing the commenter's avatar,
 * nickname, text, relative post time, and like and dislike counters. getView inflates or reuses a
 * row and hands its ItemHolder to bindView, which fills every widget from the row's map and then
 * calls addListener to wire the like and dislike buttons. Each button's current state lives in
 * view tags on the holder: the count TextViews hold integer counts and the counter layouts hold
 * booleans. Tapping a button updates those tags and the icons locally, records the choice in
 * MyApplication, and sends a count change to the server through createCount.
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
import cn.bratatro.common.conn.CommonAsyncConnector;
import cn.bratatro.common.conn.CommonRequest;
import cn.bratatro.common.conn.IConnectorToRenderListener;
import cn.bratatro.common.constant.CommonConstant;
import cn.bratatro.common.util.CalendarUtil;
import cn.bratatro.common.util.NetworkUtil;
import cn.bratatro.common.util.OpenFileUtil;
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
 * Rows are plain maps rather than model objects, so every field is read through TypeUtil with a
 * fallback.
 */
public class VideoCommentsListAdapter extends BaseAdapter {

	// 根据情況定义上下文及数据列表
	private Context context;
	/**
	 * Holds the caller's list by reference, so changes the caller makes to that list show up here;
	 * a null list is allowed and shows as an empty list.
	 */
	private List<Map<String, Object>> partnerCommentsList;
	/**
	 * Reset to the current time on each bind, so relative times are measured from the moment a row
	 * is drawn.
	 */
	private Date nowDate;

	// 构造函数中需要更具情况，初始化并绑定相关参数
	public VideoCommentsListAdapter(Context context,
			List<Map<String, Object>> videoCommentsList) {
		// 依照情况，初始化上下文环境和列表对象
		this.context = context;
		this.partnerCommentsList = videoCommentsList;

	}

	@Override
	public int getCount() {
		// A null list gives 0 rows instead of throwing.
		int count = 0;
		if (partnerCommentsList != null)
			count = partnerCommentsList.size();
		return count;
	}

	@Override
	public Map<String, Object> getItem(int position) {
		return partnerCommentsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the item id, so ids are not stable across list changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ItemHolder holder = null;
		if (convertView == null) {
			// 设定listItem布局文件
			convertView = LayoutInflater.from(this.context).inflate(
					R.layout.item_video_comments_list, null);
			// A new holder is made only for a freshly inflated row; recycled rows reuse the holder
			// stored in their tag.
			holder = new ItemHolder();

			// 以下通过convertView 通过findViewById来整理item中的控件对应widget
			holder.video_comment_list_item_ll = (LinearLayout) convertView
					.findViewById(R.id.video_comment_list_item_ll);
			holder.video_comment_nickname_tv = (TextView) convertView
					.findViewById(R.id.video_comment_nickname_tv);
			holder.video_comment_text_tv = (TextView) convertView
					.findViewById(R.id.video_comment_text_tv);
			holder.video_comment_create_at_tv = (TextView) convertView
					.findViewById(R.id.video_comment_create_at_tv);
			holder.video_comment_user_head_photo_iv = (ImageView) convertView
					.findViewById(R.id.video_comment_user_head_photo_iv);
			holder.video_comment_likes_count_iv = (ImageView) convertView
					.findViewById(R.id.video_comment_likes_count_iv);
			holder.video_comment_likes_count_tv = (TextView) convertView
					.findViewById(R.id.video_comment_likes_count_tv);
			holder.video_comment_dislikes_count_iv = (ImageView) convertView
					.findViewById(R.id.video_comment_dislikes_count_iv);
			holder.video_comment_dislikes_count_tv = (TextView) convertView
					.findViewById(R.id.video_comment_dislikes_count_tv);

			holder.video_comment_likes_count_ll = (LinearLayout) convertView
					.findViewById(R.id.video_comment_likes_count_ll);
			holder.video_comment_dislikes_count_ll = (LinearLayout) convertView
					.findViewById(R.id.video_comment_dislikes_count_ll);

			// 将holder放入convertView以方便取出和操作数据
			convertView.setTag(holder);

		} else {
			// 直接通过已有的convertView中唯一绑定的ItemHolder;
			holder = (ItemHolder) convertView.getTag();
		}

		// Called for new and recycled rows alike, so bindView must overwrite every widget, or a
		// recycled row shows the previous comment's data.
		bindView(holder, position);

		return convertView;
	}

	/**
	 * 绑定数据到View的具体方法
	 */
	private void bindView(ItemHolder holder, int position) {
		// The map may be null, in which case the row keeps whatever a recycled view already
		// showed.
		Map<String, Object> itemData = partnerCommentsList.get(position);
		if (itemData != null) {
			// 从partnerCommentList中解析需要的相关信息
			Object videoCommentId = itemData.get("id");
			Map<String, Object> userMap = TypeUtil.getMap(itemData.get("user"));
			String commentText = TypeUtil.getString(itemData.get("text"));
			// Missing or non-numeric counts fall back to 0.
			int likesCount = TypeUtil.getInteger(itemData.get("likes_count"), 0);
			int dislikesCount = TypeUtil.getInteger(
					itemData.get("dislikes_count"), 0);
			String nickname = null;
			if (userMap != null) {
				nickname = TypeUtil.getString(userMap.get("nickname"));
				String head_photo_thumbnail_uri = TypeUtil.getString(userMap
						.get("head_photo_thumbnail_uri"));
				final String user_head_photo_uri = TypeUtil.getString(userMap
						.get("head_photo_uri"));

				if (head_photo_thumbnail_uri == null) {
					if (user_head_photo_uri != null)
						head_photo_thumbnail_uri = user_head_photo_uri;
					else
						head_photo_thumbnail_uri = "drawable://"
								+ Integer.toString(R.drawable.default_user_head_phote);
				}

				// 设置相关参数, 缓存参数设定
				DisplayImageOptions imageDisplayImageOptions = new DisplayImageOptions.Builder()
						.cacheOnDisc().cacheInMemory()
						.showImageForEmptyUri(R.drawable.default_user_head_phote)
						.showImageOnFail(R.drawable.default_user_head_phote)
						.imageScaleType(ImageScaleType.EXACTLY).build();
				// 直接适用universal_image-loader的方法来异步加载用户头像
				ImageLoader.getInstance().displayImage(
						head_photo_thumbnail_uri,
						holder.video_comment_user_head_photo_iv,
						imageDisplayImageOptions,
						new DefaultImageLoadingListener(context,
								holder.video_comment_user_head_photo_iv,
								new IImageOnLoadingCompleteListener() {

									// The tap-to-open listener is attached only once an image has
									// loaded, so it opens the full-size photo rather than the
									// thumbnail.
									@Override
									public void onLoadingComplete(
											ImageView imageView, Bitmap bitmap) {
										imageView
												.setOnClickListener(new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														// With no full-size uri, the tap does nothing, even
														// when a thumbnail or the default image is shown.
														if (user_head_photo_uri != null) {
															OpenFileUtil
																	.openFile(
																			context,
																			user_head_photo_uri);
														}
													}
												});
									}
								}));
			}

			// 将评论中的文本部分绑定到布局文件
			if (commentText != null)
				holder.video_comment_text_tv.setText(commentText);
			else
				holder.video_comment_text_tv.setText(null);

			// 将评论者的昵称部分绑定到布局文件
			if (nickname != null)
				holder.video_comment_nickname_tv.setText(nickname);
			else
				holder.video_comment_nickname_tv.setText(null);
			// The text shows the count and the tag keeps it as an Integer, because the click
			// handlers read the tag rather than parsing the text.
			holder.video_comment_likes_count_tv.setText(likesCount + "");
			holder.video_comment_likes_count_tv.setTag(likesCount);

			holder.video_comment_dislikes_count_tv.setText(dislikesCount + "");
			holder.video_comment_dislikes_count_tv.setTag(dislikesCount);

			// 发表的相对时间的处理部分
			Date createDate = null;
			// nowDate is refreshed before each relative-time calculation.
			nowDate = new Date();
			try {
				String createdAt = TypeUtil.getString(itemData.get("created_at"));
				if (createdAt != null) {
					// A missing or unparsable created_at leaves createDate null, and the time text
					// is then left unchanged.
					createDate = CommonConstant.serverTimeFormat.parse(createdAt);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			if (createDate != null) {
				// 将时间的相对差别绑定到布局的相应部分
				String timeDistance = CalendarUtil.getPastTimeDistance(nowDate,
						createDate);
				// An empty result from CalendarUtil is not written, which keeps the previous text.
				if (!TextUtils.isEmpty(timeDistance)) {
					holder.video_comment_create_at_tv.setText(timeDistance);
				}
			}

			// Only comments with an id get click handling; without one, the buttons keep whatever
			// listeners and state the recycled row had.
			if (videoCommentId != null)
				addListener(holder, position, videoCommentId.toString());
		}
	}

	/**
	 * 通过此方法为comment的顶赞，踩相应的增加相关的动作；
	 * 
	 * @param holder
	 * @param position
	 * @param videoCommentId
	 */
	private void addListener(final ItemHolder holder, final int position,
			final String videoCommentId) {
		// The like control is always shown and the dislike control is hidden, but both still get
		// their state and listeners below.
		holder.video_comment_likes_count_ll.setVisibility(LinearLayout.VISIBLE);
		holder.video_comment_dislikes_count_ll.setVisibility(LinearLayout.GONE);

		// 验证当前评论的是否已经被点赞被踩
		final MyApplication mApplication = MyApplication
				.getInstance(this.context);
		// Clicks are enabled only when the application instance exists and the id passes
		// Validator; otherwise the else branch resets both icons to their normal state.
		if (mApplication != null && Validator.isIdValid(videoCommentId)) {
			// 评论id有效时，允许点击
			holder.video_comment_likes_count_ll.setClickable(true);
			holder.video_comment_dislikes_count_ll.setClickable(true);
			// The saved like and dislike flags for this comment come from MyApplication, so they
			// survive row recycling and rebinding.
			boolean hasLikes = mApplication.isVideoCommentLikes(videoCommentId
					.toString());
			boolean hasDislikes = mApplication
					.isVideoCommentDislikes(videoCommentId.toString());
			if (hasLikes)
				holder.video_comment_likes_count_iv
						.setBackgroundResource(R.drawable.ic_comment_likes_counted);
			else
				holder.video_comment_likes_count_iv
						.setBackgroundResource(R.drawable.ic_comment_likes_normal);

			if (hasDislikes)
				holder.video_comment_dislikes_count_iv
						.setBackgroundResource(R.drawable.ic_comment_dislikes_counted);
			else
				holder.video_comment_dislikes_count_iv
						.setBackgroundResource(R.drawable.ic_comment_dislikes_normal);

			// The boolean tags hold the current user's like and dislike state for this row; both
			// click handlers read and update them.
			holder.video_comment_likes_count_ll.setTag(hasLikes);
			holder.video_comment_dislikes_count_ll.setTag(hasDislikes);

			// 为点赞按钮设置点击监听
			holder.video_comment_likes_count_ll
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// 首先判断网络是否可用
							boolean netConnect = NetworkUtil
									.isNetworkAvaliable(context);
							// Without a network connection, nothing changes locally and only a
							// toast is shown.
							if (netConnect) {
								// 开始正式点赞
								boolean hasLike = TypeUtil.getBoolean(
										holder.video_comment_likes_count_ll
												.getTag(), false);
								boolean hasDislike = TypeUtil.getBoolean(
										holder.video_comment_dislikes_count_ll
												.getTag(), false);
								int likeCount = TypeUtil.getInteger(
										holder.video_comment_likes_count_tv
												.getTag(), 0);
								int dislikeCount = TypeUtil.getInteger(
										holder.video_comment_dislikes_count_tv
												.getTag(), 0);
								// Example: 5 likes and 2 dislikes with an existing dislike.
								// Tapping like makes likes 6 and dislikes 1 and sends two
								// requests, a likes add and a dislikes delete. Tapping like again
								// when the count is above 0 makes likes 5 again.
								if (!hasLike) {
									hasLike = true;
									// 发起对服务器的请求
									createCount(videoCommentId, "likes_count", APIKey.VIDEO_COMMENT_COUNT_ADD);
									holder.video_comment_likes_count_iv
											.setBackgroundResource(R.drawable.ic_comment_likes_counted);
									holder.video_comment_dislikes_count_iv
											.setBackgroundResource(R.drawable.ic_comment_dislikes_normal);;
									likeCount++;
									// The dislike is removed only if one was recorded and the
									// count is above 0, which keeps the shown count from going
									// negative.
									if (hasDislike && dislikeCount > 0) {
										holder.video_comment_dislikes_count_tv
												.setText("" + (--dislikeCount));
										holder.video_comment_dislikes_count_tv
												.setTag(dislikeCount);
										createCount(videoCommentId,
												"dislikes_count", APIKey.VIDEO_COMMENT_COUNT_DELETE);
									}
									// After a like, the dislike state is always false, both in the
									// tag and in MyApplication.
									holder.video_comment_dislikes_count_ll
											.setTag(!hasLike);
									mApplication.setVideoCommentDislikes(""
											+ videoCommentId, !hasLike ? true
											: false);
								} else if (likeCount > 0) {
									// Undoing a like is skipped when the count is already 0, and
									// hasLike then stays true.
									hasLike = false;
									createCount(videoCommentId, "likes_count", APIKey.VIDEO_COMMENT_COUNT_DELETE);
									holder.video_comment_likes_count_iv
											.setBackgroundResource(R.drawable.ic_comment_likes_normal);
									likeCount--;
								}
								// The count text and tag are rewritten on every online tap, even
								// when neither branch changed the count.
								holder.video_comment_likes_count_tv.setText(""
										+ likeCount);
								holder.video_comment_likes_count_tv
										.setTag(likeCount);
								holder.video_comment_likes_count_ll
										.setTag(hasLike);
								mApplication.setVideoCommentLikes(""
										+ videoCommentId, hasLike);
							} else {
								showToast(context
										.getString(R.string.offline_error));
							}
						}
					});

			holder.video_comment_dislikes_count_ll
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// 首先判断网络是否可用
							boolean netConnect = NetworkUtil
									.isNetworkAvaliable(context);
							if (netConnect) {
								boolean hasLike = TypeUtil.getBoolean(
										holder.video_comment_likes_count_ll
												.getTag(), false);
								boolean hasDislike = TypeUtil.getBoolean(
										holder.video_comment_dislikes_count_ll
												.getTag(), false);
								int likeCount = TypeUtil.getInteger(
										holder.video_comment_likes_count_tv
												.getTag(), 0);
								int dislikeCount = TypeUtil.getInteger(
										holder.video_comment_dislikes_count_tv
												.getTag(), 0);
								// Mirrors the like handler: adding a dislike removes an existing
								// like and lowers the like count by one if it is above 0.
								if (!hasDislike) {
									hasDislike = true;
									createCount(videoCommentId,
											"dislikes_count", APIKey.VIDEO_COMMENT_COUNT_ADD);
									// Example: 3 likes with an existing like and 0 dislikes.
									// Tapping dislike makes likes 2 and dislikes 1, and sends a
									// dislikes add and a likes delete.
									if (hasLike && likeCount > 0) {
										holder.video_comment_likes_count_tv
												.setText(""
														+ (--likeCount));
										holder.video_comment_likes_count_tv
												.setTag(likeCount);
										createCount(videoCommentId,
												"likes_count", APIKey.VIDEO_COMMENT_COUNT_DELETE);
									}
									dislikeCount++;
									holder.video_comment_likes_count_iv
											.setBackgroundResource(R.drawable.ic_comment_likes_normal);
									holder.video_comment_dislikes_count_iv
											.setBackgroundResource(R.drawable.ic_comment_dislikes_counted);
									// The like state is cleared after a dislike; !hasDislike is
									// false here because hasDislike was just set to true.
									holder.video_comment_likes_count_ll
											.setTag(!hasDislike);
									mApplication.setVideoCommentLikes(""
											+ videoCommentId, !hasDislike ? true
											: false);
								} else if (dislikeCount > 0) {
									// Undoing a dislike happens only when the count is above 0.
									hasDislike = false;
									createCount(videoCommentId, "dislikes_count",
											APIKey.VIDEO_COMMENT_COUNT_DELETE);
									holder.video_comment_dislikes_count_iv
											.setBackgroundResource(R.drawable.ic_comment_dislikes_normal);
									dislikeCount--;
								}
								holder.video_comment_dislikes_count_tv
										.setText(dislikeCount + "");
								holder.video_comment_dislikes_count_tv
										.setTag(dislikeCount);
								holder.video_comment_dislikes_count_ll
										.setTag(hasDislike);

								mApplication.setVideoCommentDislikes(""
										+ videoCommentId, hasDislike);
							} else {
								showToast(context
										.getString(R.string.offline_error));
							}
						}
					});
		} else {
			// 无法验证时，不允许点击
			holder.video_comment_likes_count_ll.setClickable(false);
			// Both counters are made unclickable and shown with normal icons when the id or
			// application cannot be checked.
			holder.video_comment_dislikes_count_ll.setClickable(false);
			holder.video_comment_likes_count_iv
					.setBackgroundResource(R.drawable.ic_comment_likes_normal);
			holder.video_comment_dislikes_count_iv
					.setBackgroundResource(R.drawable.ic_comment_dislikes_normal);
		}
	}

	/**
	 * 提交点赞及点踩的请求，过滤了回调函数
	 * 
	 * @param commentId
	 * @param count_field_name
	 * @param count_opt
	 */
	private void createCount(String commentId, String count_field_name,
			int count_opt) {

		// 进行请求的建立和填充
		CommonRequest createCountRequest = new CommonRequest();
		// Builds a request to the count API carrying the comment id, the field name (likes_count
		// or dislikes_count) and an add or delete code from APIKey.
		createCountRequest.setRequestApiName("/video_comment/count");
		createCountRequest
				.setRequestID("REQUEST_ID_VIDEO_COMMENT_COUNT");
		createCountRequest.addRequestParam("id", commentId);
		createCountRequest.addRequestParam("count_field_name",
				count_field_name);
		createCountRequest.addRequestParam("count_opt", count_opt);
		// Request parameter sent as the integer 1.
		createCountRequest.addRequestParam("asynchronous", 1);

		CommonAsyncConnector commonAsyncConnector = new CommonAsyncConnector(
				this.context);
		commonAsyncConnector
				.setToRenderListener(new IConnectorToRenderListener() {
					// The result callback is empty, so the server response is ignored and the
					// local counts are never reconciled with it.
					@Override
					public void toRender(Map<String, Object> result) {
					}
				});
		// Runs through CommonAsyncConnector, so the click handler returns without waiting for the
		// request.
		commonAsyncConnector.execute(createCountRequest);
	}

	// 获取显示到列表的列表对象
	public List<Map<String, Object>> getVideoCommentsList() {
		return partnerCommentsList;
	}

	// 通过更新数据来更改外部的partnerList数据，进而来刷新适配器中的数据
	public void setVideoCommentsList(
			List<Map<String, Object>> videoCommentsList) {
		// Replaces the list reference only; the adapter is not told to redraw here.
		this.partnerCommentsList = videoCommentsList;
	}

	/**
	 * Caches a row's views so findViewById runs once per inflated row; its tags carry the like and
	 * dislike state between taps.
	 */
	class ItemHolder {
		TextView video_comment_nickname_tv;
		TextView video_comment_text_tv;
		TextView video_comment_create_at_tv;
		ImageView video_comment_user_head_photo_iv;
		ImageView video_comment_likes_count_iv;
		TextView video_comment_likes_count_tv;
		ImageView video_comment_dislikes_count_iv;
		TextView video_comment_dislikes_count_tv;

		LinearLayout video_comment_list_item_ll;
		LinearLayout video_comment_likes_count_ll;
		LinearLayout video_comment_dislikes_count_ll;
	}

	protected void showToast(CharSequence text) {
		// Blank or whitespace-only text is skipped; any other text shows as a short toast centred
		// on screen.
		if (text != null && text.toString().trim().length() != 0) {
			final Toast toast = Toast.makeText(context, text,
					Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}
}
