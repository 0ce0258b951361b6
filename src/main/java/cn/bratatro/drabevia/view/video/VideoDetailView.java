/*
 * Builds the video detail screen inside a VideoDetailActivity from the video map that
 * MyApplication holds. A list header shows the title, tags, a collapsible intro, the presenter
 * card and the share, like and favourite counters. Related videos (searched by the first segment
 * of the video's tag) and comments are requested through addRequestAsyncTask, and every reply
 * comes back to onResponseAsyncTaskRender, which branches on the request ID. The real list adapter
 * is built only after both isRelatedVideoListReady and isVideoCommentListReady are set. Counter
 * changes are written back into the shared video map and sent out as ACTION_UPDATE_VIDEO_INFO
 * broadcasts, and the constructor must call setData before initUI.
 */
package cn.bratatro.drabevia.view.video;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bratatro.common.activity.BaseActivity;
import cn.bratatro.common.component.AutoLoadMoreListView;
import cn.bratatro.common.component.BasicDialog;
import cn.bratatro.common.component.DefaultImageLoadingListener;
import cn.bratatro.common.component.IImageOnLoadingCompleteListener;
import cn.bratatro.common.conn.CommonRequest;
import cn.bratatro.common.util.NetworkUtil;
import cn.bratatro.common.util.OpenFileUtil;
import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.common.util.Validator;
import cn.bratatro.drabevia.MyApplication;
import cn.bratatro.drabevia.activity.PartnerDetailActivity2;
import cn.bratatro.drabevia.activity.VideoDetailActivity;
import cn.bratatro.drabevia.adapter.VideoDetailAdapter;
import cn.bratatro.drabevia.constant.APIKey;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.drabevia.android.app.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Relies on its base view for addRequestAsyncTask, showToast and the performOn* lifecycle hooks it
 * overrides; none of those are defined here.
 */
public class VideoDetailView extends VideoDetailBaseView{

	// delete video comment
	private final static String DELETE_POSITION = "DELETE_POSITION";
	/**
	 * Keys of the extra arguments that deleteComment attaches to the remove request and the
	 * REQUEST_ID_VIDEO_COMMENT_REMOVE branch reads back. DELETE_VIDEO_ID carries the comment's id,
	 * not a video id.
	 */
	private final static String DELETE_VIDEO_ID = "DELETE_VIDEO_ID";

	// 数据处理标识
	private final static int UPDATE_DATA = 100;

	// 相关视频页面的请求码与返回码
	private static final int REQUEST_UPDATE_LIST = 0;
	/**
	 * REQUEST_UPDATE_LIST is passed to startActivityForResult when a related video is opened.
	 * onActivityResult redraws the adapter only when that code comes back paired with
	 * RESULT_UPDATE_LIST.
	 */
	private static final int RESULT_UPDATE_LIST = 1;

	// 收藏状态
	private boolean hasFavoured = false;

	// 点赞状态
	private boolean hasLikes = false;

	// 当前视频的转播数
	private int reposts_count = 0;

	// 当前视频评论数
	private int comments_count = 0;

	// 当前视频收藏量
	private int favourites_count = 0;

	// 点赞量
	private int likes_count = 0;

	// description line count
	private int lineCount = 0;

	// 从心愿列表跳转到相关
	public final static String IS_FROM_WISH_LIST = "IS_FROM_WISH_LIST";
	/**
	 * Intent extra names read in setData. When IS_FROM_PARTNER_DETAIL is true, tapping the
	 * presenter card finishes this activity instead of opening another partner screen.
	 */
	public final static String IS_FROM_PARTNER_DETAIL = "IS_FROM_PARTNER_DETAIL";

	// 当前视频所在视频列表的位置
	private int itemPosition = -1;

	// 简介折叠时显示的行数
	private static final int MIN_LINE = 3;

	// 刷新和加载标识 start
	private boolean isRefreshing = false;

	/**
	 * Together with isRefreshing, keeps fetches from overlapping. onRefresh, onLoadMore and
	 * performLoadMore start a request only when both flags are false, and showVideoAndCommentList
	 * clears both after every call.
	 */
	private boolean isMoreDataLoading = false;

	// 是否从心愿列表点击进入
	private boolean isFromWishList = false;

	/**
	 * Set from the IS_FROM_PARTNER_DETAIL extra and read only by the presenter card's click
	 * handler.
	 */
	private boolean isFromPartnerDetail = false;

	// 刷新和加载标识 end

	// 登录用户信息
	private Map<String, Object> logonUserMap;

	// 登录状态
	private boolean isLogon = false;

	// 当前视频的map
	private Map<String, Object> videoMap;

	// 当前视频id
	private Object videoId;

	/**
	 * Filled only when the user is logged in. It is sent as user_id on like, favourite, follow,
	 * comment and repost requests, and compared as a string with a comment author's id to decide
	 * whether the delete dialog may open.
	 */
	private Object userId;

	// 分割线视图
	private View video_divider_v;

	/**
	 * Inflated from the same divider layout as video_divider_v, but with its comment container
	 * shown. It holds the comment count, input box, send button and user avatar, and goes to the
	 * adapter as the comment section header.
	 */
	private View video_comment_divider_v;
	
	/**
	 * First '/'-separated part of the video tag, used as the related-video search keyword. For
	 * example, "history/ancient" gives "history". When it is empty, no search is sent and the
	 * related list counts as ready straight away.
	 */
	private String relatedVideoTag;

	/**
	 * Header view plus adapter rows. Pull-to-load stays off until a comment page reports
	 * to_be_continued == 1.
	 */
	private AutoLoadMoreListView video_detail_xlv;

	// video detail adapter
	private VideoDetailAdapter videoDetailAdapter;
	
	//partner detail
	private String partnerId;

	// data cache
	private List<Map<String, Object>> relatedVideoList;

	/**
	 * A null list means "rebuild". Whichever response finds it null creates a new list and also
	 * nulls videoDetailAdapter, so showVideoAndCommentList then builds a fresh adapter over the
	 * new list.
	 */
	private List<Map<String, Object>> videoCommentsList;

	/**
	 * Used only to hide the soft keyboard after a comment is posted.
	 */
	private InputMethodManager inputMethodManager;

	/**
	 * Readiness flags for the two lists. Each is cleared when its fetch is sent and set when its
	 * reply arrives, or when no fetch is needed. showVideoAndCommentList builds nothing until both
	 * are true.
	 */
	private boolean isRelatedVideoListReady;

	private boolean isVideoCommentListReady;
	
    /**
     * List header that holds most widgets on this screen. changeFollowButtonStatus and
     * onWindowFocusChanged look up views through it, so it must be assigned before either runs.
     */
    private View video_detail_head_item;

	/** 登录提示对话框生成器 **/
	private BasicDialog.Builder alertLogonDialogBuilder;

	/**
	 * One cancelable dialog reused for submitting comments, deleting comments and following or
	 * unfollowing. Its message is reset before each show, and it is dismissed at the end of every
	 * onResponseAsyncTaskRender call.
	 */
	private ProgressDialog progressDialog;

	private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

	/**
	 * Sets the list's last-refreshed text whenever a non-empty comment or related-video page
	 * arrives.
	 */
	private final SimpleDateFormat refreshTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Assumes the hosting context is a VideoDetailActivity, because it casts getContext() to read
	 * the launch intent.
	 */
	public VideoDetailView(Context context) {
		super(context);
		// Created first, so the dialog already exists when initUI wires the click handlers that
		// show it.
		this.progressDialog = new ProgressDialog(getContext());
		progressDialog.setMessage(getContext().getString(R.string.video_comment_submit_pb_message));
		progressDialog.setCancelable(true);

		this.inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// set data
		Intent intent = ((VideoDetailActivity) getContext()).getIntent();

		// setData fills videoMap, the counters and the flags that initUI reads, so the order of
		// these two calls matters.
		setData(intent);

		// With no video map in MyApplication there is nothing to render, and this view stays
		// empty.
		if (null != videoMap) {
			initUI();
		}
		

		// Builds a prompt dialog with only a title and two buttons; the negative button dismisses
		// it.
		alertLogonDialogBuilder = new BasicDialog.Builder(getContext());
		alertLogonDialogBuilder.setTitle("提示");
		alertLogonDialogBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		alertLogonDialogBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

	}

	/**
	 * Base share link. showShare appends the video id to it for the title, target and site URLs.
	 */
	private static final String SHARE_VIDEO_URL = "http://api.lecture-share.example/share/video/";

	@Override
	public void performOnStart() {
		super.performOnStart();
		ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		cm.getActiveNetworkInfo();
	}

	@Override
	public void performOnResume() {
		super.performOnResume();
	}

	@Override
	public void performOnPause() {
		super.performOnPause();
	}
	
	/**
	 * 接受参数
	 */
	private void setData(Intent intent) {

		// Login state, user id and user map are re-read from MyApplication. When the user is
		// logged out, userId and logonUserMap keep their previous values, which are null on the
		// first call.
		isLogon = MyApplication.getInstance(getContext()).isLogon();

		if (isLogon) {
			userId = MyApplication.getInstance(getContext()).getUserId_2();
			logonUserMap = MyApplication.getInstance(getContext()).getLogonUser();
		}

		// The video arrives through MyApplication's detail map, not the intent. onItemClick sets
		// that map in the same way before it opens a related video.
		videoMap = MyApplication.getInstance(getContext()).getVideoDetailMap();
		if (videoMap != null) {
			videoId = videoMap.get("id");
		
			Map<String,Object> partnerMap = TypeUtil.getMap(videoMap.get("partner"));
			if (partnerMap != null) {
				// A partner map must carry an id, because toString is called on it with no null
				// check.
				partnerId = partnerMap.get("id").toString();
			}
			
			// Each counter is read with a default of 0 when the value is missing.
			reposts_count = TypeUtil.getInteger(videoMap.get("reposts_count"), 0);
			comments_count = TypeUtil.getInteger(videoMap.get("comments_count"), 0);
			favourites_count = TypeUtil.getInteger(videoMap.get("favourites_count"), 0);
			likes_count = TypeUtil.getInteger(videoMap.get("likes_count"), 0);

                        String videoTag = TypeUtil.getString(videoMap.get("tag"), null);
                        if (!TextUtils.isEmpty(videoTag)) {
                                try {
                                        // Keeps the text before the first '/'; a tag with no '/'
                                        // is used whole. A tag made only of slashes splits into an
                                        // empty array, so the index throws and the catch leaves
                                        // relatedVideoTag null, which means no related search is
                                        // sent.
                                        relatedVideoTag = videoTag.split("/")[0];
                                } catch (Exception e) {
                                        e.printStackTrace();
                                }
                        }

			Log.i("VideoDetail", "setData:favourites_count = " + favourites_count);
			Log.i("VideoDetail", "setData:likes_count = " + likes_count);
			// 计数不能为负
			reposts_count = reposts_count < 0 ? 0 : reposts_count;
			comments_count = comments_count < 0 ? 0 : comments_count;
			favourites_count = favourites_count < 0 ? 0 : favourites_count;
			likes_count = likes_count < 0 ? 0 : likes_count;
		}

		// The liked and favoured flags come from per-video state stored locally by MyApplication,
		// defaulting to false.
		if (Validator.isIdValid(videoId)) {
			hasLikes = MyApplication.getInstance(getContext()).isVideoHasLikes(videoId.toString(),false);
			hasFavoured = MyApplication.getInstance(getContext()).isVideoHasFavoured(videoId.toString(),false);
		}

		// Empty lists that only back the placeholder adapter. initUI nulls both again before the
		// real fetches.
		videoCommentsList = new ArrayList<Map<String, Object>>();
		relatedVideoList = new ArrayList<Map<String, Object>>();

		
		// transport data
		isFromWishList = intent.getBooleanExtra(IS_FROM_WISH_LIST, false);
		// Position of this video in the app's shared video list, or -1 when the extra is absent.
		// updateVideoDetail uses it to replace that entry.
		itemPosition = intent.getIntExtra("VIDEO_LIST_ITEM_POSITION", -1); 
		isFromPartnerDetail = intent.getBooleanExtra(IS_FROM_PARTNER_DETAIL, false);
	}

	public static boolean isHasNotifyUsingNetwork = false;

	/**
	 * 初始化界面元素
	 */
	private void initUI() {

		// 加载主container
		View mainView = LayoutInflater.from(getContext()).inflate(
				R.layout.view_video_detail, null);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		// The inflated layout fills this view in both directions.
		addView(mainView, params);

		final String vTitle = TypeUtil.getString(videoMap.get("title"));
		final String vTag = TypeUtil.getString(videoMap.get("tag"));
		final String vIntro = TypeUtil.getString(videoMap.get("intro"));
		String vThumbnailUri = TypeUtil.getString(videoMap
				.get("middle_poster_uri"), "drawable://"
				+ Integer.toString(R.drawable.bg_video_poster_loading));

		// 相关视频列表列表首部
		video_detail_head_item = LayoutInflater.from(getContext()).inflate(
				R.layout.item_head_video_detail2, null);
		
		// Runs right after video_detail_head_item is assigned, because changeFollowButtonStatus,
		// called from inside it, looks up the follow button through that field.
		initActorInfo(video_detail_head_item); 

		// 视频标题
		if (!TextUtils.isEmpty(vTitle)) {
			TextView video_detail_video_title_tv = (TextView) video_detail_head_item
					.findViewById(R.id.video_detail_video_title_tv);
			video_detail_video_title_tv.setText(vTitle);
		}

		// 视频关键字
		if (!TextUtils.isEmpty(vTag)) {
			TextView video_detail_video_tags_tv = (TextView) video_detail_head_item
					.findViewById(R.id.video_detail_video_tags_tv);
			video_detail_video_tags_tv.setText(vTag);
		}

		final TextView video_detail_intro_tv = (TextView) video_detail_head_item
				.findViewById(R.id.video_detail_intro_tv);

		// 展开/收起简介按钮
		final ImageView video_detail_show_video_intro_ib = (ImageView) video_detail_head_item
				.findViewById(R.id.video_detail_show_video_intro_ib);
		
		// 视频介绍
		if (!TextUtils.isEmpty(vIntro)) {
			video_detail_intro_tv.setText(vIntro);
		} else {
			// Without an intro the expand toggle is hidden. onWindowFocusChanged may later set the
			// toggle's visibility again from the measured line count.
			video_detail_show_video_intro_ib.setVisibility(View.GONE);
		}

		video_detail_show_video_intro_ib
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The toggle's tag holds the expanded state, and a missing tag counts as
						// collapsed. Expanding uses lineCount from onWindowFocusChanged and
						// collapsing goes back to MIN_LINE, so a 7-line intro switches between 7
						// and 3 lines.
						boolean isShowing = TypeUtil.getBoolean(
								video_detail_show_video_intro_ib.getTag(),
								false);
						if (!isShowing) {
							video_detail_show_video_intro_ib
									.setImageResource(R.drawable.ic_up_arrow);
							video_detail_intro_tv.setMaxLines(lineCount);

							isShowing = true;
						} else {
							video_detail_show_video_intro_ib
									.setImageResource(R.drawable.ic_down_arrow);
							video_detail_intro_tv.setMaxLines(MIN_LINE);
							isShowing = false;
						}

						video_detail_show_video_intro_ib.setTag(isShowing);

					}
				});

		TextView video_detail_repost_tv = (TextView) video_detail_head_item
				.findViewById(R.id.video_detail_repost_tv);
		// The repost count is set once here; a successful share in showShare increments it.
		video_detail_repost_tv.setText(reposts_count + "");

		// 转播
		RelativeLayout video_detail_repost_rl = (RelativeLayout) video_detail_head_item
				.findViewById(R.id.video_detail_repost_rl);
		video_detail_repost_rl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String actor_name = TypeUtil.getString(
						videoMap.get("actor_name"), "");
				String actor_intro = TypeUtil.getString(videoMap
						.get("actor_intro"));
				String actor_org = TypeUtil
						.getString(videoMap.get("actor_org"));
				// When no organisation is set, the presenter intro takes its place on the
				// presenter line of the share text.
				if (TextUtils.isEmpty(actor_org)) {
					actor_org = actor_intro;
				}
				showShare(vTitle, actor_name, actor_org);
			}
		});

		// 点赞数
		final ImageView video_detail_like_iv = (ImageView) video_detail_head_item
				.findViewById(R.id.video_detail_like_iv);
		final TextView video_detail_like_tv = (TextView) video_detail_head_item
				.findViewById(R.id.video_detail_like_tv);
		video_detail_like_tv.setText(likes_count + "");
		Log.i("VideoDetail", "likes_count = " + likes_count);
		// A zero like count is taken to mean this user has not liked the video, so the local liked
		// flag is reset and stored before the icon is chosen.
		if (likes_count == 0) {
			hasLikes = false;
			MyApplication.getInstance(getContext()).setVideoHasLikes(
					videoId.toString(), hasLikes);
		}

		if (hasLikes) {
			video_detail_like_iv
					.setBackgroundResource(R.drawable.ic_video_detail_like_liked);
		} else {
			video_detail_like_iv
					.setBackgroundResource(R.drawable.ic_video_detail_like_normal);
		}

		// 点赞
		RelativeLayout video_detail_like_rl = (RelativeLayout) video_detail_head_item
				.findViewById(R.id.video_detail_like_rl);
		video_detail_like_rl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// A network state of 0 gets the offline message, and nothing else changes.
				if (NetworkUtil.getNetworkState(getContext()) == 0) {
					showToast(getContext().getString(R.string.video_detail_offline_likes));
				} else {

					if (isLogon) {
						CommonRequest likesRequest = new CommonRequest();

						// Optimistic toggle: the icon, flag and count change before the request
						// goes out, and no response branch reverts them. Unliking only happens
						// while likes_count > 0, so the count goes 5 → 6 on like and back to 5 on
						// unlike, never below 0.
						if (!hasLikes) {
							hasLikes = true;
							likes_count += 1;

							// save changes
							likesRequest.setRequestApiName("/video_like/create");
							video_detail_like_iv
									.setBackgroundResource(R.drawable.ic_video_detail_like_liked);
						} else {
							if (likes_count > 0) {
								hasLikes = false;
								likes_count -= 1;

								// save changes
								likesRequest.setRequestApiName("/video_like/remove");
								video_detail_like_iv
										.setBackgroundResource(R.drawable.ic_video_detail_like_normal);
							}
						}

						// show changes
						if (likes_count >= 0) {
							video_detail_like_tv.setText(likes_count + "");
						}

                                                // The request is sent only with a valid video id and
                                                // carries asynchronous = 1. No request ID is set,
                                                // and none of the branches in
                                                // onResponseAsyncTaskRender handle like replies.
                                                if(Validator.isIdValid(videoId)) {
                                                        likesRequest.addRequestParam("user_id", userId);
                                                        likesRequest.addRequestParam("video_id",
                                                                        videoId);
                                                        likesRequest.addRequestParam("asynchronous", 1);
                                                        addRequestAsyncTask(likesRequest);
                                                }

                                                // The stored liked flag, the shared detail map's
                                                // likes_count and an ACTION_UPDATE_VIDEO_INFO
                                                // broadcast all get the new state. The broadcast
                                                // carries all three counters.
                                                MyApplication.getInstance(getContext())
                                                                .setVideoHasLikes(videoId.toString(),hasLikes);
                                                Map<String,Object> tmpVideoMap = MyApplication.getInstance(getContext()).getVideoDetailMap();
                                                if(tmpVideoMap != null){
                                                        tmpVideoMap.put("likes_count",likes_count);
                                                }
                                                sendUpdateVideoInfoBroadcast(videoId.toString(),reposts_count,likes_count,favourites_count);
                                                // Records an analytics event whether the click liked
                                                // or unliked.
                                                recordVideoEvent("video_likes");
					} else {
						showToast("登录后才能点赞");
					}

				}

			}
		});

		// 收藏数
		final ImageView video_detail_favourites_iv = (ImageView) video_detail_head_item
				.findViewById(R.id.video_detail_favourites_iv);
		final TextView video_detail_favourites_tv = (TextView) video_detail_head_item
				.findViewById(R.id.video_detail_favourites_tv);
		video_detail_favourites_tv.setText(favourites_count + "");
		Log.i("VideoDetail", "favourites_count = " + favourites_count);
		if (favourites_count == 0) {
			hasFavoured = false;
			MyApplication.getInstance(getContext()).setVideoHasFavoured(
					videoId.toString(), hasFavoured);
		}

		if (hasFavoured) {
			video_detail_favourites_iv
					.setBackgroundResource(R.drawable.ic_video_detail_favourites_favoured);
		} else {
			video_detail_favourites_iv
					.setBackgroundResource(R.drawable.ic_individual_center_my_collection);
		}

		// 收藏
		RelativeLayout video_detail_favourites_rl = (RelativeLayout) video_detail_head_item
				.findViewById(R.id.video_detail_favourites_rl);

		video_detail_favourites_rl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (NetworkUtil.getNetworkState(getContext()) == 0) {
					showToast(getContext().getString(R.string.video_detail_offline_favourites));
				} else {
					if (isLogon) {
						// String.valueOf gives the id as text for the locally stored favoured
						// flag.
						String videoID = String.valueOf(videoId);

						CommonRequest favouriteRequest = new CommonRequest();

						// The same optimistic toggle as likes: the count goes up on favouriting
						// and down only while above 0. For example, 3 becomes 4, and then 3 again.
						if (!hasFavoured) {
							hasFavoured = true;
							favourites_count += 1;
							favouriteRequest
									.setRequestApiName("/video_favourite/create");
							// save changes
							video_detail_favourites_iv
									.setBackgroundResource(R.drawable.ic_video_detail_favourites_favoured);
						} else {
							if (favourites_count > 0) {
								hasFavoured = false;
								favourites_count -= 1;
								// save changes
								favouriteRequest
										.setRequestApiName("/video_favourite/remove");
								video_detail_favourites_iv
										.setBackgroundResource(R.drawable.ic_individual_center_my_collection);
							}
						}

						if (favourites_count >= 0) {
							video_detail_favourites_tv.setText(favourites_count
									+ "");
						}

						// recored video favourite notice
						if (!MyApplication.getInstance(getContext()).isHasNewVideoFavourite()) {
							MyApplication.getInstance(getContext()).setHasNewVideoFavourite(true);
						}

                                                // Sent only with a valid video id and with no
                                                // request ID, so no reply branch handles it.
                                                if(Validator.isIdValid(videoId)){
                                                        favouriteRequest.addRequestParam("user_id", userId);
                                                        favouriteRequest.addRequestParam("video_id",
                                                                        videoId);
                                                        favouriteRequest.addRequestParam("asynchronous", 1);
                                                        addRequestAsyncTask(favouriteRequest);
                                                }

                                                // Stores the favoured flag, writes favourites_count
                                                // into the shared map and broadcasts the counters,
                                                // as the like handler does.
                                                MyApplication.getInstance(getContext())
                                                                .setVideoHasFavoured(videoID, hasFavoured);
                                                Map<String,Object> tmpVideoMap = MyApplication.getInstance(getContext()).getVideoDetailMap();
                                                if(tmpVideoMap != null){
                                                        tmpVideoMap.put("favourites_count",favourites_count);
                                                }
                                                sendUpdateVideoInfoBroadcast(videoId.toString(),reposts_count,likes_count,favourites_count);
                                                recordVideoEvent("video_favourites");

					} else {
						showToast("登录后才能收藏");
					}

				}
			}
		});
		
		// show progress
		RelativeLayout video_detail_progress_container_rl = (RelativeLayout) video_detail_head_item
				.findViewById(R.id.video_detail_loading_container_rl);
		// The loading area stays visible until showVideoAndCommentList finds both lists ready.
		video_detail_progress_container_rl.setVisibility(View.VISIBLE);
		
        // placeholder adapter until the lists are loaded
		videoDetailAdapter = new VideoDetailAdapter(getContext(),null,null,relatedVideoList,videoCommentsList);
		// 获取xlv
		video_detail_xlv = (AutoLoadMoreListView) mainView
				.findViewById(R.id.video_detail_xlv);
		video_detail_xlv.addHeaderView(video_detail_head_item);
        video_detail_xlv.setAdapter(videoDetailAdapter);
		// Pull-to-load stays off until a comment reply enables it.
		video_detail_xlv.setPullLoadEnable(false); 
		video_detail_xlv.setXListViewListener(new AutoLoadMoreListView.IAutoLoadMoreListViewListener() {
					// Refresh drops the cached comments and the adapter, so the next reply
					// rebuilds both from offset 0. Related videos are kept. When offline,
					// stopRefresh is called so the spinner does not hang.
					public void onRefresh() {
						if (NetworkUtil.isNetworkAvaliable(getContext())) {
							if (!isRefreshing && !isMoreDataLoading) {
								isRefreshing = true;
								// 销毁缓冲区
								videoCommentsList = null;
								videoDetailAdapter = null;
								video_detail_xlv.setPullLoadEnable(false);
								fetchVideoCommentList(0);
							}
						} else {
							showToast(getContext().getString(R.string.offline_error));
							video_detail_xlv.stopRefresh();
						}

					}

					// Loads the next comment page from the current count as offset; with 20
					// comments loaded, the offset is 20. Pull-refresh is off until
					// onResponseAsyncTaskRender turns it back on at its end.
					public void onLoadMore() {
						if (NetworkUtil.isNetworkAvaliable(getContext())) {
							if (!isRefreshing && !isMoreDataLoading) {
								isMoreDataLoading = true;
								video_detail_xlv.setPullRefreshEnable(false);
								if (videoCommentsList != null) {
									fetchVideoCommentList(videoCommentsList
											.size());
								} else {
									fetchVideoCommentList(0);
								}
							}
						} else {
							showToast(getContext().getString(R.string.offline_error));
							video_detail_xlv.stopLoadMore();
						}

					}
				});

		// fetch related videos
		relatedVideoList = null;
		
		// Nulling both lists and the adapter makes the first replies create new lists, and makes
		// showVideoAndCommentList build the real adapter with the divider views.
		videoDetailAdapter = null;

		// 获取分割线视图
		video_divider_v = LayoutInflater.from(getContext()).inflate(
				R.layout.item_head_video_detail_divider, null);
		// Starts the related-video search, or marks that list ready when there is no tag.
		initRelatedVideoList(video_divider_v);

		// 初始化评论布局 start
		videoCommentsList = null;
		videoDetailAdapter = null;
		
		// 获取分割线视图
		video_comment_divider_v = LayoutInflater.from(getContext()).inflate(
				R.layout.item_head_video_detail_divider, null);
		// Starts the comment fetch, unless comments are closed for this video.
		initVideoCommentList(video_comment_divider_v);
		// 初始化评论布局 end

	}

	/**
	 * Sends an analytics event through MobclickAgent with the video's tag, presenter name and
	 * title as attributes, leaving out any that are empty. Nothing is sent when videoMap is null.
	 */
	private void recordVideoEvent(String event) {
		if (videoMap != null) {
			Map<String, String> videoPlay = new HashMap<String, String>();
			String tag = TypeUtil.getString(videoMap.get("tag"), "");
			if (!TextUtils.isEmpty(tag)) {
				videoPlay.put("视频标签", tag);
			}

			String actorName = TypeUtil.getString(videoMap.get("actor_name"),
					"");
			if (!TextUtils.isEmpty(actorName)) {
				videoPlay.put("主讲人姓名", actorName);
			}

			String title = TypeUtil.getString(videoMap.get("title"), "");
			if (!TextUtils.isEmpty(title)) {
				videoPlay.put("视频标题", title);
			}

			MobclickAgent.onEvent(getContext(), event, videoPlay);
		}
	}

	/**
	 * Intro lines can only be counted after layout, so the first focus change measures them. The
	 * intro view's tag then marks measuring as done, so later focus changes keep the user's
	 * expanded or collapsed choice.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {

		super.onWindowFocusChanged(hasWindowFocus);

		if (null != video_detail_head_item) {

			final TextView video_detail_intro_tv = (TextView) video_detail_head_item
					.findViewById(R.id.video_detail_intro_tv);

			final ImageView video_detail_show_video_intro_ib = (ImageView) video_detail_head_item
					.findViewById(R.id.video_detail_show_video_intro_ib);

			if (null != video_detail_intro_tv
					&& null != video_detail_show_video_intro_ib) {

				boolean isFinishInitIntroTv = TypeUtil.getBoolean(
						video_detail_intro_tv.getTag(), false);
				if (!isFinishInitIntroTv) {
					// 获取行数
					lineCount = video_detail_intro_tv.getLineCount();
					// More than MIN_LINE lines, for example 5, shows the toggle and collapses the
					// intro to 3 lines with a trailing ellipsis. Three or fewer lines hide the
					// toggle.
					if (MIN_LINE < lineCount) {
						video_detail_show_video_intro_ib
								.setVisibility(View.VISIBLE);
						video_detail_intro_tv.setMaxLines(MIN_LINE);
						video_detail_intro_tv
								.setEllipsize(TextUtils.TruncateAt.END);
					} else {
						video_detail_show_video_intro_ib
								.setVisibility(View.GONE);
					}

					// Sets the toggle's state to collapsed and marks the intro as measured.
					video_detail_show_video_intro_ib.setTag(false);
					video_detail_intro_tv.setTag(true);
				}

			}
		}
	}

	/**
	 * Shows the logged-in user's avatar beside the comment box. It tries the thumbnail URI, then
	 * the full photo URI, then the default avatar resource. After loading, a tap opens the full
	 * photo if one exists. It needs video_comment_divider_v to be assigned already.
	 */
	private void loadUserHeadPic() {
		if (isLogon && logonUserMap != null) {
			final ImageView video_comment_input_user_head_iv = (ImageView) video_comment_divider_v
					.findViewById(R.id.video_comment_input_user_head_iv);
			String head_photo_thumbnail_uri = TypeUtil.getString(logonUserMap
					.get("head_photo_thumbnail_uri"));
			final String user_head_photo_uri = TypeUtil.getString(logonUserMap
					.get("head_photo_uri"));
			if (head_photo_thumbnail_uri == null) {
				if (user_head_photo_uri != null) {
					head_photo_thumbnail_uri = user_head_photo_uri;
				} else {
					head_photo_thumbnail_uri = "drawable://"
							+ Integer
									.toString(R.drawable.default_user_head_phote);
				}
			}
			DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
					.cacheOnDisc().cacheInMemory()
					.showImageForEmptyUri(R.drawable.default_user_head_phote)
					.imageScaleType(ImageScaleType.EXACTLY).build();
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.displayImage(head_photo_thumbnail_uri,
					video_comment_input_user_head_iv, imageOptions,
					new DefaultImageLoadingListener(getContext(),
							video_comment_input_user_head_iv,
							new IImageOnLoadingCompleteListener() {
								public void onLoadingComplete(
										ImageView imageView, Bitmap bitmap) {
									video_comment_input_user_head_iv
											.setOnClickListener(new View.OnClickListener() {
												public void onClick(View v) {
													if (user_head_photo_uri != null) {
														OpenFileUtil.openFile(
																getContext(),
																user_head_photo_uri);
													}
												}
											});
								}
							}));
		}
	}

	/**
	 * 初始化心愿提示
	 */
	@SuppressWarnings("unused")
	private void initWishTips() {
		// Opened from the wish list, the wish comes from the shared wish map. Otherwise it is
		// fetched by video id and shown when the REQUEST_ID_WISH_FETCH reply arrives.
		if (isFromWishList) {
			Map<String, Object> wishMap = MyApplication.getInstance(
					getContext()).getShareWishMap();
			initWishInfo(wishMap);
		} else {
			if (Validator.isIdValid(videoId)) {
				fetchWishInfo(videoId.toString());
			}
		}

	}

	/**
	 * 显示视频关联的心愿信息
	 */
	private void initWishInfo(Map<String, Object> wishMap) {
		// The wish banner is made visible only when both the wish title and its author's nickname
		// are non-empty. Otherwise it keeps the visibility set in its layout.
		RelativeLayout video_detail_to_wish_detail_rl = (RelativeLayout) video_detail_head_item
				.findViewById(R.id.video_detail_to_wish_detail_rl);
		String wishUserName = null;
		String wishTitle = null;

		if (wishMap != null) {
			wishTitle = TypeUtil.getString(wishMap.get("title"), "");
			Map<String, Object> userMap = TypeUtil.getMap(wishMap.get("user"));
			if (userMap != null) {
				wishUserName = TypeUtil.getString(userMap.get("nickname"), "");
			}

		}

		if (!TextUtils.isEmpty(wishUserName) && !TextUtils.isEmpty(wishTitle)) {

			TextView video_detail_to_wish_detail_username_tv = (TextView) video_detail_head_item
					.findViewById(R.id.video_detail_to_wish_detail_username_tv);
			final TextView video_detail_to_wish_detail_wish_title_tv = (TextView) video_detail_head_item
					.findViewById(R.id.video_detail_to_wish_detail_wish_title_tv);
			// Underlines the wish title text.
			video_detail_to_wish_detail_wish_title_tv.getPaint().setFlags(
					Paint.UNDERLINE_TEXT_FLAG);

			video_detail_to_wish_detail_username_tv.setText(wishUserName);
			video_detail_to_wish_detail_wish_title_tv.setText(wishTitle);

			video_detail_to_wish_detail_rl
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
						}
					});

			video_detail_to_wish_detail_rl.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 从视频获取心愿详情
	 */
	private void fetchWishInfo(String videoId) {
		// Asks for at most one wish linked to this video, using offset 0 and page size 1, with a
		// fixed status filter.
		CommonRequest fetchWishInfo = new CommonRequest();
		fetchWishInfo.setRequestApiName("/wish/fetch");
		fetchWishInfo.setRequestID("REQUEST_ID_WISH_FETCH");
		fetchWishInfo.addRequestParam("offset", 0);
		fetchWishInfo.addRequestParam("page_size", 1);
		fetchWishInfo.addRequestParam("video_id", videoId);
		fetchWishInfo.addRequestParam("status", 1221);
		addRequestAsyncTask(fetchWishInfo);
	}

	/**
	 * 初始化主讲人信息
	 */
	private void initActorInfo(final View parentView) {
		
		// Fills the presenter card from videoMap's nested partner map. With no partner map, the
		// whole card is hidden in the else branch.
		RelativeLayout partner_info_main_ll = (RelativeLayout) parentView.findViewById(R.id.partner_info_main_ll);
		
		//头像
		ImageView partner_detail_head_iv = (ImageView) parentView.findViewById(R.id.partner_detail_head_iv);
		
		//name
		TextView partner_info_name_tv = (TextView) parentView.findViewById(R.id.partner_info_name_tv);
		
		//org
		TextView partner_info_org_tv = (TextView) parentView.findViewById(R.id.partner_info_org_tv); 
		
		// fans
		TextView partner_fans_count = (TextView) parentView.findViewById(R.id.partner_fans_count);
		
		// like
		Button follow_partner_btn = (Button) parentView.findViewById(R.id.follow_partner_btn);

		
		Map<String,Object> partnerMap = TypeUtil.getMap(videoMap.get("partner"));
		
		if (partnerMap != null) {
			String partnerName = TypeUtil.getString(partnerMap.get("name"));
			
			String partnerOrg = TypeUtil.getString(partnerMap.get("org"));
			
			int partnerFollowCount = TypeUtil.getInteger(partnerMap.get("follows_count"), 0);
			
			String partnerHeadPhotoThumbnailUri = TypeUtil.getString(partnerMap
					.get("head_photo_thumbnail_uri"));
			
			final String partnerHeadPhotoUri = TypeUtil.getString(partnerMap
					.get("head_photo_uri"));
			
			if (Validator.isIdValid(partnerMap.get("id"))) {
				partnerMap.get("id").toString();
			}
			
			// The thumbnail falls back to the full photo URI. If both are missing, the image
			// options show the default avatar, which is also used when loading fails.
			if (partnerHeadPhotoThumbnailUri == null) {
				partnerHeadPhotoThumbnailUri = partnerHeadPhotoUri;
			}
			
			DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
					.cacheOnDisc()
					.showImageForEmptyUri(R.drawable.default_user_head_phote)
					.showImageOnFail(R.drawable.default_user_head_phote).
					imageScaleType(ImageScaleType.EXACTLY).build();
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.displayImage(partnerHeadPhotoThumbnailUri,
					partner_detail_head_iv, imageOptions,
					new DefaultImageLoadingListener(getContext(),
							partner_detail_head_iv));
			
			// 姓名
			if (!TextUtils.isEmpty(partnerName)) {
				partner_info_name_tv.setText(partnerName);
			} else {
				partner_info_name_tv.setText(null);
			}

			// 机构
			if (!TextUtils.isEmpty(partnerOrg)) {
				partner_info_org_tv.setText(partnerOrg);
			} else {
				partner_info_org_tv.setText(null);
			}
			
			// The tag keeps the number itself, so the follow and unfollow replies can add or
			// subtract 1 without parsing the text. For example, 8 becomes 9 after a follow.
			if(partnerFollowCount > 0){
				partner_fans_count.setText(partnerFollowCount+" 粉丝"); 
                partner_fans_count.setTag(partnerFollowCount);
			} else {
				partner_fans_count.setText("0 粉丝");
				partner_fans_count.setTag(0);
			}
			
			//查询本地是否关注 isPartnerHasFollow
			boolean isPartnerFollow = MyApplication.getInstance(getContext()).isPartnerHasFollow(partnerId,false);
			changeFollowButtonStatus(isPartnerFollow);
			
			partner_info_main_ll.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					// When the user came from a partner detail screen, finishing this activity
					// returns there instead of stacking another copy.
					if(isFromPartnerDetail){
						((Activity)getContext()).finish();
					} else {

                                                // Re-reads the partner map at tap time and stores it
                                                // in MyApplication for the next screen. Type 1 opens
                                                // the partner view and type 4 the organisation view;
                                                // any other type starts the activity with no
                                                // detail-type extra.
                                                Map<String,Object> partnerMap = TypeUtil.getMap(videoMap.get("partner"));
                                                if(partnerMap != null){
                                                        int type = TypeUtil
                                                                        .getInteger(partnerMap.get("type"), 1);
                                                        MyApplication.getInstance(getContext())
                                                                        .setPartnerDetailMap(partnerMap);
                                                        Intent openPartnerDetail = new Intent(getContext(),PartnerDetailActivity2.class);
                                                        if(1 == type){
                                                                openPartnerDetail.putExtra(PartnerDetailActivity2.KEY_DETAIL_TYPE, PartnerDetailActivity2.DETAIL_TYPE_PARTNER);
                                                        }else if(4 == type){
                                                                openPartnerDetail.putExtra(PartnerDetailActivity2.KEY_DETAIL_TYPE, PartnerDetailActivity2.DETAIL_TYPE_PARTNER_ORG);
                                                        }
                                                        getContext().startActivity(openPartnerDetail);
                                                }
					}
				
				}
				
			});
				
			follow_partner_btn.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {

					// Requires login and valid partner and user ids; otherwise a failure toast is
					// shown. Following sends the create request at once, while unfollowing asks
					// for confirmation first. The button and fan count change only when a reply
					// with status 0 arrives.
					if (isLogon && Validator.isIdValid(partnerId) && Validator.isIdValid(userId)) {
						
						boolean isPartnerFollow = TypeUtil.getBoolean(v.getTag(),false);
						
						if(!isPartnerFollow){
							if (progressDialog != null) {
								progressDialog.setMessage(getContext().getString(R.string.submit_follow_tips));
								progressDialog.show();
							}
							
							CommonRequest followPartnerRequest = new CommonRequest();
							followPartnerRequest.setRequestApiName("/partner_follow/create");
							followPartnerRequest.setRequestID("REQUEST_ID_PARTNER_FOLLOW_CREATE");
							followPartnerRequest.addRequestParam("partner_id",partnerId.toString());
							followPartnerRequest.addRequestParam("user_id", userId);
							addRequestAsyncTask(followPartnerRequest);
						} else {

                                                        BasicDialog.Builder alertDialogBuilder = new BasicDialog.Builder(
                                                                        getContext());
                                                        alertDialogBuilder.setTitle("提示");
                                                        alertDialogBuilder.setMessage("确定取消对该专家的关注？");
                                                        alertDialogBuilder.setNegativeButton("取消",
                                                                        new DialogInterface.OnClickListener() {
                                                                                public void onClick(DialogInterface dialog,int which) {
                                                                                        dialog.dismiss();
                                                                                }
                                                                        });
                                                        alertDialogBuilder.setPositiveButton("确定",
                                                                        new DialogInterface.OnClickListener() {
                                                                                public void onClick(DialogInterface dialog,int which) {
                                                                                        dialog.dismiss();
                                                                                        if (progressDialog != null) {
                                                                                                progressDialog.setMessage(getContext().getString(R.string.remove_follow_tips));
                                                                                                progressDialog.show();
                                                                                        }
                                                                                        CommonRequest followPartnerRequest = new CommonRequest();
                                                                                        followPartnerRequest.setRequestApiName("/partner_follow/remove");
                                                                                        followPartnerRequest.setRequestID("REQUEST_ID_PARTNER_FOLLOW_REMOVE");
                                                                                        followPartnerRequest.addRequestParam("partner_id",partnerId.toString());
                                                                                        followPartnerRequest.addRequestParam("user_id", userId);
                                                                                        addRequestAsyncTask(followPartnerRequest);
                                                                                }
                                                                        });
                                                        BasicDialog alertDialog = alertDialogBuilder.create();
                                                        alertDialog.show();


                                                }
						
					} else {
						showToast(getContext().getString(R.string.follow_partner_failed));
					}
				}
			});
			
		} else {
			partner_info_main_ll.setVisibility(View.GONE);
		}
		
	}

	/**
	 * Draws the follow button in its followed or unfollowed style and stores that state in the
	 * button's tag, which the click handler reads to choose between follow and unfollow.
	 */
	private void changeFollowButtonStatus(boolean isPartnerFollow) {

                Button follow_partner_btn = (Button) video_detail_head_item.findViewById(R.id.follow_partner_btn);
		
		if(isPartnerFollow){
			follow_partner_btn.setText(getContext().getString(R.string.remove_partner_follow));
			follow_partner_btn.setTextColor(getResources().getColor(android.R.color.white));
			follow_partner_btn.setBackgroundResource(R.drawable.base_red_btn_pressed);
			follow_partner_btn.setCompoundDrawables(null, null, null, null);
		} else {
			Drawable drawableLeft = getResources().getDrawable(R.drawable.ic_plus_red);
			// setCompoundDrawables draws with the drawable's own bounds, so the bounds are set to
			// its minimum size first.
			drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(), drawableLeft.getMinimumHeight());
			follow_partner_btn.setText(getContext().getString(R.string.partner_detail_like_btn_text));
			follow_partner_btn.setTextColor(getResources().getColor(R.color.default_theme));
			follow_partner_btn.setBackgroundResource(R.drawable.base_red_btn);
			follow_partner_btn.setCompoundDrawables(drawableLeft, null, null, null);
		}
		
		follow_partner_btn.setTag(isPartnerFollow);
	}

	/**
	 * 初始化相关视频列表
	 */
	private void initRelatedVideoList(View video_divider_v) {

		// 获取video_comment_container_ll
				LinearLayout video_comment_container_ll = (LinearLayout) 
						video_divider_v.findViewById(R.id.video_detail_comment_container_ll);
				// This divider heads the related videos, so the comment container inside it is
				// hidden.
				if (video_comment_container_ll.getVisibility() == View.VISIBLE) {
					video_comment_container_ll.setVisibility(View.GONE);
				}
		

		// 获取相关视频列表数据
		fetchRelatedVideoList(0, 10);

	}

	/**
	 * 获取相关视频列表数据
	 */
	private void fetchRelatedVideoList(int offset, int pageSize) {
                // Searches available videos by relatedVideoTag, newest first. With no tag, the
                // list is only marked ready, and the comment reply's call to
                // showVideoAndCommentList builds the screen.
                if(!TextUtils.isEmpty(relatedVideoTag)) {
                        isRelatedVideoListReady = false;
                        CommonRequest relatedVideoRequest = new CommonRequest();
                        relatedVideoRequest.setRequestApiName("/video/search");
                        relatedVideoRequest.setRequestID("REQUEST_ID_VIDEO_SEARCH");
                        relatedVideoRequest.addRequestParam("offset", offset);
                        relatedVideoRequest.addRequestParam("page_size", pageSize);
                        relatedVideoRequest.addRequestParam("keyword",relatedVideoTag);
                        relatedVideoRequest.addRequestParam("sort_types", "desc");
                        relatedVideoRequest.addRequestParam("sort_fields", "created_at");
                        relatedVideoRequest.addRequestParam("status",APIKey.VIDEO_AVAILABLE);
                        addRequestAsyncTask(relatedVideoRequest);
                } else {
                        isRelatedVideoListReady = true;
                }
	}

	/**
	 * 初始化评论界面
	 */
	private void initVideoCommentList(View video_comment_divider_v) {

		// 获取视频是否开放评论状态
		int video_comment_available = TypeUtil.getInteger(videoMap
				.get("video_comment_available"), 1);

		// video_comment_available defaults to 1, and 0 means comments are closed: no list, no
		// input wiring, and the screen is shown at once. Any other value takes neither branch,
		// which leaves isVideoCommentListReady false.
		if (video_comment_available == 0) {
			videoCommentsList = null;
			isVideoCommentListReady = true;
			showVideoAndCommentList();
			return;
		} else if (video_comment_available == 1) {

			// 获取video_comment_container_ll
			LinearLayout video_comment_container_ll = (LinearLayout) video_comment_divider_v
					.findViewById(R.id.video_detail_comment_container_ll);
			// This divider heads the comments, so its comment container is made visible.
			if (View.GONE == video_comment_container_ll.getVisibility()) {
				video_comment_container_ll.setVisibility(View.VISIBLE);
			}

			// load user head pic
			loadUserHeadPic();

			final TextView video_comment_comments_count_tv = (TextView) video_comment_divider_v
					.findViewById(R.id.video_comment_comments_count_tv);
			video_comment_comments_count_tv.setText(comments_count + "");

			final EditText video_comment_input_user_input_tv = (EditText) video_comment_divider_v
					.findViewById(R.id.video_comment_input_user_input_tv);

			// While a finger moves in the input box, the parent is asked not to intercept touches,
			// so the box can scroll its own text. Release or cancel hands touches back. Returning
			// false keeps the EditText's normal handling.
			video_comment_input_user_input_tv
					.setOnTouchListener(new View.OnTouchListener() {
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {
							case MotionEvent.ACTION_UP:
							case MotionEvent.ACTION_CANCEL:
								v.getParent()
										.requestDisallowInterceptTouchEvent(
												false);
								break;
							case MotionEvent.ACTION_MOVE:
								v.getParent()
										.requestDisallowInterceptTouchEvent(
												true);
								break;
							}
							return false;
						}
					});

			final Button video_comment_submit_btn = (Button) video_comment_divider_v
					.findViewById(R.id.video_comment_submit_btn);

			video_comment_input_user_input_tv
					.addTextChangedListener(new TextWatcher() {
						public void onTextChanged(CharSequence s, int start,
								int before, int count) {

						}

						public void beforeTextChanged(CharSequence s,
								int start, int count, int after) {

						}

						// Non-empty text switches the send icon to its active look and clears any
						// error. One second later the current text is checked with
						// Validator.isCommentValid, and the length error is shown if it fails.
						// Each edit schedules its own check.
						public void afterTextChanged(Editable s) {
							if (s.toString().length() > 0) {
								video_comment_submit_btn
										.setBackgroundResource(R.drawable.ic_menu_send_focused);
								video_comment_input_user_input_tv.setError(null);

								// 检验输入内容
								video_comment_input_user_input_tv.postDelayed(
										new Runnable() {
											public void run() {
												String userInputText = video_comment_input_user_input_tv
														.getText().toString();
												if (userInputText.length() > 0
														&& !Validator
																.isCommentValid(userInputText)) {
													video_comment_input_user_input_tv
															.setError(getContext()
																	.getString(
																			R.string.video_comment_input_user_input_length_error_title));
												}
											}
										}, 1000);

							} else {
								video_comment_submit_btn
										.setBackgroundResource(R.drawable.ic_menu_send_normal);
							}
						}
					});

			// Checks run in this order: offline, not logged in, empty after trim, invalid user id,
			// invalid comment. Only when all pass are the progress dialog shown and the create
			// request sent.
			video_comment_submit_btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					if (NetworkUtil.getNetworkState(getContext()) == 0) {
						showToast(getContext().getString(R.string.video_detail_offline_comment));
					} else {
						// 提交用户评论
						if (isLogon) {
							String userInputText = video_comment_input_user_input_tv
									.getText().toString().trim();
							if (!TextUtils.isEmpty(userInputText)) {
								if (!Validator.isIdValid(userId)) {
									showToast(getContext().getString(
											R.string.bad_user_id_tip));
								} else if (!Validator
										.isCommentValid(userInputText)) {
									showToast(getContext()
											.getString(
													R.string.video_comment_input_user_input_length_error_title));
								} else {
									// show progressdialog
									if (progressDialog != null) {
										progressDialog
												.setMessage(getContext()
														.getString(
																R.string.video_comment_submit_pb_message));
										progressDialog.show();
									}

									// A fresh random UUID goes with each comment. deleteComment
									// can use it as a second identifier alongside the server id.
									String uuid = UUID.randomUUID().toString();
									CommonRequest submitCommentRequest = new CommonRequest();
									submitCommentRequest.setRequestApiName("/video_comment/create");
									submitCommentRequest.setRequestID("REQUEST_ID_VIDEO_COMMENT_CREATE");
									submitCommentRequest.addRequestParam("user_id", userId);
									submitCommentRequest.addRequestParam("text", userInputText);
									submitCommentRequest.addRequestParam("video_id", videoId);
									submitCommentRequest.addRequestParam("uuid",uuid);
									addRequestAsyncTask(submitCommentRequest);

								}

							} else {
								showToast(getContext()
										.getString(
												R.string.video_comment_input_user_input_empty_error_title));
							}

						} else {
							showToast("登录后才能发表评论");
						}

					}
				}
			});
			// 获取视频评论列表
			fetchVideoCommentList(0);
		}
	}

	/**
	 * 获取视频评论列表
	 */
	private void fetchVideoCommentList(int offset) {
		// Comment pages are always 10 entries long.
		fetchVideoCommentList(offset, 10);
	}

	/**
	 * 获取视频评论列表
	 */
	private void fetchVideoCommentList(int offset, int page_size) {
		// Clears the comments readiness flag, so the adapter is not rebuilt until this page
		// returns. Requests available comments, newest first.
		isVideoCommentListReady = false;
		CommonRequest fetchVideoCommentsRequest = new CommonRequest();
		fetchVideoCommentsRequest.setRequestApiName("/video_comment/fetch");
		fetchVideoCommentsRequest.setRequestID("REQUEST_ID_VIDEO_COMMENT_FETCH");
		fetchVideoCommentsRequest.addRequestParam("video_id", videoId);
		fetchVideoCommentsRequest.addRequestParam("offset", offset);
		fetchVideoCommentsRequest.addRequestParam("page_size", page_size);
		fetchVideoCommentsRequest.addRequestParam("status", APIKey.STATUS_AVAILABLE);
		fetchVideoCommentsRequest.addRequestParam("sort_fields", "created_at");
		fetchVideoCommentsRequest.addRequestParam("sort_types", "desc");
		addRequestAsyncTask(fetchVideoCommentsRequest);
	}

	/**
	 * 删除评论
	 */
	@SuppressWarnings("unchecked")
	private void deleteComment(int position, String userId) {

		// Offline: shows a toast and sends nothing.
		if (NetworkUtil.getNetworkState(getContext()) == 0) {
			showToast(getContext().getString(R.string.offline_error));
		} else {
			Object commentId = null;
			String uuid = null;
			// position is an index into videoCommentsList, not a list row. The item click handler
			// converts it before calling here.
			if (videoCommentsList != null) {
				Map<String, Object> commentMap = TypeUtil
						.getMap(videoCommentsList.get(position));
				if (commentMap != null) {
					commentId = commentMap.get("id");
					uuid = TypeUtil.getString(commentMap.get("uuid"));
				}
			}

			CommonRequest deleteCommentRequest = new CommonRequest();
			deleteCommentRequest.setRequestApiName("/video_comment/remove");
			deleteCommentRequest.setRequestID("REQUEST_ID_VIDEO_COMMENT_REMOVE");

			// A uuid can mark the comment as identified, but the request is sent only when
			// commentId itself is valid.
			boolean isGetId = false;
			if (Validator.isIdValid(commentId)) {
				deleteCommentRequest.addRequestParam("id", commentId.toString());
				isGetId = true;
			} else if (uuid != null) {
				deleteCommentRequest.addRequestParam("uuid", uuid);
				isGetId = true;
			}
			
			if(Validator.isIdValid(videoId)) {
				deleteCommentRequest.addRequestParam("video_id", videoId);
			}
			
			if (Validator.isIdValid(userId)) {
				deleteCommentRequest.addRequestParam("user_id", userId);
			}
			
			if (isGetId && Validator.isIdValid(commentId)) {
				if (progressDialog != null) {
					// progress
					progressDialog.setMessage(getContext().getString(
							R.string.video_comment_delete_pb_message));
					progressDialog.show();
				}
				// The position and the comment id go along as extra arguments, so the remove reply
				// can drop the right entry and clear that comment's local flags.
				deleteCommentRequest.addAdditionalArg(DELETE_POSITION, position);
				deleteCommentRequest.addAdditionalArg(DELETE_VIDEO_ID,
						commentId.toString());
				addRequestAsyncTask(deleteCommentRequest);
			}
		}
	}

	/**
	 * Single handler for every async reply, chosen by the request ID set when each request was
	 * built. A null result skips every branch, but re-enabling pull-refresh and dismissing the
	 * dialog at the end always run.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void onResponseAsyncTaskRender(Map<String, Object> result,
			String requestID,Map<String, Object> additionalArgsMap) {
		if (null != result) {
			if ("REQUEST_ID_VIDEO_COMMENT_FETCH".equals(requestID)) {
				// video comments api
				boolean isPullLoadEnable = false;
				int status = TypeUtil.getInteger(result.get("status"));
				String message = TypeUtil.getString(result.get("message"));
				Map<String, Object> resultMap = TypeUtil.getMap(result.get("result"));
				// A page with status 0 and at least one comment is appended. Load-more is enabled
				// only when to_be_continued is 1, so an empty or failed page turns it off. For
				// example, 10 comments with to_be_continued 1 are appended and pull-load stays on.
				if (status == 0 && resultMap != null) {
					List<Map<String, Object>> videoCommentsTmpList = TypeUtil.getList(resultMap.get("video_comments"));
					if (videoCommentsTmpList != null && videoCommentsTmpList.size() > 0) {
						Map<String, Object> videoMap = TypeUtil.getMap(videoCommentsTmpList
								.get(0).get("video"));
						if (videoCommentsList == null) {
							videoDetailAdapter = null;
							videoCommentsList = new ArrayList<Map<String, Object>>();
						}
						videoCommentsList.addAll(videoCommentsTmpList);

						video_detail_xlv.setRefreshTime(refreshTimeFormat.format(new Date()));
						int to_be_continued = TypeUtil.getInteger(resultMap.get("to_be_continued"),-1);
						if (1 == to_be_continued) {
							isPullLoadEnable = true;
						}
					}
				}

				if (video_detail_xlv != null) {
					video_detail_xlv.setPullLoadEnable(isPullLoadEnable);
				}

				// Marked ready even on a failed or empty page, so the screen does not wait on
				// comments.
				isVideoCommentListReady = true;

				// init video comment list
				showVideoAndCommentList();

			} else if ("REQUEST_ID_VIDEO_SEARCH".equals(requestID)) {
				int status = TypeUtil.getInteger(result.get("status"), -1);
				Map<String, Object> resultMap = TypeUtil.getMap(result
						.get("result"));

				if (status == 0 && resultMap != null) {
					List<Map<String, Object>> relatedVideoTmpList = TypeUtil
							.getList(resultMap.get("videos"), null);

					if (relatedVideoTmpList != null && relatedVideoTmpList.size() > 0) {
						// 移除当前视频
						Map<String, Object> currentVideoTmpMap = null;
							// Drops this video from its own related results by comparing ids as
							// strings. remove(Object) takes out at most one matching entry.
							if (Validator.isIdValid(videoId)) {
								for (Map<String, Object> videoTmpMap : relatedVideoTmpList) {
									Object videoTmpID = videoTmpMap.get("id");
								if (Validator.isIdValid(videoTmpID) && videoId.toString().equals(videoTmpID.toString())) {
									currentVideoTmpMap = videoTmpMap;
								}
							}
						}
						if(currentVideoTmpMap != null){
							relatedVideoTmpList.remove(currentVideoTmpMap);
						}
						
						// Creating a new list also nulls the adapter, so it is rebuilt over that
						// list.
						if (relatedVideoList == null) {
							videoDetailAdapter = null;
							relatedVideoList = new ArrayList<Map<String, Object>>();
						}
						relatedVideoList.addAll(relatedVideoTmpList);
						video_detail_xlv.setRefreshTime(refreshTimeFormat.format(new Date()));
						int to_be_continued = TypeUtil.getInteger(resultMap.get("to_be_continued"),-1);
						
						// The continuation flag is stored on the last related video as a boolean,
						// so it travels with the data given to the adapter. Earlier pages' last
						// items keep the value they were given.
						if (!relatedVideoList.isEmpty()) {
							Map<String, Object> footerVideoMap = relatedVideoList.get(relatedVideoList.size() - 1);
							footerVideoMap.put("to_be_continued", to_be_continued == 1);
						}
					}
				}

				// Marked ready whatever the reply held, so the comment side alone decides when the
				// screen is built.
				isRelatedVideoListReady = true;

				showVideoAndCommentList();
			} else if ("REQUEST_ID_VIDEO_COMMENT_CREATE".equals(requestID)) {
				int status = TypeUtil.getInteger(result.get("status"), -1);
				Map<String, Object> resultMap = TypeUtil
						.getMap(result.get("result"));

				// On success the count goes up by one (12 becomes 13), the input is cleared, the
				// keyboard is hidden, the new comment is inserted at the top and the list is
				// redrawn. Any other outcome shows the error toast.
				if (status == 0 && resultMap != null) {

					Map<String, Object> videoCommentMap = TypeUtil
							.getMap(resultMap.get("video_comment"));
					if (videoCommentMap != null) {

                                                TextView video_comment_comments_count_tv = (TextView) video_comment_divider_v.findViewById(R.id.video_comment_comments_count_tv);
                                                video_comment_comments_count_tv.setText((comments_count += 1)
                                                                + "");

                                                // 清空
                                                EditText video_comment_input_user_input_tv = (EditText) video_comment_divider_v.findViewById(R.id.video_comment_input_user_input_tv);
                                                video_comment_input_user_input_tv.setText("");
                                                video_comment_input_user_input_tv.clearFocus();
                                                inputMethodManager.hideSoftInputFromWindow(
                                                                video_comment_input_user_input_tv.getWindowToken(), 0);

                                                // Creates the list when a refresh has cleared it,
                                                // nulling the adapter so showVideoAndCommentList
                                                // rebuilds it.
                                                if (videoCommentsList == null) {
                                                        videoDetailAdapter = null;
                                                        videoCommentsList = new ArrayList<Map<String, Object>>();
                                                }

                                                videoCommentsList.add(0, videoCommentMap);

                                                isVideoCommentListReady = true;

                                                showVideoAndCommentList();
                                                // The new count is written into the shared detail
                                                // map so other screens reading it see the change.
                                                MyApplication.getInstance(getContext())
                                                                .getVideoDetailMap()
                                                                .put("comments_count", comments_count);
                                                showToast(getContext()
                                                                .getString(
                                                                                R.string.video_comment_input_user_input_successful_title));
                                        } else {
                                                showToast(getContext()
                                                                .getString(
                                                                                R.string.video_comment_input_user_input_error_title));
                                        }
                                } else {
                                        showToast(getContext().getString(R.string.video_comment_input_user_input_error_title));
                                }

                        } else if ("REQUEST_ID_VIDEO_COMMENT_REMOVE".equals(requestID)) {
                                // delete comment result processing
                                int status = TypeUtil.getInteger(result.get("status"));
                                String message = TypeUtil.getString(result.get("message"));
                                Map<String, Object> resultMap = TypeUtil.getMap(result.get("result"));

                                // A failed status or a missing result shows the failure toast. A
                                // success that fails the checks below shows nothing.
                                if (status == 0 && resultMap != null) {
                                        int affected_rows_count = TypeUtil.getInteger(
                                                        resultMap.get("affected_rows_count"), 0);
                                        int deletePosition = TypeUtil.getInteger(
                                                        additionalArgsMap.get(DELETE_POSITION), -1);
                                        String videoCommentId = TypeUtil.getString(
                                                        additionalArgsMap.get(DELETE_VIDEO_ID), "");

                                        // Removes the entry only while the saved position is still
                                        // in range and the server reports at least one affected
                                        // row. For example, position 2 of 5 comments drops the
                                        // third one, and comments_count goes from 37 to 36
                                        // independently of the list size.
                                        if (deletePosition >= 0
                                                        && deletePosition < videoCommentsList.size()
                                                        && affected_rows_count > 0
                                                        && !TextUtils.isEmpty(videoCommentId)) {
                                                videoCommentsList.remove(deletePosition);
                                                TextView video_comment_comments_count_tv = (TextView) video_comment_divider_v.findViewById(R.id.video_comment_comments_count_tv);
                                                video_comment_comments_count_tv.setText((comments_count -= 1)
                                                                + "");
                                                isVideoCommentListReady = true;
                                                showVideoAndCommentList();
                                                MyApplication.getInstance(getContext())
                                                                .getVideoDetailMap()
                                                                .put("comments_count", comments_count);
                                                // Clears the locally stored like and dislike flags
                                                // of the deleted comment.
                                                MyApplication.getInstance(getContext())
                                                                .setVideoCommentLikes(videoCommentId,false);
                                                MyApplication.getInstance(getContext())
                                                                .setVideoCommentDislikes(
                                                                                videoCommentId, false);
                                                // show toast
                                                showToast(getContext()
                                                                .getString(
                                                                                R.string.video_comment_delete_successful_tip));
                                        }

                                } else {
                                        showToast(getContext()
                                                        .getString(
                                                                        R.string.video_comment_delete_fail_tip));
                                }
                        } else if("REQUEST_ID_WISH_FETCH".equals(requestID)){
                                
                                // Takes the first wish returned, marks it as not allowing
                                // comments, shows it in the banner and stores it as the shared
                                // wish map.
                                int status = TypeUtil.getInteger(result.get("status"), -1);
                                Map<String,Object> resultMap = TypeUtil.getMap(result.get("result"));
                                if(status == 0 && resultMap != null){
                                        List<Map<String,Object>> wishList = TypeUtil.getList(resultMap.get("wishes"));
                                        if(wishList != null && wishList.size() > 0){
                                                Map<String,Object> wishMap = wishList.get(0);
                                                if(wishMap != null){
                                                        wishMap.put("wish_user_comment_permit",false);
                                                        initWishInfo(wishMap);
                                                        MyApplication.getInstance(getContext()).setShareWishMap(wishMap);
                                                }
                                        }
                                }
                        } else if("REQUEST_ID_PARTNER_FOLLOW_CREATE".equals(requestID)){
                                // Status 0 switches the button to followed, stores the state,
                                // raises the fan count held in the tag by one (8 becomes 9) and
                                // broadcasts the new count. Any other status changes nothing.
                                if(result != null){
                                        int status = TypeUtil.getInteger(result.get("status"), -1);
                                        if(status == 0){
                                                changeFollowButtonStatus(true);
                                                MyApplication.getInstance(getContext()).setPartnerHasFollow(partnerId.toString(), true);
                                                
                                                TextView partner_fans_count = (TextView) video_detail_head_item.findViewById(R.id.partner_fans_count);
                                                int fanCount = TypeUtil.getInteger(partner_fans_count.getTag(), 0);
                                                fanCount += 1;
                                                partner_fans_count.setText(fanCount+" 粉丝"); 
                                                partner_fans_count.setTag(fanCount);
                                                sendUpdatePartnerInfoBroadcast(partnerId, fanCount);
                                                
                                                showToast(getContext().getString(R.string.follow_partner_successful));
                                        }
                                }
                        } else if("REQUEST_ID_PARTNER_FOLLOW_REMOVE".equals(requestID)){
                                // The fan count drops only while above 0. The broadcast is sent
                                // with the resulting count, which may be unchanged at 0.
                                if(result != null){
                                        int status = TypeUtil.getInteger(result.get("status"), -1);
                                        if(status == 0){
                                                changeFollowButtonStatus(false);
                                                MyApplication.getInstance(getContext()).setPartnerHasFollow(partnerId.toString(), false);
                                                
                                                TextView partner_fans_count = (TextView) video_detail_head_item.findViewById(R.id.partner_fans_count);
                                                int fanCount = TypeUtil.getInteger(partner_fans_count.getTag(), 0);
                                                if(fanCount > 0){
                                                        fanCount -= 1;
                                                        partner_fans_count.setText(fanCount+" 粉丝"); 
                                                        partner_fans_count.setTag(fanCount);
                                                }
                        
                                                sendUpdatePartnerInfoBroadcast(partnerId, fanCount);
                                                showToast(getContext().getString(R.string.remove_partner_successful));
                                        }
                                }
                        } else if("REQUEST_ID_PARTNER_FOLLOW_FETCH".equals(requestID)){
                                // Only a status of 0 changes the button, to its followed style.
                                int status= TypeUtil.getInteger(result.get("status"));
                                Log.i("PartnerFollow","status"+status);
                                if (status == 0) {
                                        
                                        changeFollowButtonStatus(true);
                                        
                                }
                        } 
                }
                
              // Turns pull-refresh back on after onLoadMore turned it off, and closes any progress
              // dialog.
              video_detail_xlv.setPullRefreshEnable(true);
              if(progressDialog != null){
        		 if(progressDialog.isShowing()){
        			 progressDialog.dismiss();
        		 }
			}
        }
	
	//显示界面listview
	private void showVideoAndCommentList() {

		// Builds or refreshes the list only after both readiness flags are set, then hides the
		// loading area.
		if (isRelatedVideoListReady && isVideoCommentListReady) {

			RelativeLayout video_detail_progress_container_rl = (RelativeLayout) video_detail_head_item
					.findViewById(R.id.video_detail_loading_container_rl);
			video_detail_progress_container_rl.setVisibility(View.GONE);
			
			// With no related videos, the adapter gets null in place of the related-videos
			// divider.
			if (relatedVideoList == null) {
				video_divider_v = null;
			}

			// A null adapter means a list was recreated, so a new adapter is built over the
			// current lists and divider views. Otherwise the existing adapter is only notified.
			if (videoDetailAdapter == null) {
				videoDetailAdapter = new VideoDetailAdapter(getContext(),video_divider_v,video_comment_divider_v,relatedVideoList,videoCommentsList);

				videoDetailAdapter.setOnLoadMoreListener(new VideoDetailAdapter.LoadMoreListener() {
					
					@Override
					public void performLoadMore(int type) {
						// Type 1 asks for the next related page, using the current related count
						// as the offset. For example, 10 loaded gives offset 10.
						switch (type) {
						case 1: {
							if (!isRefreshing && !isMoreDataLoading) {
                                                                isMoreDataLoading = true;
                                                                if (relatedVideoList != null) {
                                                                        fetchRelatedVideoList(relatedVideoList.size(), 10);
                                                                } else {
                                                                        fetchRelatedVideoList(0, 10);
                                                                }
                                                        }
                                                        break;
                                                }
                                                default:
                                                        break;
                                                }
                                        }
                                });
				
				video_detail_xlv.setAdapter(videoDetailAdapter);
				
				// Subtracts the list's header rows to get the adapter index.
				video_detail_xlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (null != videoDetailAdapter) {
							final int index = position
									- ((ListView) parent).getHeaderViewsCount();
							if (index >= 0
									&& index < videoDetailAdapter.getCount()) {
								int itemType = videoDetailAdapter
										.getItemViewType(index);

								switch (itemType) {
								// A related video becomes the shared detail map before a new
								// detail activity opens. When the host is a BaseActivity, it
								// starts that activity for a result and finishes the current one.
								case 1:
									Map<String, Object> videoDetailMap = videoDetailAdapter
											.getItem(index);
									if (videoDetailMap != null) {

										MyApplication

										.getInstance(getContext())
												.setVideoDetailMap(
														videoDetailMap);
										Intent openVideoDetailIntent = new Intent(
												getContext(),
												VideoDetailActivity.class);
										openVideoDetailIntent
												.putExtra(
														"TYPE_MEDIA_PLAYER",
														"TYPE_COMPLEX_MEDIA_PLAYER");
										
										Context mContext = getContext();
										if(mContext instanceof BaseActivity){
											((BaseActivity)mContext).startActivityForResult(openVideoDetailIntent, REQUEST_UPDATE_LIST);
											((BaseActivity) mContext).finish();
										} else {
											mContext.startActivity(openVideoDetailIntent);
										}
										
									}
									break;
								// A comment row opens the delete dialog only for a logged-in user
								// whose id matches the comment author's id.
								case 3: {
									if (isLogon) {
										boolean isMyComment = false;
										Object commentUserId = null;
										Map<String, Object> commentMap = videoDetailAdapter.getItem(index);
										if (commentMap != null) {
											Map<String, Object> userMap = TypeUtil.getMap(commentMap.get("user"));
											if (userMap != null) {
												commentUserId = userMap.get("id");
											}
										}

										if (Validator.isIdValid(userId) && Validator.isIdValid(commentUserId) && userId.toString().equals(commentUserId.toString())) {
											isMyComment = true;
										}

										if (isMyComment) {
											BasicDialog.Builder itemDialogBuilder = new BasicDialog.Builder(
													getContext());
											View dialogView = LayoutInflater
													.from(getContext())
													.inflate(
															R.layout.dialog_delete_comment_ll,
															null);
											itemDialogBuilder
													.setContentView(dialogView);
											final BasicDialog deleteDialog = itemDialogBuilder
													.create();

											TextView dialog_delete_comment_tv = (TextView) dialogView
													.findViewById(R.id.dialog_delete_comment_tv);
											
                                                                                        dialog_delete_comment_tv.setOnClickListener(new View.OnClickListener() {
                                                                                                public void onClick(View v) {
                                                                                                        deleteDialog.dismiss();
                                                                                                        // Turns the row index into a comment index by
                                                                                                        // subtracting the rows before the comments. For
                                                                                                        // example, 1 related header + 10 videos + 1 comment
                                                                                                        // header = 12, so row 14 becomes comment 2.
                                                                                                        int unAddedCount = videoDetailAdapter.getVideoHeadCount() + videoDetailAdapter.getVideoCount() + videoDetailAdapter.getVideoCommentHeaderCount();
                                                                                                        deleteComment(index - unAddedCount, userId.toString());
                                                                                                }
                                                                                        });
                                                                                        deleteDialog.show();
                                                                                }

                                                        }

				                        break;
				                }
                                                default:
                                                        break;
                                                }
                                        }
                                }
                        }
                        });

                } else {
                        videoDetailAdapter.notifyDataSetChanged();
                }
        }

                // Runs on every call, even before both lists are ready, so the loading flags clear
                // and both spinners stop after each reply.
                isRefreshing = false;
                isMoreDataLoading = false;
               
                video_detail_xlv.stopLoadMore();
                video_detail_xlv.stopRefresh();

        }
        /**
         * Share text holds the app name and video title, a presenter line only when both name and
         * organisation are non-empty, and the video's share link. The middle-size poster is
         * preferred, with the thumbnail as fallback. Only onComplete acts; error and cancel do
         * nothing.
         */
        private void showShare(String videoTitle,String actorName,String actorIntro) {

                String thumbnail_poster_uri = TypeUtil.getString(videoMap.get("thumbnail_poster_uri"));
                String middle_poster_uri = TypeUtil.getString(videoMap.get("middle_poster_uri"));
                
                StringBuffer shareTextSB = new StringBuffer();
                shareTextSB.append("我在“"+getContext().getString(R.string.app_name)+"”看到一个关于《"+videoTitle+"》的视频，很不错。\n");
                if(!TextUtils.isEmpty(actorName) && !TextUtils.isEmpty(actorIntro)){
                        shareTextSB.append("主讲人："+actorName+" "+actorIntro); 
                }
                shareTextSB.append("\n点击查看：http://api.lecture-share.example/share/video/"+videoId+"\n");
                
                OnekeyShare oks = new OnekeyShare();
                // 关闭sso授权
                oks.disableSSOWhenAuthorize();
                // title标题
                oks.setTitle(getContext().getString(R.string.app_name)+" | " + videoTitle);
                // titleUrl是标题的网络链接
                oks.setTitleUrl(SHARE_VIDEO_URL + videoId);
                // text是分享文本
                oks.setText(shareTextSB.toString());
                
                // 优先使用中等尺寸海报
                if (!TextUtils.isEmpty(middle_poster_uri)) {
                        oks.setImageUrl(middle_poster_uri);
                } else {
                        oks.setImageUrl(thumbnail_poster_uri);
                }
                oks.setUrl(SHARE_VIDEO_URL + videoId);
                // site是分享此内容的网站名称
                oks.setSite(getContext().getString(R.string.app_name));
                // siteUrl是分享此内容的网站地址
                oks.setSiteUrl(SHARE_VIDEO_URL + videoId);

                // 设置自定义的外部回调
                oks.setCallback(new PlatformActionListener() {


									public void onError(Platform platform, int arg1,
											Throwable arg2) {
	
									}

									public void onComplete(Platform platform, int arg1,
											HashMap<String, Object> arg2) {

											// After a share completes while online, it records
											// analytics and sends the repost request, with user_id
											// when logged in. The repost count then goes up (4
											// becomes 5) in the view, the shared map and a
											// broadcast.
											Log.i("VideoDetail", "Plateform = "+platform.getName()+",arg1 = "+arg1);
                                                                                //share success
                                                                                if (NetworkUtil.getNetworkState(getContext()) != 0) {
                                                                                        // record request repost req
                                                                                        recordVideoEvent("video_repost");

                                                                                        CommonRequest repostRecordRequest = new CommonRequest();
                                                                                        if(Validator.isIdValid(videoId)) {
                                                                                                repostRecordRequest.setRequestApiName("/video_repost/create");
                                                                                                repostRecordRequest.setRequestID("REQUEST_ID_VIDEO_REPOST_CREATE");
                                                                                                repostRecordRequest.addRequestParam("video_id", videoId);
                                                                                                repostRecordRequest.addRequestParam("asynchronous", 1);

                                                                                                if (isLogon) {
                                                                                                        repostRecordRequest.addRequestParam("user_id", userId);
                                                                                                }
                                                                                                addRequestAsyncTask(repostRecordRequest);
                                                                                        }

                                                                                        TextView video_detail_repost_tv = (TextView) findViewById(R.id.video_detail_repost_tv);
                                                                                        video_detail_repost_tv
                                                                                                        .setText((++reposts_count) + "");
                                                                                        Map<String,Object> tmpVideoMap = MyApplication.getInstance(getContext()).getVideoDetailMap();
                                                                                        if(tmpVideoMap != null){
                                                                                                tmpVideoMap.put("reposts_count",reposts_count);
                                                                                        }
                                                                                        sendUpdateVideoInfoBroadcast(videoId.toString(),reposts_count,likes_count,favourites_count);
                                                                                }

                                                                        }

                                                                public void onCancel(Platform platform, int arg1) {

                                                                }
                                                });
                                // 启动分享
                                oks.show(getContext());
        }
	
	/**
	 * Applies a newer copy of this video only when its id matches. A count of -1 marks a value as
	 * missing and leaves that counter unchanged. When itemPosition is known and in range, the map
	 * also replaces that entry in the shared video list.
	 */
	private void updateVideoDetail(Map<String,Object> videoMap){
		if(videoMap != null) {
			String tmpVideoId = videoMap.get("id").toString();
			if(videoId.toString().equals(tmpVideoId)){
				//update UI
				int videoCommentCount =TypeUtil.getInteger(videoMap.get("comments_count"), -1);
				int videoRepostCount =TypeUtil.getInteger(videoMap.get("reposts_count"), -1);
				int videoFavouritesCount =TypeUtil.getInteger(videoMap.get("favourites_count"), -1);
				int videoLikesCount =TypeUtil.getInteger(videoMap.get("likes_count"), -1);
				if(-1 != videoCommentCount){
					comments_count= videoCommentCount;
					TextView video_comment_comments_count_tv = (TextView) findViewById(R.id.video_comment_comments_count_tv);
					video_comment_comments_count_tv.setText(comments_count+"");
				} 
				if(-1 != videoRepostCount){
					reposts_count = videoRepostCount;
					TextView video_detail_repost_tv = (TextView) findViewById(R.id.video_detail_repost_tv);
					video_detail_repost_tv.setText(reposts_count+"");
				}
				if(-1 != videoFavouritesCount){
					favourites_count = videoFavouritesCount;
					TextView video_detail_favourites_tv = (TextView) findViewById(R.id.video_detail_favourites_tv);
					video_detail_favourites_tv.setText(favourites_count+"");
				}
				if(-1 != videoLikesCount){
					likes_count = videoLikesCount;
					TextView video_detail_like_tv = (TextView) findViewById(R.id.video_detail_like_tv);
					video_detail_like_tv.setText(likes_count+"");
				}
				
				if(-1 != itemPosition){
					
					Log.i("VideoDetail", "itemPosition = "+itemPosition);
					MyApplication.getInstance(getContext()).setVideoDetailMap(videoMap);
					List<Map<String, Object>> videoList = MyApplication.getInstance(getContext()).getVideoList();
					if(videoList != null &&  videoList.size() > 0){
						if(itemPosition < videoList.size()){
							videoList.remove(itemPosition);
							videoList.add(itemPosition,videoMap);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Flattens a value into ContentValues. Strings and integers are stored under key, and nested
	 * maps recurse with their own keys, so the outer key is dropped and inner keys can overwrite
	 * earlier ones. For example, {"partner":{"name":"A"}} stores name=A. Other types and nulls are
	 * skipped.
	 */
	private void saveValues(ContentValues values,String key,Object value){
		if(null != value && value instanceof String){
			values.put(key,TypeUtil.getString(value, ""));
		}else if(null != value && value instanceof Integer){
			values.put(key, TypeUtil.getInteger(value, 0));
		} else if(null != value && value instanceof Map){
			Map<String,Object> tmpMap = TypeUtil.getMap(value);
			if(tmpMap != null){
				for(String mapKey : tmpMap.keySet()){
					Object buf = tmpMap.get(mapKey);
					saveValues(values,mapKey,buf);
				}
			}
		}
	}
	
	/**
	 * Sends the video id and all three counters in a bundle under KEY_VIDEO_INFO_BUNDLE.
	 */
	private void sendUpdateVideoInfoBroadcast(String videoId,int repostCount,int likesCount,int favouritesCount){
		Intent intent = new Intent();
    	intent.setAction("ACTION_UPDATE_VIDEO_INFO");
		Bundle videoInfoBundle = new Bundle();
		videoInfoBundle.putString("video_id",videoId);
		videoInfoBundle.putInt("reposts_count",repostCount);
		videoInfoBundle.putInt("likes_count",likesCount);
		videoInfoBundle.putInt("favourites_count",favouritesCount);
    	intent.putExtra("KEY_VIDEO_INFO_BUNDLE", videoInfoBundle);
    	getContext().sendBroadcast(intent);
	}
	
	/**
	 * Uses the same action and extra key as the video broadcast but with partner_id and
	 * follows_count, so receivers can tell the two apart only by the keys present.
	 */
	private void sendUpdatePartnerInfoBroadcast(String partnerId,int followCount){
		Intent intent = new Intent();
    	intent.setAction("ACTION_UPDATE_VIDEO_INFO");
		Bundle partnerInfoBundle = new Bundle();
		partnerInfoBundle.putString("partner_id",partnerId);
		partnerInfoBundle.putInt("follows_count",followCount);
    	intent.putExtra("KEY_VIDEO_INFO_BUNDLE", partnerInfoBundle);
    	getContext().sendBroadcast(intent);
	}
	
	/**
	 * When request code UPDATE_DATA comes back, it re-reads login, user and per-video like and
	 * favourite state, then redraws both icons and the comment avatar.
	 */
	@Override
	public void performOnActivityResult(int requestCode, int resultCode, Intent data) {
		 //从控制器获取返回结果
		if(requestCode == UPDATE_DATA){
			logonUserMap = MyApplication.getInstance(getContext()).getLogonUser();
			isLogon = MyApplication.getInstance(getContext()).isLogon();
			userId = MyApplication.getInstance(getContext()).getUserId_2();
			hasLikes = MyApplication.getInstance(getContext()).isVideoHasLikes(videoId.toString(),false);
			hasFavoured = MyApplication.getInstance(getContext()).isVideoHasFavoured(videoId.toString(),false);
				
			// 点赞状态
			ImageView video_detail_like_iv = (ImageView) findViewById(R.id.video_detail_like_iv);
			
			if (hasLikes) {
				video_detail_like_iv
						.setBackgroundResource(R.drawable.ic_video_detail_like_liked);
			} else {
				video_detail_like_iv
						.setBackgroundResource(R.drawable.ic_video_detail_like_normal);
			}
			
			// 收藏
			ImageView video_detail_favourites_iv = (ImageView) findViewById(R.id.video_detail_favourites_iv);
			
			if (hasFavoured) {
				video_detail_favourites_iv.setBackgroundResource(R.drawable.ic_video_detail_favourites_favoured);
			} else {
				video_detail_favourites_iv.setBackgroundResource(R.drawable.ic_video_detail_favourites_normal);
			}
			// loadHeadPic
			loadUserHeadPic();
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Logs both codes before checking them.
		Log.i("VideoDetail", "requestCode = "+requestCode);
		Log.i("VideoDetail", "resultCode = "+resultCode);
		// Only the related-list request code with the matching result code redraws the list.
		if(requestCode == REQUEST_UPDATE_LIST && resultCode == RESULT_UPDATE_LIST){
			if(videoDetailAdapter != null){
				videoDetailAdapter.notifyDataSetChanged();
			}
		}
	}
	
}
