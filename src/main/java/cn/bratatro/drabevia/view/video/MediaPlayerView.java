/*
 * Plays the video held in the application's video detail map inside the video detail activity, and
 * records that it was watched. On start, loadVideoParams fills a VideoParamHolder from that map.
 * It swaps in a downloaded local file when one exists, or fetches missing fields from
 * /video/fetch. The view is then recorded locally, on the server and as an analytics event. On
 * resume the MediaPlayer is built once the params are ready, or resumed if it exists; pause,
 * destroy, the back key and orientation changes are passed to the player or the screen layout. The
 * async fetch calls performOnResume itself when it finishes, so start must run before resume.
 */
package cn.bratatro.drabevia.view.video;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import cn.bratatro.common.conn.CommonAsyncConnector;
import cn.bratatro.common.conn.CommonRequest;
import cn.bratatro.common.conn.IConnectorToRenderListener;
import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.common.util.Validator;
import cn.bratatro.drabevia.MyApplication;
import cn.bratatro.drabevia.activity.VideoDetailActivity;
import cn.bratatro.drabevia.media.player.MediaPlayer;
import cn.bratatro.drabevia.media.player.MediaView;
import cn.bratatro.drabevia.util.FileDownloadUtil2;
import cn.bratatro.drabevia.video.FileDownloadHolder;
import cn.bratatro.drabevia.video.FileDownloader;
import cn.bratatro.drabevia.video.FileDownloaderManager;

import com.drabevia.android.app.R;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 视频播放器视图
 */
public class MediaPlayerView extends VideoDetailBaseView {

	/** 全屏模式 */
	public static final int TYPE_FULL_SCREEN = 0;
	/** 小屏模式 */
	public static final int TYPE_SMALL_SCREEN = 1;

	private MediaView mediaView;
	/**
	 * Null when the application has no video detail map; otherwise filled by loadVideoParams and
	 * later overwritten by the fetch callback.
	 */
	private VideoParamHolder paramHolder;
	/** 是否加载完毕 */
	private boolean isVideoParamReady;
	/**
	 * True when playback uses a downloaded local file; then the server view record is skipped and
	 * the download action only shows a toast.
	 */
	private boolean isLocalVideo;
	/**
	 * Created on the first resume after the params are ready, then released and nulled on destroy,
	 * so the next ready resume builds a new one.
	 */
	private MediaPlayer mediaPlayer;
	private DisplayMetrics displayMetrics;
	/**
	 * Holds TYPE_FULL_SCREEN or TYPE_SMALL_SCREEN; the one-argument constructor leaves it at 0,
	 * which is TYPE_FULL_SCREEN.
	 */
	private int mediaScreenType;
	/**
	 * Set on destroy and cleared on start; the fetch callback checks it so that no player is built
	 * for a destroyed view.
	 */
	private boolean isDestroyed;

	public MediaPlayerView(Context context) {
		super(context);
		initView();
	}

	/**
	 * 根据type设置播放器的默认显示状态
	 */
	public MediaPlayerView(Context context, int type) {
		super(context);
		// The type must be stored before initView, because initView applies the layout for it.
		this.mediaScreenType = type;
		initView();
	}

	private void initView() {
		View contentView = LayoutInflater.from(getContext()).inflate(R.layout.view_media_player, null);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(contentView, layoutParams);
		mediaView = (MediaView) contentView.findViewById(R.id.view_mediaView);

		// The context must be a VideoDetailActivity or the cast below throws; setMediaScreenLayout
		// changes mediaView's layout only once these metrics are set.
		displayMetrics = new DisplayMetrics();
		((VideoDetailActivity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		// mediaView is already found at this point, so the initial full or small layout reaches
		// it.
		setMediaScreenLayout();
	}

	@Override
	public void performOnStart() {
		super.performOnStart();
		isDestroyed = false;
		// Params load first because both record calls read paramHolder; while a fetch is pending,
		// they see the detail map's values, not the fetched ones.
		loadVideoParams();
		recordVideoView();
		recordEvent();
	}

	@Override
	public void performOnResume() {
		super.performOnResume();
		// Does nothing until the params are ready; when they come from the fetch, the fetch
		// callback calls this method again.
		if (isMediaPlayerReady()) {
			// The player is built once per view life; later resumes only call resume on it.
			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayer(getContext(), mediaView);
				mediaPlayer.setAutoPlayEnabled(true);
				mediaPlayer.setFullScreenSupported(true);
				mediaPlayer.setTitle(paramHolder.videoTitle);
				mediaPlayer.setWifiNetworkOnly(paramHolder.isOpenWifiOnly);
				// The player's download action goes to downloadVideo, which chooses between a
				// toast and a new download task.
				mediaPlayer.setDownloadURL(paramHolder.videoDownloadUrl, new MediaPlayer.IDownloadHandler() {
					@Override
					public void toDownload(String videoUrl) {
						Log.i("player", "下载---->");
						downloadVideo();
					}
				});
				// videoPlayStream is either the hls_uri from the map or the fetch, or the local
				// file path from FileDownloadUtil2.
				mediaPlayer.setDataSource(paramHolder.videoPlayStream);
			} else {
				mediaPlayer.resume();
			}
		}
	}

	@Override
	public void performOnPause() {
		super.performOnPause();
		if (mediaPlayer != null) {
			mediaPlayer.pause();
		}
	}

	@Override
	public void performOnDestroy() {
		super.performOnDestroy();
		isDestroyed = true;
		if (mediaPlayer != null) {
			// Releasing and nulling makes a later ready resume create a fresh player instead of
			// resuming a released one.
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public void performOnConfigurationChanged(Configuration newConfig) {
		// Portrait selects the small layout and landscape the full one; any other orientation
		// value leaves the layout as it is.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			// 竖屏
			mediaScreenType = TYPE_SMALL_SCREEN;
			setMediaScreenLayout();
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// 横屏
			mediaScreenType = TYPE_FULL_SCREEN;
			setMediaScreenLayout();
		}
	}

	@Override
	public boolean performOnKeyDown(int keyCode) {
		boolean isHandled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first leaves the player's own full-screen mode and consumes the key; the base
			// view handles it only otherwise.
			if (mediaPlayer != null && mediaPlayer.isFullScreen()) {
				mediaPlayer.fullScreen(false);
				isHandled = true;
			} else {
				isHandled = super.performOnKeyDown(keyCode);
			}
		} else {
			isHandled = super.performOnKeyDown(keyCode);
		}
		return isHandled;
	}

	private void loadVideoParams() {
		Map<String, Object> videoParamMap = MyApplication.getInstance(getContext()).getVideoDetailMap();
		// A null map clears paramHolder, which keeps isMediaPlayerReady false and turns off all
		// three record calls.
		if (videoParamMap == null) {
			paramHolder = null;
		} else {
			paramHolder = new VideoParamHolder();
			Object temp = videoParamMap.get("id");
			// An invalid id leaves videoID null, which is the case that marks the params not ready
			// below.
			if (Validator.isIdValid(temp)) {
				paramHolder.videoID = temp.toString();
			}
			paramHolder.videoTitle = TypeUtil.getString(videoParamMap.get("title"), "");
			paramHolder.videoDownloadUrl = TypeUtil.getString(videoParamMap.get("original_uri"), "");
			paramHolder.videoPlayStream = TypeUtil.getString(videoParamMap.get("hls_uri"), "");
			paramHolder.additionalVideoMap = videoParamMap;
			paramHolder.isOpenWifiOnly = MyApplication.getInstance(getContext()).isOnlyOpenWiFi();

			if (paramHolder.videoID != null) {
				FileDownloadUtil2 fileDownloadUtil = new FileDownloadUtil2(getContext());
				// A downloaded copy takes priority over every stream field: its path replaces
				// videoPlayStream and the params are ready at once, with no request.
				String localPath = fileDownloadUtil.checkLocalPath(paramHolder.videoID);
				if (localPath != null) {
					paramHolder.videoPlayStream = localPath;
					isVideoParamReady = true;
					isLocalVideo = true;
				} else if (TextUtils.isEmpty(paramHolder.videoTitle) ||
						TextUtils.isEmpty(paramHolder.videoDownloadUrl) ||
						TextUtils.isEmpty(paramHolder.videoPlayStream)) {
					// If the title, download URL or stream is empty, the full record is fetched by
					// id, and readiness waits for the callback.
					CommonRequest request = new CommonRequest();
					request.setRequestApiName("/video/fetch");
					request.setRequestID("REQUEST_ID_VIDEO_FETCH");
					request.addRequestParam("id", paramHolder.videoID);
					CommonAsyncConnector connector = new CommonAsyncConnector(getContext());
					connector.setToRenderListener(new IConnectorToRenderListener() {
						@Override
						public void toRender(Map<String, Object> renderArgs) {
							if (renderArgs != null) {
								int status = TypeUtil.getInteger(renderArgs.get("status"), -1);
								// Only status 0 with exactly one entry in result.videos is used;
								// any other reply leaves the params not ready, so no player is
								// built.
								if (status == 0) {
									Map<String, Object> result = TypeUtil.getMap(renderArgs.get("result"));
									if (result != null) {
										List<Map<String, Object>> videoList = TypeUtil.getList(result.get("videos"));
										if (videoList != null && videoList.size() == 1) {
											Map<String, Object> videoMap = videoList.get(0);
											if (videoMap != null) {
												Object temp = videoMap.get("id");
												if (Validator.isIdValid(temp)) {
													paramHolder.videoID = temp.toString();
												}
												paramHolder.videoTitle = TypeUtil.getString(videoMap.get("title"), "");
												paramHolder.videoDownloadUrl = TypeUtil.getString(videoMap.get("original_uri"), "");
												paramHolder.videoPlayStream = TypeUtil.getString(videoMap.get("hls_uri"), "");
												// The fetched video map replaces the detail map, so
												// a later download carries its fields.
												paramHolder.additionalVideoMap = videoMap;
												isVideoParamReady = true;
												isLocalVideo = false;

												// The reply may arrive after destroy, so the player
												// is built only for a live view.
												if (!isDestroyed) {
													performOnResume();
												}
											}
										}
									}
								}
							}
						}
					});
					connector.execute(new CommonRequest[] { request });
				} else {
					// All three fields were present in the detail map, so no request is needed.
					isVideoParamReady = true;
					isLocalVideo = false;
				}
			} else {
				// Without a valid id there is nothing to play.
				isVideoParamReady = false;
			}
		}
	}

	private void recordVideoView() {
		recordToLocal();

		// Local playback is not reported to the server; a logged-on user's id is added only when
		// it is valid, otherwise only video_id is sent.
		if (paramHolder != null && Validator.isIdValid(paramHolder.videoID) && !isLocalVideo) {
			String userID = null;
			boolean isLogon = MyApplication.getInstance(getContext()).isLogon();
			if (isLogon) {
				userID = MyApplication.getInstance(getContext()).getUserId_2();
			}
			CommonRequest request = new CommonRequest();
			request.setRequestApiName("/video_view/create");
			if (Validator.isIdValid(userID)) {
				request.addRequestParam("user_id", userID);
			}
			request.addRequestParam("video_id", paramHolder.videoID);
			request.addRequestParam("asynchronous", 1);
			CommonAsyncConnector connector = new CommonAsyncConnector(getContext());
			connector.execute(new CommonRequest[] { request });
		}
	}

	private void recordToLocal() {
		if (paramHolder != null && Validator.isIdValid(paramHolder.videoID)) {
			ContentResolver contentResolver = getContext().getContentResolver();
			ContentValues contentValues = new ContentValues();
			// The history row is addressed by appending the video id to the provider's history
			// URI.
			String url = "content://cn.bratatro.drabevia.provider.UserVideoDatabaseProvider/history/" + paramHolder.videoID;
			Uri uri = Uri.parse(url);
			Cursor cursor = contentResolver.query(uri,
					new String[] { "id" },
					null, null, null);
			// The timestamp is a 14-digit local time string running from year to seconds, written
			// on both update and insert.
			contentValues.put("create_record_time", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
			int recordCount = cursor.getCount();
			cursor.close();
			// An existing history row only gets its time refreshed; a new row is filled from
			// additionalVideoMap, using empty strings and a duration of 0 when that map or a key
			// is missing.
			if (recordCount > 0) {
				contentResolver.update(uri, contentValues, null, null);
			} else {
				String videoTag = "";
				String videoTitle = "";
				String partnerName = "";
				int duration = 0;
				String middlePosterUrl = "";
				String thumbnailPosterUrl = "";
				if (paramHolder.additionalVideoMap != null) {
					videoTitle = paramHolder.videoTitle != null ? paramHolder.videoTitle : "";
					videoTag = TypeUtil.getString(paramHolder.additionalVideoMap.get("tag"), "");
					Map<String, Object> partnerMap = TypeUtil.getMap(paramHolder.additionalVideoMap.get("partner"));
					if (partnerMap != null) {
						partnerName = TypeUtil.getString(partnerMap.get("name"), "");
					}
					duration = TypeUtil.getInteger(paramHolder.additionalVideoMap.get("duration"), 0);
					middlePosterUrl = TypeUtil.getString(paramHolder.additionalVideoMap.get("middle_poster_uri"), "");
					thumbnailPosterUrl = TypeUtil.getString(paramHolder.additionalVideoMap.get("thumbnail_poster_uri"), "");
				}
				contentValues.put("id", paramHolder.videoID);
				contentValues.put("title", videoTitle);
				contentValues.put("tag", videoTag);
				contentValues.put("partner_name", partnerName);
				contentValues.put("thumbnail_poster_uri", thumbnailPosterUrl);
				contentValues.put("middle_poster_uri", middlePosterUrl);
				contentValues.put("duration", duration);

				// Inserts go to the bare history URI, while the query and the update use the
				// per-id URI.
				Uri insertResult = contentResolver.insert(Uri.parse("content://cn.bratatro.drabevia.provider.UserVideoDatabaseProvider/history/"), contentValues);
				// Only a successful insert adds the id to the application's view record list and,
				// after 500 ms, broadcasts a refresh of all video lists with
				// is_refresh_withou_request set to true.
				if (insertResult != null) {
					List<String> videoViewRecordlList = MyApplication.getInstance(getContext()).getVideoViewRecordList();
					if (videoViewRecordlList == null) {
						// Starts an empty list when the application holds none yet.
						videoViewRecordlList = new ArrayList<String>();
					}
					videoViewRecordlList.add(paramHolder.videoID);
					MyApplication.getInstance(getContext()).setVideoViewRecordList(videoViewRecordlList);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							Intent refleshHomeVideoIntent = new Intent();
							refleshHomeVideoIntent.setAction("ACTION_REFRESH_ALL_VIDEO_LIST");
							refleshHomeVideoIntent.putExtra("is_refresh_withou_request", true);
							getContext().sendBroadcast(refleshHomeVideoIntent);
						}
					}, 500);
				}
			}
		}
	}

	private void recordEvent() {
		// Sends one video_play analytics event per start, with the tag, actor name and title each
		// added only when non-empty; nothing is sent without additionalVideoMap.
		if (paramHolder != null) {
			if (paramHolder.additionalVideoMap != null) {
				Map<String, String> mapParams = new HashMap<String, String>();
				String tag = TypeUtil.getString(paramHolder.additionalVideoMap.get("tag"), "");
				if(!TextUtils.isEmpty(tag)) {
					mapParams.put("视频标签", tag);
				}
				String name = TypeUtil.getString(paramHolder.additionalVideoMap.get("actor_name"), "");
				if(!TextUtils.isEmpty(name)) {
					mapParams.put("主讲人姓名", name);
				}
				String title = TypeUtil.getString(paramHolder.additionalVideoMap.get("title"), "");
				if(!TextUtils.isEmpty(title)) {
					mapParams.put("视频标题", title);
				}
				MobclickAgent.onEvent(getContext(), "video_play", mapParams);
			}
		}
	}
	
	/**
	 * Reached only through the player's download handler, which is set once the params are ready.
	 */
	private void downloadVideo() {
		Log.i("player", "paramHolder.videoDownloadUrl = " + paramHolder.videoDownloadUrl);
		// An empty URL does nothing; a local video or an id already known to FileDownloaderManager
		// only gets a toast; otherwise a new FileDownloader is registered and started under the
		// video id.
		if (paramHolder.videoDownloadUrl != null && !TextUtils.isEmpty(paramHolder.videoDownloadUrl)) {
			if(isLocalVideo) {
				showToast("视频已存在");
			} else {
				if (FileDownloaderManager.getInstance().isDownloadTaskExisted(paramHolder.videoID)) {
					showToast("视频下载中...");
				} else {
					FileDownloadHolder fileDownloadHolder = new FileDownloadHolder();
					fileDownloadHolder.setDownloadID(paramHolder.videoID);
					fileDownloadHolder.setDownloadTitle(paramHolder.videoTitle);
					fileDownloadHolder.setFileDownloadUrl(paramHolder.videoDownloadUrl);
					fileDownloadHolder.setAdditionalArgsMap(paramHolder.additionalVideoMap);
					FileDownloader downloader = new FileDownloader(getContext(), fileDownloadHolder);
					FileDownloaderManager.getInstance().addTask(paramHolder.videoID, downloader);
					FileDownloaderManager.getInstance().startDownload(paramHolder.videoID);
					showToast("开始下载");
				}
			}
		}
	}
	
	/**
	 * 根据mediaScreenType的值对媒体显示状态进行设置
	 */
	private void setMediaScreenLayout() {
		// Small mode shows the action bar, clears window full screen and lets the media view wrap
		// its height; full mode hides the bar, sets full screen and fills the parent.
		if (mediaScreenType == TYPE_SMALL_SCREEN) {
			ActionBar actionBar = ((VideoDetailActivity) getContext()).getSupportActionBar();
			if (actionBar != null) {
				actionBar.show();
			}
			((VideoDetailActivity) getContext()).getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			if (mediaView != null && displayMetrics != null) {
				LinearLayout.LayoutParams mediaViewLayoutParams = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				mediaViewLayoutParams.setMargins(0, 0, 0, 0);
				mediaViewLayoutParams.gravity = Gravity.CENTER;
				mediaView.setLayoutParams(mediaViewLayoutParams);
			}

		} else if (mediaScreenType == TYPE_FULL_SCREEN) {
			ActionBar actionBar = ((VideoDetailActivity) getContext()).getSupportActionBar();
			if (actionBar != null) {
				actionBar.hide();
			}
			((VideoDetailActivity) getContext()).getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			if (mediaView != null && displayMetrics != null) {
				LinearLayout.LayoutParams mediaViewLayoutParams = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				mediaViewLayoutParams.setMargins(0, 0, 0, 0);
				mediaViewLayoutParams.gravity = Gravity.CENTER;
				mediaView.setLayoutParams(mediaViewLayoutParams);
			}
		}
	}

	/**
	 * 设置mediaScreenType的值
	 * 
	 * @param type
	 *            媒体显示状态
	 */
	public void setMediaScreenType(int type) {
		// Only stores the type; the layout changes the next time setMediaScreenLayout runs, which
		// happens from initView or an orientation change.
		this.mediaScreenType = type;
	}

	private boolean isMediaPlayerReady() {
		boolean isReady = false;
		// A null holder, from a missing detail map, counts as not ready whatever the flag holds.
		if (paramHolder != null && isVideoParamReady) {
			isReady = true;
		}
		return isReady;
	}

	/**
	 * Values for one playback; videoPlayStream may be a remote stream URI or a local file path,
	 * and isOpenWifiOnly is copied from the application setting at load time.
	 */
	class VideoParamHolder {
		Map<String, Object> additionalVideoMap;
		String videoID;
		String videoTitle;
		String videoDownloadUrl;
		String videoPlayStream;
		boolean isOpenWifiOnly;
	}

}
