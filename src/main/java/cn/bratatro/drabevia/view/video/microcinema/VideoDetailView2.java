/*
 * Shows one video's detail page inside VideoDetailActivity. A list header carries the title, tags,
 * a collapsible intro, the partner card, like, favourite and share counters, and an optional
 * micro-cinema vote bar; below it come related videos and comments. The constructor reads the
 * video map from MyApplication through setData, then initUI builds the header and starts two async
 * requests: a related-video search by the first tag segment and the first comment page. Responses
 * come back in onResponseAsyncTaskRender, matched by request ID. Two readiness flags hold back
 * showVideoAndCommentList until both lists have answered. Changed counters are written back into
 * the shared video map and broadcast so other screens can update.
 */
package cn.bratatro.drabevia.view.video.microcinema;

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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import cn.bratatro.drabevia.view.video.VideoDetailBaseView;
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
 * Requests go out through the inherited addRequestAsyncTask. Their results are handled in
 * onResponseAsyncTaskRender, which tells them apart by the request ID set on each CommonRequest.
 * Requests sent without an ID (likes, favourites, reposts) match no branch there; only the shared
 * cleanup at its end runs for them.
 */
public class VideoDetailView2 extends VideoDetailBaseView {
	public static boolean isHasNotifyUsingNetwork = false;
	/**
	 * Intent extra keys read in setData; they change where the wish row and the partner card lead.
	 */
	public static final String IS_FROM_WISH_LIST = "IS_FROM_WISH_LIST";
	public static final String IS_FROM_PARTNER_DETAIL = "IS_FROM_PARTNER_DETAIL";
	/**
	 * Number of intro lines shown while collapsed, applied in onWindowFocusChanged.
	 */
	private static final int MIN_LINE = 3;
	/**
	 * Request code handled by performOnActivityResult to reload login state and the like and
	 * favourite icons.
	 */
	private static final int UPDATE_DATA = 100;
	/**
	 * Prefix of every share link; showShare appends videoId to it for the title link, page link
	 * and site link.
	 */
	private static final String SHARE_VIDEO_URL = "http://api.videoshare.example/app/video/share/";
	/**
	 * Keys under which deleteComment attaches the list position and comment id to the remove
	 * request, so the response handler knows which row to drop.
	 */
	private static final String DELETE_POSITION = "DELETE_POSITION";
	private static final String DELETE_VIDEO_ID = "DELETE_VIDEO_ID";
	private Map<String, Object> logonUserMap;
	/**
	 * The shared map from MyApplication. Counters, vote state, tag and partner id are all derived
	 * from it in setData, and initUI is skipped when it is null.
	 */
	private Map<String, Object> videoMap;
	/**
	 * Set to null in initUI so the first response creates a fresh list. A null list also marks
	 * that the adapter must be rebuilt.
	 */
	private List<Map<String, Object>> relatedVideoList;
	private List<Map<String, Object>> videoCommentsList;

	/**
	 * Both flags must be true before showVideoAndCommentList builds or refreshes the adapter. Each
	 * fetch clears its flag and each response sets it again.
	 */
	private boolean isRelatedVideoListReady;
	private boolean isVideoCommentListReady;
	private boolean hasLikes = false;
	private boolean hasFavoured = false;

	private String partnerId;
	private Object userId;
	private Object videoId;
	private String relatedVideoTag;
	/**
	 * Counts how many times the current video was taken out of a search page. It is added back to
	 * the related-video offset so paging stays aligned with the server.
	 */
	private int relatedVideoRemovedCount = 0;
	/**
	 * Fallback used when the video map has no activity_id; it is sent with the vote request.
	 */
	private String activityID = "11";
	private String activityVideoID = null;
	public static final String IS_MICROCINEMA = "IS_MICROCINEMA";
	private boolean isMicroCinema = false;
	private boolean hasVoted = false;
	private boolean hasGivenMicrocinemaVoted = false;
	/**
	 * Vote bar progress and maximum. Both are clamped to zero or more in
	 * changeMicrocinemaVoteStatus; a successful vote raises videoVoteCount by one.
	 */
	private int videoVoteCount = 0;
	private int maxVoteCount = 0;
	private int reposts_count = 0;
	private int comments_count = 0;
	private int favourites_count = 0;
	private int likes_count = 0;
	/**
	 * Full intro line count measured once in onWindowFocusChanged; the expand toggle restores the
	 * intro to this many lines.
	 */
	private int lineCount = 0;
	/**
	 * Index of this video in MyApplication's video list, from the intent; -1 when absent.
	 * updateVideoDetail replaces only that slot.
	 */
	private int itemPosition = -1;
	private boolean isLogon = false;
	/**
	 * Guards against overlapping refresh and load-more requests. Both are cleared at the end of
	 * every showVideoAndCommentList call.
	 */
	private boolean isRefreshing = false;
	private boolean isMoreDataLoading = false;
	private boolean isFromWishList = false;
	private boolean isFromPartnerDetail = false;

	private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	/**
	 * Label format for the list's last-refresh time, set whenever a comment or search page adds
	 * items.
	 */
	private final SimpleDateFormat refreshTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Field initializers run after super(context) returns, so getContext() is already usable here
	 * and for the progress dialog below.
	 */
	private InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

	/**
	 * Header of the list. changeMicrocinemaVoteStatus and changeFollowButtonStatus look their
	 * views up through this field, so it must be assigned before either is called.
	 */
	private View video_detail_head_item;
	/**
	 * Both divider views come from the same layout. The comment divider holds the comment count,
	 * avatar and input box; the related-video divider has that comment block hidden.
	 */
	private View video_comment_divider_v;
	private View video_divider_v;
	private VideoDetailAdapter videoDetailAdapter;
	private AutoLoadMoreListView video_detail_xlv;

	/**
	 * One dialog shared by voting, following, comment submit and comment delete. The end of
	 * onResponseAsyncTaskRender dismisses it after any response.
	 */
	private ProgressDialog progressDialog = new ProgressDialog(getContext());
	private BasicDialog.Builder alertLogonDialogBuilder;

	/**
	 * The context must be a VideoDetailActivity, because its intent is read through a cast.
	 * setData runs before initUI, since initUI reads the counters and flags that setData fills.
	 */
	public VideoDetailView2(Context context) {
		super(context);

		progressDialog.setMessage(getContext().getString(R.string.video_comment_submit_pb_message));
		progressDialog.setCancelable(true);

		Intent intent = ((VideoDetailActivity) getContext()).getIntent();
		setData(intent);

		// Without a video map no layout is inflated, and the view stays empty.
		if (videoMap != null)
			initUI();

		alertLogonDialogBuilder = new BasicDialog.Builder(getContext());
		alertLogonDialogBuilder.setTitle("提示");

		alertLogonDialogBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		// Negative button of the login prompt builder only closes the dialog.
		alertLogonDialogBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	}

	public void performOnStart() {
		super.performOnStart();
		ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		connectivityManager.getActiveNetworkInfo();
	}

	public void performOnResume() {
		super.performOnResume();
	}

	public void performOnPause() {
		super.performOnPause();
	}

	/**
	 * Loads all per-video state. It reads the login user, then the shared video map (counts, vote
	 * state, activity ids, tag), then the locally stored like and favourite flags for this id,
	 * then the intent extras. Negative counts from the map are clamped to 0. Example: a
	 * likes_count of -2 becomes 0.
	 */
	private void setData(Intent intent) {
		isLogon = MyApplication.getInstance(getContext()).isLogon();
		if (isLogon) {
			userId = MyApplication.getInstance(getContext()).getUserId_2();
			logonUserMap = MyApplication.getInstance(getContext()).getLogonUser();
		}
		videoMap = MyApplication.getInstance(getContext()).getVideoDetailMap();

		if (videoMap != null) {
			videoId = videoMap.get("id");
			Map<String, Object> partnerMap = TypeUtil.getMap(videoMap.get("partner"));
			if (partnerMap != null) {
				partnerId = partnerMap.get("id").toString();
			}
			reposts_count = TypeUtil.getInteger(videoMap.get("reposts_count"), 0);
			comments_count = TypeUtil.getInteger(videoMap.get("comments_count"), 0);
			favourites_count = TypeUtil.getInteger(videoMap.get("favourites_count"), 0);
			likes_count = TypeUtil.getInteger(videoMap.get("likes_count"), 0);

			isMicroCinema = TypeUtil.getBoolean(videoMap.get(IS_MICROCINEMA), false);
			// hasVoted records whether the user has voted for any micro-cinema video. The
			// per-video flag is only looked up when that is true and the id is valid, so it stays
			// false otherwise.
			hasVoted = MyApplication.getInstance(getContext()).isMicrocinemaHasVoted();
			if (hasVoted && Validator.isIdValid(videoId)) {
				hasGivenMicrocinemaVoted = MyApplication.getInstance(getContext()).isGivenMicrocinemaHasVoted(videoId.toString());
			}
			videoVoteCount = TypeUtil.getInteger(videoMap.get("vote_count"), 0);
			// The key is read as spelled; it supplies the vote bar's maximum.
			maxVoteCount = TypeUtil.getInteger(videoMap.get("totle_vote_count"), 0);
			activityID = TypeUtil.getString(videoMap.get("activity_id"), "11");
			activityVideoID = TypeUtil.getString(videoMap.get("activity_video_id"), null);

			String videoTag = TypeUtil.getString(videoMap.get("tag"), null);
			if (!TextUtils.isEmpty(videoTag)) {
				// The related-video keyword is the first slash-separated segment. Example:
				// "Science/Space" gives "Science". A tag of "/" splits into an empty array, so
				// index 0 throws, the catch logs it, relatedVideoTag stays null, and no related
				// search is made.
				try {
					relatedVideoTag = videoTag.split("/")[0];
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			Log.i("VideoDetail", "setData:favourites_count = " + favourites_count);
			Log.i("VideoDetail", "setData:likes_count = " + likes_count);
			reposts_count = reposts_count < 0 ? 0 : reposts_count;
			comments_count = comments_count < 0 ? 0 : comments_count;
			favourites_count = favourites_count < 0 ? 0 : favourites_count;
			likes_count = likes_count < 0 ? 0 : likes_count;

		}
		// Without a valid id, both local flags keep their false defaults.
		if (Validator.isIdValid(videoId)) {
			hasLikes = MyApplication.getInstance(getContext()).isVideoHasLikes(videoId.toString(), false);
			hasFavoured = MyApplication.getInstance(getContext()).isVideoHasFavoured(videoId.toString(), false);
		}
		// Empty lists here; initUI later replaces them with null before the real fetches start.
		videoCommentsList = new ArrayList<Map<String, Object>>();
		relatedVideoList = new ArrayList<Map<String, Object>>();

		isFromWishList = intent.getBooleanExtra(IS_FROM_WISH_LIST, false);

		itemPosition = intent.getIntExtra("VIDEO_LIST_ITEM_POSITION", -1);

		isFromPartnerDetail = intent.getBooleanExtra(IS_FROM_PARTNER_DETAIL, false);

	}

	/**
	 * Builds the page. It inflates the layout and header, fills the title, tags and intro, and
	 * wires the share, like and favourite rows. It then attaches a placeholder adapter with empty
	 * lists so the header appears with its loading spinner. Finally it nulls the lists and the
	 * adapter and starts the related and comment fetches, so the first responses create real lists
	 * and showVideoAndCommentList builds an adapter that includes both divider views.
	 */
	private void initUI() {
		View mainView = LayoutInflater.from(getContext()).inflate(R.layout.view_video_detail, null);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(mainView, params);

		final String vTitle = TypeUtil.getString(videoMap.get("title"));
		final String vTag = TypeUtil.getString(videoMap.get("tag"));
		final String vIntro = TypeUtil.getString(videoMap.get("intro"));

		final String posterUrl = TypeUtil.getString(videoMap.get("middle_poster_uri"), "drawable://" + Integer.toString(R.drawable.bg_video_poster_loading));

		video_detail_head_item = LayoutInflater.from(getContext()).inflate(R.layout.item_head_video_detail2, null);

		// The vote bar and partner card are filled from video_detail_head_item, which was assigned
		// on the line above.
		initMicrocinemaVoteInfo(video_detail_head_item);

		initActorInfo(video_detail_head_item);

		if (!TextUtils.isEmpty(vTitle)) {
			TextView video_detail_video_title_tv = (TextView) video_detail_head_item.findViewById(R.id.video_detail_video_title_tv);
			video_detail_video_title_tv.setText(vTitle);
		}

		if (!TextUtils.isEmpty(vTag)) {
			TextView video_detail_video_tags_tv = (TextView) video_detail_head_item.findViewById(R.id.video_detail_video_tags_tv);
			video_detail_video_tags_tv.setText(vTag);
		}

		final TextView video_detail_intro_tv = (TextView) video_detail_head_item.findViewById(R.id.video_detail_intro_tv);
		final ImageView video_detail_show_video_intro_ib = (ImageView) video_detail_head_item.findViewById(R.id.video_detail_show_video_intro_ib);
		if (!TextUtils.isEmpty(vIntro)) {
			video_detail_intro_tv.setText(vIntro);

		} else {
			// With no intro there is nothing to expand, so the arrow starts hidden.
			video_detail_show_video_intro_ib.setVisibility(View.GONE);
		}

		// The expanded state lives as a Boolean in the arrow's tag, which onWindowFocusChanged
		// seeds to false. Expanding sets the text to the measured lineCount; collapsing goes back
		// to three lines. Example: a 7-line intro toggles between 7 and 3 lines.
		video_detail_show_video_intro_ib.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean isShowing = TypeUtil.getBoolean(video_detail_show_video_intro_ib.getTag(), false);

				if (!isShowing) {
					video_detail_show_video_intro_ib.setImageResource(R.drawable.ic_up_arrow);
					video_detail_intro_tv.setMaxLines(lineCount);
					isShowing = true;
				} else {
					video_detail_show_video_intro_ib.setImageResource(R.drawable.ic_down_arrow);
					video_detail_intro_tv.setMaxLines(3);
					isShowing = false;
				}
				video_detail_show_video_intro_ib.setTag(isShowing);
			}
		});

		TextView video_detail_repost_tv = (TextView) video_detail_head_item.findViewById(R.id.video_detail_repost_tv);
		video_detail_repost_tv.setText(new StringBuilder(String.valueOf(reposts_count)).toString());

		RelativeLayout video_detail_repost_rl = (RelativeLayout) video_detail_head_item.findViewById(R.id.video_detail_repost_rl);
		video_detail_repost_rl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The presenter's organisation falls back to the intro when it is empty. That
				// value is passed to showShare as the text after the presenter's name.
				String actor_name = TypeUtil.getString(videoMap.get("actor_name"), "");
				String actor_intro = TypeUtil.getString(videoMap.get("actor_intro"));
				String actor_org = TypeUtil.getString(videoMap.get("actor_org"));
				actor_org = TextUtils.isEmpty(actor_org) ? actor_intro : actor_org;
				showShare(vTitle, actor_name, actor_org);
			}
		});

		final ImageView video_detail_like_iv = (ImageView) video_detail_head_item.findViewById(R.id.video_detail_like_iv);

		TextView video_detail_like_tv = (TextView) video_detail_head_item.findViewById(R.id.video_detail_like_tv);
		video_detail_like_tv.setText(new StringBuilder(String.valueOf(likes_count)).toString());
		Log.i("VideoDetail", "likes_count = " + likes_count);
		// 计数为 0 时清除本地记录的点赞状态
		if (likes_count == 0) {
			hasLikes = false;
			MyApplication.getInstance(getContext()).setVideoHasLikes(videoId.toString(), hasLikes);
		}

		if (hasLikes) {
			video_detail_like_iv.setBackgroundResource(R.drawable.ic_video_detail_like_liked);
		} else {
			video_detail_like_iv.setBackgroundResource(R.drawable.ic_video_detail_like_normal);
		}

		RelativeLayout video_detail_like_rl = (RelativeLayout) video_detail_head_item.findViewById(R.id.video_detail_like_rl);
		// Works only when online and logged in. The toggle is optimistic: the flag, count and icon
		// change before the request is sent. Example: 5 likes, not liked, becomes 6 and calls
		// create; liked at 6 becomes 5 and calls remove. The request needs a valid video id, but
		// the flag is saved, the shared map updated and the broadcast sent in any case.
		video_detail_like_rl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (NetworkUtil.getNetworkState(getContext()) != 0) {
					if (isLogon) {
						CommonRequest likesRequest = new CommonRequest();
						if (!hasLikes) {
							hasLikes = true;
							likes_count++;
							likesRequest.setRequestApiName("/video_like/create");
							video_detail_like_iv.setBackgroundResource(R.drawable.ic_video_detail_like_liked);
						} else {
							if (likes_count > 0) {
								hasLikes = false;
								likes_count--;
								likesRequest.setRequestApiName("/video_like/remove");
								video_detail_like_iv.setBackgroundResource(R.drawable.ic_video_detail_like_normal);
							}
						}

						if (likes_count >= 0) {
							video_detail_like_tv.setText(new StringBuilder(String.valueOf(likes_count)).toString());
						}

						if (Validator.isIdValid(videoId)) {
							likesRequest.addRequestParam("user_id", userId);
							likesRequest.addRequestParam("video_id", videoId);
							// No request ID is set, so the response only reaches the shared
							// cleanup at the end of onResponseAsyncTaskRender.
							likesRequest.addRequestParam("asynchronous", 1);
							addRequestAsyncTask(likesRequest);
						}
						MyApplication.getInstance(getContext()).setVideoHasLikes(videoId.toString(), hasLikes);
						Map<String, Object> tmpVideoMap = MyApplication.getInstance(getContext()).getVideoDetailMap();
						if (tmpVideoMap != null) {
							// Writing the count into the shared map lets a list screen reading
							// that map show the new total.
							tmpVideoMap.put("likes_count", likes_count);
						}
						sendUpdateVideoInfoBroadcast(videoId.toString(), reposts_count, likes_count, favourites_count, videoVoteCount);
						recordVideoEvent("video_likes");

					} else {
						showToast("登录后才能点赞");
					}
				} else {
					showToast(getContext().getString(R.string.video_detail_offline_likes));
				}
			}
		});

		final ImageView video_detail_favourites_iv = (ImageView) video_detail_head_item.findViewById(R.id.video_detail_favourites_iv);

		// 收藏按钮

		TextView video_detail_favourites_tv = (TextView) video_detail_head_item.findViewById(R.id.video_detail_favourites_tv);
		video_detail_favourites_tv.setText(new StringBuilder(String.valueOf(favourites_count)).toString());
		Log.i("VideoDetail", "favourites_count = " + favourites_count);
		// 计数为 0 时清除本地记录的收藏状态
		if (favourites_count == 0) {
			hasFavoured = false;
			MyApplication.getInstance(getContext()).setVideoHasFavoured(videoId.toString(), hasFavoured);
		}

		if (hasFavoured) {
			video_detail_favourites_iv.setBackgroundResource(R.drawable.ic_video_detail_favourites_favoured);
		} else {
			video_detail_favourites_iv.setBackgroundResource(R.drawable.ic_individual_center_my_collection);
		}

		RelativeLayout video_detail_favourites_rl = (RelativeLayout) video_detail_head_item.findViewById(R.id.video_detail_favourites_rl);
		// Same optimistic toggle as likes, against the favourite endpoints. Each toggle, add or
		// remove, also raises MyApplication's new-favourite flag if it is not already set.
		video_detail_favourites_rl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (NetworkUtil.getNetworkState(getContext()) != 0) {
					if (isLogon) {

						CommonRequest favouriteRequest = new CommonRequest();
						if (!hasFavoured) {
							hasFavoured = true;
							favourites_count++;
							favouriteRequest.setRequestApiName("/video_favourite/create");
							video_detail_favourites_iv.setBackgroundResource(R.drawable.ic_video_detail_favourites_favoured);
						} else {
							if (favourites_count > 0) {
								hasFavoured = false;
								favourites_count--;
								favouriteRequest.setRequestApiName("/video_favourite/remove");
								video_detail_favourites_iv.setBackgroundResource(R.drawable.ic_individual_center_my_collection);
							}
						}

						if (favourites_count >= 0) {
							video_detail_favourites_tv.setText(new StringBuilder(String.valueOf(favourites_count)).toString());
						}

						if (Validator.isIdValid(videoId)) {
							favouriteRequest.addRequestParam("user_id", userId);
							favouriteRequest.addRequestParam("video_id", videoId);
							favouriteRequest.addRequestParam("asynchronous", 1);
							addRequestAsyncTask(favouriteRequest);
						}
						if (!MyApplication.getInstance(getContext()).isHasNewVideoFavourite()) {
							MyApplication.getInstance(getContext()).setHasNewVideoFavourite(true);
						}
						MyApplication.getInstance(getContext()).setVideoHasFavoured(videoId + "", hasFavoured);
						Map<String, Object> tmpVideoMap = MyApplication.getInstance(getContext()).getVideoDetailMap();
						if (tmpVideoMap != null) {
							tmpVideoMap.put("favourites_count", favourites_count);
						}
						sendUpdateVideoInfoBroadcast(videoId.toString(), reposts_count, likes_count, favourites_count, videoVoteCount);
						recordVideoEvent("video_favourites");
					} else {
						showToast("登录后才能收藏");
					}
				} else {
					showToast(getContext().getString(R.string.video_detail_offline_favourites));
				}

			}
		});

		RelativeLayout video_detail_progress_container_rl = (RelativeLayout) video_detail_head_item.findViewById(R.id.video_detail_loading_container_rl);
		// The spinner stays visible until showVideoAndCommentList finds both lists ready.
		video_detail_progress_container_rl.setVisibility(View.VISIBLE);

		// Placeholder adapter without divider views, so the header can show while data loads; it
		// is replaced once both lists arrive.
		videoDetailAdapter = new VideoDetailAdapter(getContext(), null, null, relatedVideoList, videoCommentsList);

		video_detail_xlv = (AutoLoadMoreListView) mainView.findViewById(R.id.video_detail_xlv);
		video_detail_xlv.addHeaderView(video_detail_head_item);
		video_detail_xlv.setAdapter(videoDetailAdapter);
		// Load-more stays off until a comment page reports to_be_continued equal to 1.
		video_detail_xlv.setPullLoadEnable(false);
		video_detail_xlv.setXListViewListener(new AutoLoadMoreListView.IAutoLoadMoreListViewListener() {
			@Override
			public void onRefresh() {
				if (NetworkUtil.isNetworkAvaliable(getContext())) {
					if (isRefreshing || isMoreDataLoading) {
						return;
					}
					isRefreshing = true;
					videoCommentsList = null;
					videoDetailAdapter = null;

					video_detail_xlv.setPullLoadEnable(false);

					fetchVideoCommentList(0);
				} else {
					showToast(getContext().getString(R.string.offline_error));
					video_detail_xlv.stopRefresh();
				}
			}

			@Override
			public void onLoadMore() {

				// The next comment page starts after the comments already held. Example: 20 loaded
				// gives offset 20, page size 10. Pull-to-refresh is disabled until the response
				// handler turns it back on.
				if (NetworkUtil.isNetworkAvaliable(getContext())) {

					if (isRefreshing || isMoreDataLoading) {
						return;
					}

					isMoreDataLoading = true;

					video_detail_xlv.setPullRefreshEnable(false);

					if (videoCommentsList != null) {
						fetchVideoCommentList(videoCommentsList.size());
					} else {
						fetchVideoCommentList(0);
					}
				} else {
					showToast(getContext().getString(R.string.offline_error));
					video_detail_xlv.stopLoadMore();
				}
			}
		});

		// Lists and adapter are nulled before fetching, so responses create new lists and a new
		// adapter that carries the divider views. If the search adds nothing, relatedVideoList
		// stays null, and showVideoAndCommentList also drops the related divider.
		relatedVideoList = null;
		videoDetailAdapter = null;
		video_divider_v = LayoutInflater.from(getContext()).inflate(R.layout.item_head_video_detail_divider, null);
		initRelatedVideoList(video_divider_v);
		videoCommentsList = null;
		videoDetailAdapter = null;
		video_comment_divider_v = LayoutInflater.from(getContext()).inflate(R.layout.item_head_video_detail_divider, null);
		// The comment divider must be inflated before this call, because loadUserHeadPic and the
		// input setup look their views up in it.
		initVideoCommentList(video_comment_divider_v);
	}

	/**
	 * Sends a Umeng event for the video. Only non-empty tag, presenter name and title are added as
	 * attributes, and nothing is sent when there is no video map.
	 */
	private void recordVideoEvent(String event) {
		if (videoMap != null) {
			Map<String, String> videoPlay = new HashMap<String, String>();

			String tag = TypeUtil.getString(videoMap.get("tag"), "");
			if (!TextUtils.isEmpty(tag)) {
				videoPlay.put("视频标签", tag);
			}

			String actorName = TypeUtil.getString(videoMap.get("actor_name"), "");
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
	 * A TextView's line count is only known after layout, so the intro is measured on a focus
	 * change. The intro's tag set to true makes this run once. Above MIN_LINE lines, the intro is
	 * collapsed to three lines with an ellipsis and the arrow is shown; otherwise the arrow is
	 * hidden. The arrow's tag is seeded false, meaning collapsed.
	 */
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		if (video_detail_head_item != null) {
			final TextView video_detail_intro_tv = (TextView) video_detail_head_item.findViewById(R.id.video_detail_intro_tv);
			final ImageView video_detail_show_video_intro_ib = (ImageView) video_detail_head_item.findViewById(R.id.video_detail_show_video_intro_ib);

			if (video_detail_intro_tv != null && video_detail_show_video_intro_ib != null) {
				boolean isFinishInitIntroTv = TypeUtil.getBoolean(video_detail_intro_tv.getTag(), false);

				if (!isFinishInitIntroTv) {
					lineCount = video_detail_intro_tv.getLineCount();
					if (MIN_LINE < lineCount) {
						video_detail_show_video_intro_ib.setVisibility(View.VISIBLE);
						video_detail_intro_tv.setMaxLines(MIN_LINE);
						video_detail_intro_tv.setEllipsize(TextUtils.TruncateAt.END);
					} else {
						video_detail_show_video_intro_ib.setVisibility(View.GONE);
					}
					video_detail_show_video_intro_ib.setTag(false);
					video_detail_intro_tv.setTag(true);
				}
			}
		}
	}

	/**
	 * Shows the logged-in user's avatar next to the comment box. Fallback order: thumbnail, then
	 * full photo, then the default drawable. Tapping to open the full photo is only wired once the
	 * image has finished loading, and only does something when a full photo URI exists.
	 */
	private void loadUserHeadPic() {
		if (isLogon && logonUserMap != null) {
			final ImageView video_comment_input_user_head_iv = (ImageView) video_comment_divider_v.findViewById(R.id.video_comment_input_user_head_iv);
			String head_photo_thumbnail_uri = TypeUtil.getString(logonUserMap.get("head_photo_thumbnail_uri"));
			String user_head_photo_uri = TypeUtil.getString(logonUserMap.get("head_photo_uri"));

			head_photo_thumbnail_uri = head_photo_thumbnail_uri == null ? (user_head_photo_uri == null ? ("drawable://" + Integer.toString(R.drawable.default_user_head_phote))
					: user_head_photo_uri) : head_photo_thumbnail_uri;
			final String head_photo_uri = user_head_photo_uri;
			DisplayImageOptions imageDisplayImageOptions2 = new DisplayImageOptions.Builder().cacheOnDisc().cacheInMemory().showImageForEmptyUri(R.drawable.default_user_head_phote)
					.imageScaleType(ImageScaleType.EXACTLY).build();
			ImageLoader.getInstance().displayImage(head_photo_thumbnail_uri, video_comment_input_user_head_iv, imageDisplayImageOptions2,
					new DefaultImageLoadingListener(getContext(), video_comment_input_user_head_iv, new IImageOnLoadingCompleteListener() {

						public void onLoadingComplete(ImageView imageView, Bitmap loadedBitmap) {
							video_comment_input_user_head_iv.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									if (head_photo_uri != null) {
										OpenFileUtil.openFile(getContext(), head_photo_uri);
									}
								}
							});
						}
					}));
		}
	}

	/**
	 * Uses the wish kept in MyApplication when the page was opened from the wish list. Otherwise
	 * it asks the server for the wish tied to this video, and the response fills the same row.
	 */
	private void initWishTips() {
		if (isFromWishList) {
			Map<String, Object> wishMap = MyApplication.getInstance(getContext()).getShareWishMap();
			initWishInfo(wishMap);

		} else {
			if (Validator.isIdValid(videoId)) {
				fetchWishInfo(videoId.toString());
			}
		}
	}

	/**
	 * The wish row becomes visible only when both the wisher's nickname and the wish title are
	 * non-empty; otherwise it keeps its layout visibility.
	 */
	private void initWishInfo(Map<String, Object> wishMap) {
		RelativeLayout video_detail_to_wish_detail_rl = (RelativeLayout) video_detail_head_item.findViewById(R.id.video_detail_to_wish_detail_rl);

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

			TextView video_detail_to_wish_detail_username_tv = (TextView) video_detail_head_item.findViewById(R.id.video_detail_to_wish_detail_username_tv);

			TextView video_detail_to_wish_detail_wish_title_tv = (TextView) video_detail_head_item.findViewById(R.id.video_detail_to_wish_detail_wish_title_tv);
			video_detail_to_wish_detail_wish_title_tv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

			video_detail_to_wish_detail_username_tv.setText(wishUserName);
			video_detail_to_wish_detail_wish_title_tv.setText(wishTitle);

			video_detail_to_wish_detail_rl.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			});
			video_detail_to_wish_detail_rl.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Asks for at most one wish (offset 0, page size 1) for this video; the first result is shown
	 * by the REQUEST_ID_WISH_FETCH branch.
	 */
	private void fetchWishInfo(String videoId) {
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
	 * The vote bar appears only for micro-cinema videos. A click sends the vote only if no vote
	 * has been cast anywhere, the video id is valid, and both activity ids are non-empty.
	 * changeMicrocinemaVoteStatus may then replace this listener.
	 */
	private void initMicrocinemaVoteInfo(View parentView) {
		LinearLayout microcinema_vote_container_ll = (LinearLayout) parentView.findViewById(R.id.video_detail_video_vote_container_ll);
		Button microcinema_vote_btn = (Button) parentView.findViewById(R.id.video_detail_video_vote_btn);

		if (!isMicroCinema) {
			microcinema_vote_container_ll.setVisibility(View.GONE);
		} else {
			microcinema_vote_container_ll.setVisibility(View.VISIBLE);
			microcinema_vote_btn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (isMicroCinema && !hasVoted && !hasGivenMicrocinemaVoted && Validator.isIdValid(videoId) && !TextUtils.isEmpty(activityID) && !TextUtils.isEmpty(activityVideoID)) {
						if (progressDialog != null && !progressDialog.isShowing()) {
							progressDialog.setMessage("投票请求中");
							progressDialog.show();
						}
						CommonRequest confirmVoteRequest = new CommonRequest();
						confirmVoteRequest.setRequestApiName("/video_vote/create");
						confirmVoteRequest.setRequestID("REQUEST_ID_VIDEO_VOTE_CREATE");
						confirmVoteRequest.addRequestParam("activity_id", activityID);
						confirmVoteRequest.addRequestParam("video_id", videoId.toString());
						confirmVoteRequest.addRequestParam("activity_video_id", activityVideoID);
						addRequestAsyncTask(confirmVoteRequest);
					}
				}
			});
			changeMicrocinemaVoteStatus(hasVoted, hasGivenMicrocinemaVoted);

		}
	}

	/**
	 * Draws one of three states. Voted for this video: the count is in theme colour and the button
	 * is disabled. Voted for another video: the button looks active, but its listener is swapped
	 * for a toast, so no vote request is sent. Not voted: the button is active. Example: max 200
	 * and count 50 fill a quarter of the bar.
	 */
	private void changeMicrocinemaVoteStatus(boolean hasMicrocinemaVoted, boolean hasGivenMicrocinemaVoted) {
		ProgressBar microcinema_vote_progress_pb = (ProgressBar) video_detail_head_item.findViewById(R.id.video_detail_video_vote_progress_pb);
		TextView microcinema_vote_count_tv = (TextView) video_detail_head_item.findViewById(R.id.video_detail_video_vote_count_tv);
		Button microcinema_vote_btn = (Button) video_detail_head_item.findViewById(R.id.video_detail_video_vote_btn);

		videoVoteCount = videoVoteCount < 0 ? 0 : videoVoteCount;
		maxVoteCount = maxVoteCount < 0 ? 0 : maxVoteCount;
		if (hasMicrocinemaVoted) {
			if (hasGivenMicrocinemaVoted) {
				microcinema_vote_count_tv.setText(new StringBuilder(String.valueOf(videoVoteCount)).append("票").toString());
				microcinema_vote_count_tv.setTextColor(getResources().getColor(R.color.default_theme));
				microcinema_vote_btn.setText("已投票");
				microcinema_vote_btn.setEnabled(false);
				microcinema_vote_btn.setClickable(false);
				microcinema_vote_btn.setTextColor(getResources().getColor(R.color.default_theme));
				microcinema_vote_btn.setBackgroundResource(R.drawable.base_red_btn);
			} else {
				microcinema_vote_count_tv.setText(new StringBuilder(String.valueOf(videoVoteCount)).append("票").toString());
				microcinema_vote_count_tv.setTextColor(getResources().getColor(R.color.dark_gray));
				microcinema_vote_btn.setText("投票");
				microcinema_vote_btn.setEnabled(true);
				microcinema_vote_btn.setClickable(true);
				microcinema_vote_btn.setTextColor(getResources().getColor(android.R.color.white));
				microcinema_vote_btn.setBackgroundResource(R.drawable.base_red_btn_pressed);
				microcinema_vote_btn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Toast.makeText(getContext(), "你已经投票给了其他视频", Toast.LENGTH_SHORT).show();
					}
				});
			}
		} else {
			microcinema_vote_count_tv.setText(new StringBuilder(String.valueOf(videoVoteCount)).append("票").toString());
			microcinema_vote_count_tv.setTextColor(getResources().getColor(R.color.dark_gray));
			microcinema_vote_btn.setText("投票");
			microcinema_vote_btn.setEnabled(true);
			microcinema_vote_btn.setClickable(true);
			microcinema_vote_btn.setTextColor(getResources().getColor(android.R.color.white));
			microcinema_vote_btn.setBackgroundResource(R.drawable.base_red_btn_pressed);
		}
		// 先设上限，否则进度会被默认上限截断
		microcinema_vote_progress_pb.setMax(maxVoteCount);
		microcinema_vote_progress_pb.setProgress(videoVoteCount);
	}

	/**
	 * Fills the partner card, or hides it when the video has no partner map. The fan count is kept
	 * as an Integer in the text view's tag; the follow responses read it and adjust it.
	 */
	private void initActorInfo(View parentView) {
		RelativeLayout partner_info_main_ll = (RelativeLayout) parentView.findViewById(R.id.partner_info_main_ll);
		ImageView partner_detail_head_iv = (ImageView) parentView.findViewById(R.id.partner_detail_head_iv);
		TextView partner_info_name_tv = (TextView) parentView.findViewById(R.id.partner_info_name_tv);
		TextView partner_info_org_tv = (TextView) parentView.findViewById(R.id.partner_info_org_tv);
		TextView partner_fans_count = (TextView) parentView.findViewById(R.id.partner_fans_count);
		Button follow_partner_btn = (Button) parentView.findViewById(R.id.follow_partner_btn);
		Map<String, Object> partnerMap = TypeUtil.getMap(videoMap.get("partner"));
		if (partnerMap != null) {
			final String partnerName = TypeUtil.getString(partnerMap.get("name"));
			String partnerOrg = TypeUtil.getString(partnerMap.get("org"));
			int partnerFollowCount = TypeUtil.getInteger(partnerMap.get("follows_count"), 0);
			String partnerHeadPhotoThumbnailUri = TypeUtil.getString(partnerMap.get("head_photo_thumbnail_uri"));
			String partnerHeadPhotoUri = TypeUtil.getString(partnerMap.get("head_photo_uri"));
			String partner_id = Validator.isIdValid(partnerMap.get("id")) ? partnerMap.get("id").toString() : null;

			// A missing thumbnail falls back to the full photo; if both are missing or loading
			// fails, the default head image shows.
			partnerHeadPhotoThumbnailUri = partnerHeadPhotoThumbnailUri == null ? partnerHeadPhotoUri : partnerHeadPhotoThumbnailUri;
			DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder().cacheOnDisc().showImageForEmptyUri(R.drawable.default_user_head_phote)
					.showImageOnFail(R.drawable.default_user_head_phote).imageScaleType(ImageScaleType.EXACTLY).build();
			ImageLoader.getInstance().displayImage(partnerHeadPhotoThumbnailUri, partner_detail_head_iv, displayImageOptions, new DefaultImageLoadingListener(getContext(), partner_detail_head_iv));

			if (!TextUtils.isEmpty(partnerName)) {
				partner_info_name_tv.setText(partnerName);
			} else {
				partner_info_name_tv.setText(null);
			}

			if (!TextUtils.isEmpty(partnerOrg)) {
				partner_info_org_tv.setText(partnerOrg);
			} else {
				partner_info_org_tv.setText(null);
			}

			if (partnerFollowCount > 0) {
				partner_fans_count.setText(new StringBuilder(String.valueOf(partnerFollowCount)).append(" 粉丝").toString());
				partner_fans_count.setTag(partnerFollowCount);
			} else {
				partner_fans_count.setText("0 粉丝");
				partner_fans_count.setTag(0);
			}

			// The follow state is read with the partnerId field set in setData, not with the local
			// id computed above.
			boolean isPartnerFollow = MyApplication.getInstance(getContext()).isPartnerHasFollow(partnerId, false);
			changeFollowButtonStatus(isPartnerFollow);

			partner_info_main_ll.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// When opened from a partner detail page, finishing returns to it instead of
					// stacking another one. Otherwise partner type 1 opens the partner view and 4
					// the organisation view; any other type starts the activity without a
					// detail-type extra.
					if (isFromPartnerDetail) {
						((Activity) getContext()).finish();
					} else {
						Map<String, Object> partnerMap = TypeUtil.getMap(videoMap.get("partner"));
						if (partnerMap != null) {
							int type = TypeUtil.getInteger(partnerMap.get("type"), 1);
							MyApplication.getInstance(getContext()).setPartnerDetailMap(partnerMap);
							Intent openPartnerDetail = new Intent(getContext(), PartnerDetailActivity2.class);
							if (1 == type) {
								openPartnerDetail.putExtra(PartnerDetailActivity2.KEY_DETAIL_TYPE, PartnerDetailActivity2.DETAIL_TYPE_PARTNER);
							} else if (4 == type) {
								openPartnerDetail.putExtra(PartnerDetailActivity2.KEY_DETAIL_TYPE, PartnerDetailActivity2.DETAIL_TYPE_PARTNER_ORG);
							}
							getContext().startActivity(openPartnerDetail);
						}
					}
				}

			});
			follow_partner_btn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Requires login and valid partner and user ids. The current follow state is
					// read from the button's tag, which changeFollowButtonStatus keeps up to date.
					if (!isLogon || !Validator.isIdValid(partnerId) || !Validator.isIdValid(userId)) {
						showToast(getContext().getString(R.string.follow_partner_failed));
					} else {
						boolean isPartnerFollow = TypeUtil.getBoolean(v.getTag(), false);
						if (!isPartnerFollow) {
							if (progressDialog != null) {
								progressDialog.setMessage(getContext().getString(R.string.submit_follow_tips));
								progressDialog.show();
							}
							CommonRequest followPartnerRequest = new CommonRequest();
							followPartnerRequest.setRequestApiName("/partner_follow/create");
							followPartnerRequest.setRequestID("REQUEST_ID_PARTNER_FOLLOW_CREATE");
							followPartnerRequest.addRequestParam("partner_id", partnerId.toString());
							followPartnerRequest.addRequestParam("user_id", userId);
							addRequestAsyncTask(followPartnerRequest);
						} else {
							// Unfollowing asks for confirmation first; the remove request is only
							// sent from the positive button.
							BasicDialog.Builder alertDialogBuilder = new BasicDialog.Builder(getContext());
							alertDialogBuilder.setTitle("提示");
							alertDialogBuilder.setMessage("确定取消对该专家的关注？");
							alertDialogBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							alertDialogBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									if (progressDialog != null) {
										progressDialog.setMessage(getContext().getString(R.string.remove_follow_tips));
										progressDialog.show();
									}

									CommonRequest followPartnerRequest = new CommonRequest();
									followPartnerRequest.setRequestApiName("/partner_follow/remove");
									followPartnerRequest.setRequestID("REQUEST_ID_PARTNER_FOLLOW_REMOVE");
									followPartnerRequest.addRequestParam("partner_id", partnerId.toString());
									followPartnerRequest.addRequestParam("user_id", userId);
									addRequestAsyncTask(followPartnerRequest);

								}
							});
							BasicDialog dialog = alertDialogBuilder.create();
							dialog.show();
						}
					}
				}
			});

		} else {
			partner_info_main_ll.setVisibility(View.GONE);
		}

	}

	/**
	 * Restyles the follow button and stores the state in its tag for the click handler.
	 * setCompoundDrawables draws nothing unless the drawable has bounds, so bounds are set from
	 * the plus icon's minimum size before it is attached.
	 */
	private void changeFollowButtonStatus(boolean isPartnerFollow) {
		final Button follow_partner_btn = (Button) video_detail_head_item.findViewById(R.id.follow_partner_btn);
		if (isPartnerFollow) {
			follow_partner_btn.setText(getContext().getString(R.string.remove_partner_follow));
			follow_partner_btn.setTextColor(getResources().getColor(android.R.color.white));
			follow_partner_btn.setBackgroundResource(R.drawable.base_red_btn_pressed);
			follow_partner_btn.setCompoundDrawables(null, null, null, null);
		} else {
			Drawable drawableLeft = getResources().getDrawable(R.drawable.ic_plus_red);
			drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(), drawableLeft.getMinimumHeight());
			follow_partner_btn.setText(getContext().getString(R.string.partner_detail_like_btn_text));
			follow_partner_btn.setTextColor(getResources().getColor(R.color.default_theme));
			follow_partner_btn.setBackgroundResource(R.drawable.base_red_btn);
			follow_partner_btn.setCompoundDrawables(drawableLeft, null, null, null);
		}
		follow_partner_btn.setTag(isPartnerFollow);
	}

	/**
	 * The divider layout is shared with comments, so its comment block is hidden here before the
	 * first ten related videos are requested.
	 */
	private void initRelatedVideoList(View video_divider_v) {
		LinearLayout video_comment_container_ll = (LinearLayout) video_divider_v.findViewById(R.id.video_detail_comment_container_ll);

		if (video_comment_container_ll.getVisibility() == View.VISIBLE) {
			video_comment_container_ll.setVisibility(View.GONE);
		}

		fetchRelatedVideoList(0, 10);
	}

	/**
	 * With no tag there is nothing to search for. The flag is set to ready at once, so
	 * showVideoAndCommentList is not blocked waiting for a response that will never come. Results
	 * are requested newest first.
	 */
	private void fetchRelatedVideoList(int offset, int pageSize) {
		if (!TextUtils.isEmpty(relatedVideoTag)) {
			isRelatedVideoListReady = false;
			CommonRequest relatedVideoRequest = new CommonRequest();
			relatedVideoRequest.setRequestApiName("/video/search");
			relatedVideoRequest.setRequestID("REQUEST_ID_VIDEO_SEARCH");

			relatedVideoRequest.addRequestParam("offset", offset);
			relatedVideoRequest.addRequestParam("page_size", pageSize);
			relatedVideoRequest.addRequestParam("keyword", relatedVideoTag);
			relatedVideoRequest.addRequestParam("sort_types", "desc");
			relatedVideoRequest.addRequestParam("sort_fields", "created_at");
			relatedVideoRequest.addRequestParam("status", APIKey.VIDEO_AVAILABLE);
			addRequestAsyncTask(relatedVideoRequest);
		} else {
			isRelatedVideoListReady = true;
		}
	}

	private void initVideoCommentList(View video_comment_divider_v) {
		int video_comment_available = TypeUtil.getInteger(videoMap.get("video_comment_available"), 1);
		// video_comment_available 0 hides comments and fetches nothing. Absent means 1. Any other
		// value is treated like 0.
		if (video_comment_available != 1) {
			videoCommentsList = null;
			isVideoCommentListReady = true;
			showVideoAndCommentList();
		} else if (video_comment_available == 1) {
			// Comments enabled: the comment block is shown, the avatar loaded, the count filled,
			// the input and submit wired, and the first page fetched.
			LinearLayout video_comment_container_ll = (LinearLayout) video_comment_divider_v.findViewById(R.id.video_detail_comment_container_ll);
			if (View.GONE == video_comment_container_ll.getVisibility()) {
				video_comment_container_ll.setVisibility(View.VISIBLE);
			}
			// 加载评论区用户头像
			loadUserHeadPic();

			// 显示评论数量
			TextView video_comment_comments_count_tv = (TextView) video_comment_divider_v.findViewById(R.id.video_comment_comments_count_tv);
			video_comment_comments_count_tv.setText(new StringBuilder(String.valueOf(comments_count)).toString());

			// 评论输入框
			EditText video_comment_input_user_input_tv = (EditText) video_comment_divider_v.findViewById(R.id.video_comment_input_user_input_tv);
			// While the finger moves inside the input, the parent list is told not to intercept,
			// so multi-line text can scroll. Interception is allowed again on UP or CANCEL.
			// Returning false leaves the event to the EditText as well.
			video_comment_input_user_input_tv.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_MOVE:
						v.getParent().requestDisallowInterceptTouchEvent(true);
						break;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						v.getParent().requestDisallowInterceptTouchEvent(false);
						break;
					default:
						break;
					}
					return false;
				}
			});

			// 提交评论按钮
			final Button video_comment_submit_btn = (Button) video_comment_divider_v.findViewById(R.id.video_comment_submit_btn);

			video_comment_input_user_input_tv.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					if (s.toString().length() > 0) {
						video_comment_submit_btn.setBackgroundResource(R.drawable.ic_menu_send_focused);
						video_comment_input_user_input_tv.setError(null);
						video_comment_input_user_input_tv.postDelayed(new Runnable() {

							@Override
							public void run() {
								String userInputText = video_comment_input_user_input_tv.getText().toString();
								if (userInputText.length() > 0) {
									if (!Validator.isCommentValid(userInputText)) {
										video_comment_input_user_input_tv.setError(getContext().getString(R.string.video_comment_input_user_input_length_error_title));
									}
								}
							}
						}, 1000);
					} else {
						video_comment_submit_btn.setBackgroundResource(R.drawable.ic_menu_send_normal);
					}
				}
			});
			video_comment_submit_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (NetworkUtil.getNetworkState(getContext()) != 0) {
						if (isLogon) {
							String userInputText = video_comment_input_user_input_tv.getText().toString().trim();
							if (!TextUtils.isEmpty(userInputText)) {
								if (Validator.isIdValid(userId)) {
									if (Validator.isCommentValid(userInputText)) {
										if (progressDialog != null) {
											progressDialog.setMessage(getContext().getString(R.string.video_comment_submit_pb_message));
											progressDialog.show();
										}

										String uuid = UUID.randomUUID().toString();

										CommonRequest submitCommentRequest = new CommonRequest();
										submitCommentRequest.setRequestApiName("/video_comment/create");
										submitCommentRequest.setRequestID("REQUEST_ID_VIDEO_COMMENT_CREATE");
										submitCommentRequest.addRequestParam("user_id", userId);
										submitCommentRequest.addRequestParam("text", userInputText);
										submitCommentRequest.addRequestParam("video_id", videoId);
										submitCommentRequest.addRequestParam("uuid", uuid);
										addRequestAsyncTask(submitCommentRequest);
									} else {
										showToast(getContext().getString(R.string.video_comment_input_user_input_length_error_title));
									}
								} else {
									showToast(getContext().getString(R.string.bad_user_id_tip));
								}
							} else {
								showToast(getContext().getString(R.string.video_comment_input_user_input_empty_error_title));
							}
						} else {
							showToast("登录后才能发表评论");
						}
					} else {
						showToast(getContext().getString(R.string.video_detail_offline_comment));
					}
				}
			});
			fetchVideoCommentList(0);
		}
	}

	private void fetchVideoCommentList(int offset) {
		fetchVideoCommentList(offset, 10);
	}

	/**
	 * Clears the comment readiness flag, so the list is not rebuilt until this page has answered.
	 * Sorted newest first.
	 */
	private void fetchVideoCommentList(int offset, int page_size) {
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
	 * position is an index into videoCommentsList; the item-click handler has already subtracted
	 * the rows above the comments. The comment id is preferred, with uuid as the alternative
	 * parameter. The request is sent only when the id itself is valid. Position and id ride along
	 * as additional args for the response handler.
	 */
	private void deleteComment(int position, String userId) {
		if (NetworkUtil.getNetworkState(getContext()) != 0) {
			boolean isGetId = false;
			Object commentId = null;
			String uuid = null;
			if (videoCommentsList != null) {
				Map<String, Object> commentMap = TypeUtil.getMap(videoCommentsList.get(position));
				if (commentMap != null) {
					commentId = commentMap.get("id");
					uuid = TypeUtil.getString(commentMap.get("uuid"));
				}
			}

			CommonRequest deleteCommentRequest = new CommonRequest();
			deleteCommentRequest.setRequestApiName("/video_comment/remove");
			deleteCommentRequest.setRequestID("REQUEST_ID_VIDEO_COMMENT_REMOVE");
			if (Validator.isIdValid(commentId)) {
				deleteCommentRequest.addRequestParam("id", commentId.toString());
				isGetId = true;
			} else if (uuid != null) {
				deleteCommentRequest.addRequestParam("uuid", uuid);
				isGetId = true;
			}
			if (Validator.isIdValid(videoId)) {
				deleteCommentRequest.addRequestParam("video_id", videoId);
			}
			if (Validator.isIdValid(userId)) {
				deleteCommentRequest.addRequestParam("user_id", userId);
			}
			if (isGetId && Validator.isIdValid(commentId)) {
				if (progressDialog != null) {
					progressDialog.setMessage(getContext().getString(R.string.video_comment_delete_pb_message));
					progressDialog.show();
				}

				deleteCommentRequest.addAdditionalArg(DELETE_POSITION, position);
				deleteCommentRequest.addAdditionalArg(DELETE_VIDEO_ID, commentId.toString());
				addRequestAsyncTask(deleteCommentRequest);
			}
		} else {
			showToast(getContext().getString(R.string.offline_error));
		}
	}

	/**
	 * Dispatches on the request ID. A null result skips every branch but still reaches the cleanup
	 * at the end, which re-enables pull-to-refresh and closes the progress dialog.
	 */
	protected void onResponseAsyncTaskRender(Map<String, Object> result, String requestID, Map<String, Object> additionalArgsMap) {

		if (result != null) {
			// Appends the page, creating the list and forcing an adapter rebuild if a refresh had
			// nulled it. Load-more is enabled only when to_be_continued equals 1, so an error or
			// an empty page turns it off. The ready flag is set even on failure, so the spinner
			// always ends.
			if ("REQUEST_ID_VIDEO_COMMENT_FETCH".equals(requestID)) {
				boolean isPullLoadEnable = false;
				int status = TypeUtil.getInteger(result.get("status"));
				String message = TypeUtil.getString(result.get("message"));
				Map<String, Object> resultMap = TypeUtil.getMap(result.get("result"));
				if (status == 0 && resultMap != null) {
					List<Map<String, Object>> videoCommentsTmpList = TypeUtil.getList(resultMap.get("video_comments"));
					if (videoCommentsTmpList != null && videoCommentsTmpList.size() > 0) {
						Map<String, Object> currentVideoTmpMap = TypeUtil.getMap(videoCommentsTmpList.get(0).get("video"));
						if (videoCommentsList == null) {
							videoDetailAdapter = null;
							videoCommentsList = new ArrayList<Map<String, Object>>();
						}
						videoCommentsList.addAll(videoCommentsTmpList);

						video_detail_xlv.setRefreshTime(refreshTimeFormat.format(new Date()));

						int to_be_continued = TypeUtil.getInteger(resultMap.get("to_be_continued"), -1);
						isPullLoadEnable = 1 == to_be_continued;
					}
				}

				if (video_detail_xlv != null) {
					video_detail_xlv.setPullLoadEnable(isPullLoadEnable);
				}

				isVideoCommentListReady = true;
				showVideoAndCommentList();

			} else if ("REQUEST_ID_VIDEO_SEARCH".equals(requestID)) {
				int status = TypeUtil.getInteger(result.get("status"), -1);
				Map<String, Object> resultMap = TypeUtil.getMap(result.get("result"));
				if (status == 0 && resultMap != null) {
					List<Map<String, Object>> relatedVideoTmpList = TypeUtil.getList(resultMap.get("videos"), null);
					if (relatedVideoTmpList != null && relatedVideoTmpList.size() > 0) {
						Map<String, Object> currentVideoTmpMap = null;
						if (Validator.isIdValid(videoId)) {
							for (Map<String, Object> videoTmpMap : relatedVideoTmpList) {
								Object videoTmpID = videoTmpMap.get("id");
								if (Validator.isIdValid(videoTmpID) && videoId.toString().equals(videoTmpID.toString())) {
									currentVideoTmpMap = videoTmpMap;
								}
							}
						}
						if (currentVideoTmpMap != null) {
							relatedVideoTmpList.remove(currentVideoTmpMap);
							relatedVideoRemovedCount++;
						}

						if (relatedVideoList == null) {
							videoDetailAdapter = null;
							relatedVideoList = new ArrayList<Map<String, Object>>();
						}
						relatedVideoList.addAll(relatedVideoTmpList);

						video_detail_xlv.setRefreshTime(refreshTimeFormat.format(new Date()));

						int to_be_continued = TypeUtil.getInteger(resultMap.get("to_be_continued"), -1);

						// The paging flag is written onto whichever item is currently last in
						// relatedVideoList, as a Boolean, and not kept in a field. Items from
						// earlier pages keep the value they were given. A list left empty once the
						// shown video is removed has no item to carry it.
						if (!relatedVideoList.isEmpty()) {
							Map<String, Object> footerVideoMap = relatedVideoList.get(relatedVideoList.size() - 1);
							footerVideoMap.put("to_be_continued", 1 == to_be_continued);
						}
					}
				}
				// Set whether or not the search succeeded, so a failed search cannot hold back the
				// comment list.
				isRelatedVideoListReady = true;
				showVideoAndCommentList();
			} else if ("REQUEST_ID_VIDEO_COMMENT_CREATE".equals(requestID)) {
				int status = TypeUtil.getInteger(result.get("status"), -1);
				Map<String, Object> resultMap = TypeUtil.getMap(result.get("result"));
				if (status == 0 && resultMap != null) {
					Map<String, Object> videoCommentMap = TypeUtil.getMap(resultMap.get("video_comment"));
					if (videoCommentMap != null) {
						TextView video_comment_comments_count_tv = (TextView) video_comment_divider_v.findViewById(R.id.video_comment_comments_count_tv);

						video_comment_comments_count_tv.setText(new StringBuilder(String.valueOf(++comments_count)).toString());
						// 清空用户评论提交框
						EditText video_comment_input_user_input_tv = (EditText) video_comment_divider_v.findViewById(R.id.video_comment_input_user_input_tv);
						video_comment_input_user_input_tv.setText("");
						video_comment_input_user_input_tv.clearFocus();
						inputMethodManager.hideSoftInputFromWindow(video_comment_input_user_input_tv.getWindowToken(), 0);

						if (videoCommentsList == null) {
							videoDetailAdapter = null;
							videoCommentsList = new ArrayList<Map<String, Object>>();
						}

						videoCommentsList.add(0, videoCommentMap);

						isVideoCommentListReady = true;

						showVideoAndCommentList();

						MyApplication.getInstance(getContext()).getVideoDetailMap().put("comments_count", comments_count);

						showToast(getContext().getString(R.string.video_comment_input_user_input_successful_title));
					} else {
						showToast(getContext().getString(R.string.video_comment_input_user_input_error_title));
					}
				} else {
					showToast(getContext().getString(R.string.video_comment_input_user_input_error_title));
				}
			} else if ("REQUEST_ID_VIDEO_COMMENT_REMOVE".equals(requestID)) {
				int status = TypeUtil.getInteger(result.get("status"));
				String message = TypeUtil.getString(result.get("message"));
				Map<String, Object> resultMap = TypeUtil.getMap(result.get("result"));
				if (status == 0 && resultMap != null) {
					int affected_rows_count = TypeUtil.getInteger(resultMap.get("affected_rows_count"), 0);
					int deletePosition = TypeUtil.getInteger(additionalArgsMap.get(DELETE_POSITION), -1);
					String videoCommentId = TypeUtil.getString(additionalArgsMap.get(DELETE_VIDEO_ID), "");
					if (deletePosition >= 0 && deletePosition < videoCommentsList.size()) {
						if (affected_rows_count > 0 && !TextUtils.isEmpty(videoCommentId)) {

							videoCommentsList.remove(deletePosition);

							TextView video_comment_comments_count_tv = (TextView) video_comment_divider_v.findViewById(R.id.video_comment_comments_count_tv);
							video_comment_comments_count_tv.setText(new StringBuilder(String.valueOf(--comments_count)).toString());

							isVideoCommentListReady = true;
							showVideoAndCommentList();

							MyApplication.getInstance(getContext()).getVideoDetailMap().put("comments_count", comments_count);
							MyApplication.getInstance(getContext()).setVideoCommentLikes(videoCommentId, false);
							MyApplication.getInstance(getContext()).setVideoCommentDislikes(videoCommentId, false);
							showToast(getContext().getString(R.string.video_comment_delete_successful_tip));
						}
					}
				} else {
					showToast(getContext().getString(R.string.video_comment_delete_fail_tip));
				}
			} else if ("REQUEST_ID_WISH_FETCH".equals(requestID)) {
				int status = TypeUtil.getInteger(result.get("status"), -1);
				Map<String, Object> resultMap = TypeUtil.getMap(result.get("result"));
				if (status == 0 && resultMap != null) {
					List<Map<String, Object>> wishList = TypeUtil.getList(resultMap.get("wishes"));
					if (wishList != null && wishList.size() > 0) {
						Map<String, Object> wishMap = wishList.get(0);
						if (wishMap != null) {
							wishMap.put("wish_user_comment_permit", false);
							initWishInfo(wishMap);
							MyApplication.getInstance(getContext()).setShareWishMap(wishMap);
						}
					}
				}
			} else if ("REQUEST_ID_PARTNER_FOLLOW_CREATE".equals(requestID)) {
				if (result != null) {
					int status = TypeUtil.getInteger(result.get("status"), -1);
					if (status == 0) {
						changeFollowButtonStatus(true);
						MyApplication.getInstance(getContext()).setPartnerHasFollow(partnerId.toString(), true);

						TextView partner_fans_count = (TextView) video_detail_head_item.findViewById(R.id.partner_fans_count);
						int fanCount = TypeUtil.getInteger(partner_fans_count.getTag(), 0);
						partner_fans_count.setText(new StringBuilder(String.valueOf(++fanCount)).append(" 粉丝").toString());
						partner_fans_count.setTag(fanCount);
						sendUpdatePartnerInfoBroadcast(partnerId, fanCount);
						showToast(getContext().getString(R.string.follow_partner_successful));
					}
				}
			} else if ("REQUEST_ID_PARTNER_FOLLOW_REMOVE".equals(requestID)) {
				if (result != null) {
					int status = TypeUtil.getInteger(result.get("status"), -1);
					if (status == 0) {
						changeFollowButtonStatus(false);
						MyApplication.getInstance(getContext()).setPartnerHasFollow(partnerId.toString(), false);

						TextView partner_fans_count = (TextView) video_detail_head_item.findViewById(R.id.partner_fans_count);
						int fanCount = TypeUtil.getInteger(partner_fans_count.getTag(), 0);
						if (fanCount > 0) {
							partner_fans_count.setText(new StringBuilder(String.valueOf(--fanCount)).append(" 粉丝").toString());
							partner_fans_count.setTag(fanCount);
						}
						sendUpdatePartnerInfoBroadcast(partnerId, fanCount);
						showToast(getContext().getString(R.string.remove_partner_successful));
					}
				}
			} else if ("REQUEST_ID_PARTNER_FOLLOW_FETCH".equals(requestID)) {
				int status = TypeUtil.getInteger(result.get("status"));
				Log.i("PartnerFollow", "status" + status);
				if (status == 0) {
					changeFollowButtonStatus(true);
				}
			} else if ("REQUEST_ID_VIDEO_VOTE_CREATE".equals(requestID)) {
				int status = TypeUtil.getInteger(result.get("status"), -1);
				if (status == 0) {
					showToast("投票成功");
					hasVoted = true;
					hasGivenMicrocinemaVoted = true;
					MyApplication.getInstance(getContext()).setMicrocinemaHasVoted(hasVoted);
					MyApplication.getInstance(getContext()).setGivenMicrocinemaHasVoted(videoId.toString(), hasGivenMicrocinemaVoted);
					videoVoteCount = videoVoteCount + 1;
					changeMicrocinemaVoteStatus(hasVoted, hasGivenMicrocinemaVoted);
					sendUpdateVideoInfoBroadcast(videoId.toString(), reposts_count, likes_count, favourites_count, videoVoteCount);
				}
			} else if ("REQUEST_ID_VIDEO_VOTE_REMOVE".equals(requestID)) {

			}
		}
		// Runs after every response, restoring the pull-to-refresh that onLoadMore turned off and
		// closing any progress dialog.
		video_detail_xlv.setPullRefreshEnable(true);
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Acts only when both lists have answered. It hides the spinner, then either builds a new
	 * adapter with the current lists and dividers, or just notifies the existing one. Other code
	 * sets videoDetailAdapter to null to force a rebuild.
	 */
	private void showVideoAndCommentList() {
		if (isRelatedVideoListReady && isVideoCommentListReady) {
			RelativeLayout video_detail_progress_container_rl = (RelativeLayout) video_detail_head_item.findViewById(R.id.video_detail_loading_container_rl);
			video_detail_progress_container_rl.setVisibility(View.GONE);

			// With no related list, the related divider is dropped, so the adapter gets no header
			// for that section.
			if (relatedVideoList == null) {
				video_divider_v = null;
			}

			if (videoDetailAdapter == null) {
				videoDetailAdapter = new VideoDetailAdapter(getContext(), video_divider_v, video_comment_divider_v, relatedVideoList, videoCommentsList);
				videoDetailAdapter.setOnLoadMoreListener(new VideoDetailAdapter.LoadMoreListener() {
					@Override
					public void performLoadMore(int type) {
						// Type 1 pages the related videos. Other types are ignored; comment paging
						// goes through the list's own load-more.
						switch (type) {
						case 1:
							if (isRefreshing || isMoreDataLoading) {
								return;
							}
							isMoreDataLoading = true;
							if (relatedVideoList != null) {
								// The next page starts after the videos the server already sent, the
								// removed current video included: 9 shown + 1 removed fetches offset 10.
								fetchRelatedVideoList(relatedVideoList.size() + relatedVideoRemovedCount, 10);
							} else {
								fetchRelatedVideoList(0, 10);
							}
							break;
						default:
							break;
						}
					}
				});
				video_detail_xlv.setAdapter(videoDetailAdapter);

				// Positions include the list's header views, so they are subtracted before the
				// adapter is asked.
				video_detail_xlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						if (videoDetailAdapter != null) {
							int index = position - ((ListView) parent).getHeaderViewsCount();
							if (index >= 0 && index < videoDetailAdapter.getCount()) {
								int itemType = videoDetailAdapter.getItemViewType(index);
								switch (itemType) {
								// Tapping a related video stores it as the shared detail map and
								// opens a new detail page. When the context is a BaseActivity, the
								// current page is also finished.
								case 1:
									Map<String, Object> videoDetailMap = videoDetailAdapter.getItem(index);
									if (videoDetailMap != null) {
										MyApplication.getInstance(getContext()).setVideoDetailMap(videoDetailMap);
										Intent openVideoDetailIntent = new Intent(getContext(), VideoDetailActivity.class);
										openVideoDetailIntent.putExtra("TYPE_MEDIA_PLAYER", "TYPE_COMPLEX_MEDIA_PLAYER");
										Context mContext = getContext();
										if (mContext instanceof BaseActivity) {
											((BaseActivity) mContext).startActivityForResult(openVideoDetailIntent, 0);
											((BaseActivity) mContext).finish();
										} else {
											mContext.startActivity(openVideoDetailIntent);
										}
									}
									break;
								// Only the logged-in user's own comments, matched by comparing
								// user ids as strings, open the delete dialog.
								case 3:
									if (isLogon) {
										Object commentUserId = null;
										Map<String, Object> commentMap = videoDetailAdapter.getItem(index);
										if (commentMap != null) {
											Map<String, Object> userMap = TypeUtil.getMap(commentMap.get("user"));
											if (userMap != null) {
												commentUserId = userMap.get("id");
											}
										}
										boolean isMyComment = false;
										if (Validator.isIdValid(userId) && Validator.isIdValid(commentUserId) && userId.toString().equals(commentUserId.toString())) {
											isMyComment = true;
										}
										if (isMyComment) {
											BasicDialog.Builder itemDialogBuilder = new BasicDialog.Builder(getContext());
											View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_delete_comment_ll, null);
											itemDialogBuilder.setContentView(dialogView);
											final BasicDialog deleteDialog = itemDialogBuilder.create();
											TextView dialog_delete_comment_tv = (TextView) dialogView.findViewById(R.id.dialog_delete_comment_tv);
											dialog_delete_comment_tv.setOnClickListener(new OnClickListener() {

												@Override
												public void onClick(View v) {
													deleteDialog.dismiss();
													// 列表中位于评论之前的条目数
													int unAddedCount = videoDetailAdapter.getVideoHeadCount() + videoDetailAdapter.getVideoCount() + videoDetailAdapter.getVideoCommentHeaderCount();
													// Converts the adapter index to a comment index.
													// Example: index 14 with 1 video header, 9 videos
													// and 1 comment header gives comment 3.
													deleteComment(index - unAddedCount, userId.toString());
												}
											});
											deleteDialog.show();
										}
									}
									break;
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
		// These resets run even when only one list is ready, so every response ends any refresh or
		// load-more spinner.
		isRefreshing = false;
		isMoreDataLoading = false;

		video_detail_xlv.stopLoadMore();
		video_detail_xlv.stopRefresh();
	}

	/**
	 * Builds the one-key share sheet. The title is the app name and video title. The text names
	 * the presenter only when both name and organisation text are non-empty. The image prefers the
	 * middle poster over the thumbnail.
	 */
	private void showShare(final String videoTitle, final String actorName, final String actorIntro) {
		OnekeyShare oks = new OnekeyShare();

		oks.disableSSOWhenAuthorize();

		oks.setTitle(new StringBuilder(getContext().getString(R.string.app_name)).append(" | ").append(videoTitle).toString());
		oks.setTitleUrl(SHARE_VIDEO_URL + videoId);

		StringBuffer shareTextSB = new StringBuffer();
		shareTextSB.append("我在“" + getContext().getString(R.string.app_name) + "”看到一个关于《" + videoTitle + "》的视频，很不错。\n");
		if (!TextUtils.isEmpty(actorName) && !TextUtils.isEmpty(actorIntro)) {
			shareTextSB.append("主讲人：" + actorName + " " + actorIntro);
		}
		shareTextSB.append("\n点击查看：" + SHARE_VIDEO_URL + videoId + "\n");

		oks.setText(shareTextSB.toString());

		String thumbnail_poster_uri = TypeUtil.getString(videoMap.get("thumbnail_poster_uri"));
		String middle_poster_uri = TypeUtil.getString(videoMap.get("middle_poster_uri"));
		if (!TextUtils.isEmpty(middle_poster_uri)) {
			oks.setImageUrl(middle_poster_uri);
		} else {
			oks.setImageUrl(thumbnail_poster_uri);
		}

		oks.setUrl(SHARE_VIDEO_URL + videoId);

		oks.setSite(getContext().getString(R.string.app_name));

		oks.setSiteUrl(SHARE_VIDEO_URL + videoId);

		oks.setCallback(new PlatformActionListener() {

			@Override
			public void onError(Platform arg0, int arg1, Throwable arg2) {

			}

			@Override
			public void onComplete(Platform activity, int action, HashMap<String, Object> obj) {
				Log.i("VideoDetail", "Plateform = " + activity.getName() + ",arg1 = " + action);
				if (NetworkUtil.getNetworkState(getContext()) != 0) {
					recordVideoEvent("video_repost");

					// 分享记录
					CommonRequest repostRecordRequest = new CommonRequest();
					if (Validator.isIdValid(videoId)) {
						repostRecordRequest.setRequestApiName("/video_repost/create");
						repostRecordRequest.setRequestID("REQUEST_ID_VIDEO_REPOST_CREATE");
						repostRecordRequest.addRequestParam("video_id", videoId);
						repostRecordRequest.addRequestParam("asynchronous", 1);
						if (isLogon) {
							repostRecordRequest.addRequestParam("user_id", userId);
						}
						addRequestAsyncTask(repostRecordRequest);
					}

					// findViewById searches this view's hierarchy, which includes the header
					// holding the repost count.
					TextView video_detail_repost_tv = (TextView) findViewById(R.id.video_detail_repost_tv);
					++reposts_count;
					String repostsText = String.valueOf(reposts_count);
					video_detail_repost_tv.setText(new StringBuilder(repostsText).toString());
					Map<String, Object> tmpVideoMap = MyApplication.getInstance(getContext()).getVideoDetailMap();
					if (tmpVideoMap != null) {
						tmpVideoMap.put("reposts_count", reposts_count);
					}
					sendUpdateVideoInfoBroadcast(videoId.toString(), reposts_count, likes_count, favourites_count, videoVoteCount);
				}
			}

			@Override
			public void onCancel(Platform arg0, int arg1) {

			}

		});
		oks.show(getContext());
	}

	/**
	 * Applies counts from a fresher map, but only for the same video id. -1 marks a count the map
	 * lacked, and that count is left unchanged. When itemPosition is set and in range, the map
	 * also replaces that slot in MyApplication's video list and becomes the shared detail map.
	 */
	private void updateVideoDetail(Map<String, Object> videoMap) {
		if (videoMap != null) {
			String tmpVideoId = videoMap.get("id").toString();
			if (videoId.toString().equals(tmpVideoId)) {
				int videoCommentCount = TypeUtil.getInteger(videoMap.get("comments_count"), -1);
				int videoRepostCount = TypeUtil.getInteger(videoMap.get("reposts_count"), -1);
				int videoFavouritesCount = TypeUtil.getInteger(videoMap.get("favourites_count"), -1);
				int videoLikesCount = TypeUtil.getInteger(videoMap.get("likes_count"), -1);
				if (-1 != videoCommentCount) {
					comments_count = videoCommentCount;
					TextView video_comment_comments_count_tv = (TextView) findViewById(R.id.video_comment_comments_count_tv);
					video_comment_comments_count_tv.setText(new StringBuilder(String.valueOf(comments_count)).toString());
				}
				if (-1 != videoRepostCount) {
					reposts_count = videoRepostCount;
					TextView video_detail_repost_tv = (TextView) findViewById(R.id.video_detail_repost_tv);
					video_detail_repost_tv.setText(new StringBuilder(String.valueOf(reposts_count)).toString());
				}
				if (-1 != videoFavouritesCount) {
					favourites_count = videoFavouritesCount;
					TextView video_detail_favourites_tv = (TextView) findViewById(R.id.video_detail_favourites_tv);
					video_detail_favourites_tv.setText(new StringBuilder(String.valueOf(favourites_count)).toString());
				}
				if (-1 != videoLikesCount) {
					likes_count = videoLikesCount;
					TextView video_detail_like_tv = (TextView) findViewById(R.id.video_detail_like_tv);
					video_detail_like_tv.setText(new StringBuilder(String.valueOf(likes_count)).toString());
				}

				if (-1 != itemPosition) {
					Log.i("VideoDetail", "itemPosition = " + itemPosition);
					MyApplication.getInstance(getContext()).setVideoDetailMap(videoMap);
					List<Map<String, Object>> videoList = MyApplication.getInstance(getContext()).getVideoList();
					if (videoList != null && videoList.size() > 0 && itemPosition < videoList.size()) {
						videoList.remove(itemPosition);
						videoList.add(itemPosition, videoMap);
					}
				}
			}
		}
	}

	/**
	 * Flattens a map into ContentValues. Strings and Integers are stored; nested maps are walked
	 * recursively under their own keys; other types are skipped. A nested key overwrites an outer
	 * one with the same name. Example: {id: 5, partner: {id: 9}} stores id as 9, if the outer key
	 * is visited first.
	 */
	private void saveValues(ContentValues values, String key, Object value) {
		if (value != null && value instanceof String) {
			values.put(key, TypeUtil.getString(value, ""));
		} else if (value != null && value instanceof Integer) {
			values.put(key, TypeUtil.getInteger(value, 0));
		} else if (value != null && value instanceof Map<?, ?>) {
			Map<String, Object> tmpMap = TypeUtil.getMap(value);
			if (tmpMap != null) {
				for (String mapKey : tmpMap.keySet()) {
					Object mapValue = tmpMap.get(mapKey);
					saveValues(values, mapKey, mapValue);
				}
			}
		}
	}

	/**
	 * Both broadcasts use the same action and extra key; the keys inside the bundle (video_id or
	 * partner_id) are what tell them apart.
	 */
	private void sendUpdateVideoInfoBroadcast(String videoId, int repostCount, int likesCount, int favouritesCount, int videoVoteCount) {
		Intent intent = new Intent();
		intent.setAction("ACTION_UPDATE_VIDEO_INFO");

		Bundle videoInfoBundle = new Bundle();
		videoInfoBundle.putString("video_id", videoId);
		videoInfoBundle.putInt("reposts_count", repostCount);
		videoInfoBundle.putInt("likes_count", likesCount);
		videoInfoBundle.putInt("favourites_count", favouritesCount);
		videoInfoBundle.putInt("vote_count", videoVoteCount);

		intent.putExtra("KEY_VIDEO_INFO_BUNDLE", videoInfoBundle);
		getContext().sendBroadcast(intent);
	}

	private void sendUpdatePartnerInfoBroadcast(String partnerId, int followCount) {
		Intent intent = new Intent();
		intent.setAction("ACTION_UPDATE_VIDEO_INFO");

		Bundle partnerInfoBundle = new Bundle();
		partnerInfoBundle.putString("partner_id", partnerId);
		partnerInfoBundle.putInt("follows_count", followCount);

		intent.putExtra("KEY_VIDEO_INFO_BUNDLE", partnerInfoBundle);
		getContext().sendBroadcast(intent);
	}

	/**
	 * After the UPDATE_DATA request, login state, user and local like and favourite flags are
	 * reloaded, the icons redrawn and the avatar loaded. The counters themselves are not reloaded.
	 */
	public void performOnActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case UPDATE_DATA:
			logonUserMap = MyApplication.getInstance(getContext()).getLogonUser();
			isLogon = MyApplication.getInstance(getContext()).isLogon();
			userId = MyApplication.getInstance(getContext()).getUserId_2();

			hasLikes = MyApplication.getInstance(getContext()).isVideoHasLikes(videoId.toString(), false);
			hasFavoured = MyApplication.getInstance(getContext()).isVideoHasFavoured(videoId.toString(), false);

			ImageView video_detail_like_iv = (ImageView) findViewById(R.id.video_detail_like_iv);
			if (hasLikes) {
				video_detail_like_iv.setBackgroundResource(R.drawable.ic_video_detail_like_liked);
			} else {
				video_detail_like_iv.setBackgroundResource(R.drawable.ic_video_detail_like_normal);
			}

			ImageView video_detail_favourites_iv = (ImageView) findViewById(R.id.video_detail_favourites_iv);

			if (hasFavoured) {
				video_detail_favourites_iv.setBackgroundResource(R.drawable.ic_video_detail_favourites_favoured);
			} else {
				video_detail_favourites_iv.setBackgroundResource(R.drawable.ic_video_detail_favourites_normal);
			}
			loadUserHeadPic();
			break;
		default:
			break;
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("VideoDetail", "requestCode = " + requestCode);
		Log.i("VideoDetail", "resultCode = " + resultCode);
		// Only requestCode 0 with resultCode 1 refreshes the list.
		if (requestCode == 0 && resultCode == 1) {
			if (videoDetailAdapter != null) {
				videoDetailAdapter.notifyDataSetChanged();
			}
		}
	}

}
