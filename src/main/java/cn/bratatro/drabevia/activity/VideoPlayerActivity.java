/*
 * Plays a video with Vitamio's VideoView. It prefers a downloaded local file; otherwise it picks
 * an HLS stream whose quality is capped by the network state and by the highest resolution the
 * video has. onCreate runs init, which binds views, reads details from the application's cached
 * map and the launching Intent, and wires the player and its listeners. It then records the view
 * in a local provider, on the server and as an analytics event. When no playable URL is found, a
 * single /video/fetch request is sent, and its response refills the stream fields and reruns
 * initViewAction. The nested listeners share the activity's lock, forced-pause, foreground and
 * first-load flags to drive the loading overlay, the custom bar, quality switching, downloads, and
 * brightness and volume swipes.
 */
package cn.bratatro.drabevia.activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.bratatro.common.activity.BaseActivity;
import cn.bratatro.common.component.BasicDialog;
import cn.bratatro.common.conn.CommonRequest;
import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.common.util.Validator;
import cn.bratatro.drabevia.MyApplication;
import cn.bratatro.drabevia.util.FileDownloadUtil2;
import cn.bratatro.drabevia.util.NetworkUtil;
import cn.bratatro.drabevia.video.FileDownloadHolder;
import cn.bratatro.drabevia.video.FileDownloader;
import cn.bratatro.drabevia.video.FileDownloaderManager;

import com.drabevia.android.app.R;
import com.umeng.analytics.MobclickAgent;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;
import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.VideoView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description: 本地、网络播放器，使用Vitamio框架开发
 * 
 */
public class VideoPlayerActivity extends BaseActivity {
	// 视频分辨率最低缓冲大小
	private static final int L_VIDEO_BUFFER_SIZE = 92000;
	// 视频分辨率中等缓冲大小
	private static final int M_VIDEO_BUFFER_SIZE = 192000;
	// 视频分辨率较高缓冲大小
	private static final int H_VIDEO_BUFFER_SIZE = 282000;
	// 视频分辨率超高缓冲大小
	private static final int XH_VIDEO_BUFFER_SIZE = 532000;

	// 页面存活标志位，如果存活则为真，否则为假
	private static boolean isActivityAlive = true;

	// 视频分辨率，2：标清 4：超清 3：高清 1：流畅
	private int videoResolution = 0;
	// 自适应流视频播放链接
	private String videoAutoStreamUrl;
	// 流畅分辨率的视频播放链接
	private String videoLowStreamUrl;
	// 标清分辨率的视频播放链接
	private String videoStandardStreamUrl;
	// 高清分辨率的视频播放链接
	private String videoHighStreamUrl;
	// 超清分辨率的视频播放链接
	private String videoSuperHighStreamUrl;
	// 视频分辨率，0: 自动调整 1: 流畅 2: 标清 3: 高清 4: 超清
	private int currentVideoQuality = 0;
	// 视频标题
	private String videoTitle;
	// 视频下载Uri
	private String videoDownloadURI;
	// 视频ID
	private Object videoId;
	// 是否锁定屏幕，如果锁定则为真，否则为假
	private boolean hasLocked = false;
	// 播放器是否被强制暂停，如果是则为真，否则为假
	private boolean isMediaForcePause = false;
	// 页面是否处于前台，如果是则为真，否则为假
	private boolean isScreenKeepOn = true;
	// 本地视频是否已经存在，如果存在则为真，否则为假
	private boolean isLocalVideoExisted = false;
	// 是否为第一次加载，如果是则为真，否则为假
	private boolean isFirstTimeLoading = true;
	// 是否为自适应码流，如果是则为真，否则为假，用于切换播放
	private boolean isStreamAdaptive = false;
	// 是否已从网络获取过视频，如果是则为真，否则为假
	private boolean isVideoFetched = false;
	// 视频详情Map
	private Map<String, Object> videoMap;
	// 日期格式化对象
	private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

	// 视频播放屏幕宽度值，单位像素
	private int windownWidth;
	// 视频播放屏幕高度值，单位像素
	private int windowHeight;
	// 音量管理器
	private AudioManager audioManager;
	// 音量最高值
	private int maxVolume;
	// 手势识别器，用于检测滑屏手势
	private GestureDetector gestureDetector;
	// 主线程消息处理句柄
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Running volume as a float, -1 until the first swipe. updateVolume then seeds it from the
	 * system volume and keeps adding fractional steps to it, so small swipe deltas that would
	 * round to zero as an int still add up across calls.
	 */
	private float afterVolume = -1;

	// 媒体播放控制器
	private MediaController mediaController;

	// 播放视频的VideoView
	private VideoView video_view_vv;
	// 视频加载进度条提示LinearLayout布局，为了隐藏缓冲提示
	private LinearLayout video_player_loading_progress_container_ll;
	// 视频加载进度条提示文本显示TextView
	private TextView video_player_loading_message_tv;
	// 视频加载进度缓冲百分比显示TextView
	private TextView video_player_loading_progress_percent_tv;
	// 视频加载网络流量显示TextView
	private TextView video_player_loading_network_traffic_tv;
	// ActionBar容器RelativeLayout布局，为了隐藏和显示ActionBar
	private RelativeLayout video_player_action_bar_container_rl;
	// ActionBar的返回标题容器RelativeLayout布局
	private RelativeLayout video_player_action_bar_back_container_rl;
	// ActionBar的视频标题TextView
	private TextView video_player_action_bar_title_tv;
	// 字幕显示TextView
	private TextView video_player_subtitle_tv;
	// 调节声音和亮度的容器LinearLayout布局，为了隐藏
	private LinearLayout video_player_volume_n_brightness_container_ll;
	// 调节声音和亮度的图片显示ImageView
	private ImageView video_player_volume_n_brightness_iv;
	// 调节声音和亮度的百分比显示TextView
	private TextView video_player_volume_n_brightness_percent_tv;
	// 默认播放背景容器RelativeLayout
	private RelativeLayout video_player_default_bg_rl;
	// 默认播放背景视频标题TextView
	private TextView video_player_default_bg_title_tv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_player);
		// The support action bar stays hidden because the layout has its own bar container,
		// toggled by showMenu and hideMenu. Up is still enabled so android.R.id.home reaches
		// onOptionsItemSelected.
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.hide();
		isActivityAlive = true;
		init();
	}

	public void init() {
		// Order matters. Views must be bound before initViewAction touches them, and parameters
		// must be read before a path is chosen. The two recording calls come last because
		// recordVideoView reads isLocalVideoExisted, which chooseVideoPath sets inside
		// initViewAction.
		initView();
		initVideoParams();
		initViewAction();
		recordVideoView();
		recordEvent();
	}

	/**
	 * 初始化View视图，用于绑定布局文件中的视图
	 * 
	 */
	public void initView() {
		// Binds every view field that the other methods and listeners use; none of them is looked
		// up again later.
		video_view_vv = (VideoView) findViewById(R.id.video_player_screen_vv);

		video_player_loading_progress_container_ll = (LinearLayout) findViewById(R.id.video_player_loading_progress_container_ll);
		video_player_loading_message_tv = (TextView) findViewById(R.id.video_player_loading_message_tv);
		video_player_loading_progress_percent_tv = (TextView) findViewById(R.id.video_player_loading_progress_percent_tv);
		video_player_loading_network_traffic_tv = (TextView) findViewById(R.id.video_player_loading_network_traffic_tv);

		video_player_action_bar_title_tv = (TextView) findViewById(R.id.video_player_action_bar_title_tv);
		video_player_subtitle_tv = (TextView) findViewById(R.id.video_player_subtitle_tv);
		video_player_volume_n_brightness_container_ll = (LinearLayout) findViewById(R.id.video_player_volume_n_brightness_container_ll);
		video_player_action_bar_container_rl = (RelativeLayout) findViewById(R.id.video_player_action_bar_container_rl);
		video_player_action_bar_back_container_rl = (RelativeLayout) findViewById(R.id.video_player_action_bar_back_container_rl);
		video_player_volume_n_brightness_iv = (ImageView) findViewById(R.id.video_player_volume_n_brightness_iv);
		video_player_volume_n_brightness_percent_tv = (TextView) findViewById(R.id.video_player_volume_n_brightness_percent_tv);
		video_player_default_bg_rl = (RelativeLayout) findViewById(R.id.video_player_default_bg_rl);
		video_player_default_bg_title_tv = (TextView) findViewById(R.id.video_player_default_bg_title_tv);
	}

	/**
	 * 初始化视频参数，从应用缓存的视频详情和Intent中读取
	 * 
	 */
	public void initVideoParams() {
		// The cached detail map, when present, supplies the stream URLs and title, with missing
		// strings read as empty. A missing resolution becomes -1, which makes
		// floorValidVideoQuality return an empty URL and sends the page to the network fetch.
		videoMap = MyApplication.getInstance(VideoPlayerActivity.this).getVideoDetailMap();
		if (null != videoMap) {
			videoResolution = TypeUtil.getInteger(videoMap.get("resolution"), -1);
			videoAutoStreamUrl = TypeUtil.getString(videoMap.get("hls_uri"), "");
			videoLowStreamUrl = TypeUtil.getString(videoMap.get("l_hls_uri"), "");
			videoStandardStreamUrl = TypeUtil.getString(videoMap.get("m_hls_uri"), "");
			videoHighStreamUrl = TypeUtil.getString(videoMap.get("h_hls_uri"), "");
			videoSuperHighStreamUrl = TypeUtil.getString(videoMap.get("xh_hls_uri"), "");
			videoDownloadURI = TypeUtil.getString(videoMap.get("original_uri"), "");
			videoTitle = TypeUtil.getString(videoMap.get("title"), "");
		}

		Intent intent = getIntent();
		if (null != intent) {
			// The id always comes from the Intent, while the Intent's title is used only when the
			// map gave none. A null title becomes an empty string so the placeholder label never
			// shows the text null.
			videoId = intent.getStringExtra("id");
			if (null == videoTitle || TextUtils.isEmpty(videoTitle)) {
				videoTitle = intent.getStringExtra("title");
				if (null == videoTitle) {
					videoTitle = "";
				}
			}
		}
	}

	/**
	 * 初始化与View交互，对View设置监听器，设置播放路径等参数
	 * 
	 */
	public void initViewAction() {
		// The label is only set for a non-empty title, so a fetch that reruns this method can fill
		// it in later.
		if (!TextUtils.isEmpty(videoTitle)) {
			video_player_action_bar_title_tv.setText(videoTitle);
		}
		video_player_action_bar_back_container_rl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 获取视频路径
		String videoUrl = chooseVideoPath();
		// The placeholder with the about-to-play title covers the screen for streamed video until
		// buffering ends or the controller asks to hide it; a local file skips it.
		if (!isLocalVideoExisted) {
			showDefaultBackground();
		}

		// A null or empty path means neither a local file nor a usable stream URL was found, for
		// example when the network state is neither 1 nor 2. In that case the else branch asks the
		// server for the video instead.
		if (null != videoUrl && !TextUtils.isEmpty(videoUrl)) {
			// 视频声音管理器初始化
			DisplayMetrics displayMetrics = new DisplayMetrics();
			// Screen size feeds the gesture code: the width splits the screen into brightness and
			// volume halves, and the height scales swipe distance into a fraction.
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			windownWidth = displayMetrics.widthPixels;
			windowHeight = displayMetrics.heightPixels;
			audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// The gesture detector is only created here, so onTouchEvent ignores swipes until a
			// playable path has been set up.
			gestureDetector = new GestureDetector(this, new MyGestureDetector());
			// The loading overlay starts hidden. MyInfoListener shows it on later buffering
			// starts, while the default background covers the first load.
			video_player_loading_progress_container_ll.setVisibility(View.GONE);
			video_player_loading_message_tv.setText("正在加载...");
			video_player_loading_network_traffic_tv.setVisibility(View.GONE);
			video_player_loading_progress_percent_tv.setVisibility(View.GONE);

			// Vitamio插件初始化
			if (!Vitamio.isInitialized(VideoPlayerActivity.this)) {
				Vitamio.initialize(VideoPlayerActivity.this);
			}
			// The controller receives currentVideoQuality, which chooseVideoPath has just set, so
			// its starting quality matches the stream being loaded.
			// MediaControlListener.videoQuality later reads the user's choice back from it.
			mediaController = new MediaController(VideoPlayerActivity.this, currentVideoQuality, 4);
			video_view_vv.setAdaptiveStream(isStreamAdaptive);
			video_view_vv.setVideoPath(videoUrl);
			// For a local file the download URI is null here, because chooseVideoPath clears it
			// before this point.
			video_view_vv.setDownloadUrl(videoDownloadURI);
			video_view_vv.setOnPreparedListener(new PrepareListener());
			video_view_vv.setOnMediaControlListener(new MediaControlListener());
			video_view_vv.setOnInfoListener(new MyInfoListener());
			video_view_vv.setOnErrorListener(new MyOnErrorListener());
			video_view_vv.setOnBufferingUpdateListener(new MediaBufferUpdateListener());
			video_view_vv.setOnCompletionListener(new MediaCompletionListener());
			video_view_vv.setOnTimedTextListener(new MediaSubTitleListener());
			mediaController.setOnShownListener(new MyOnShownListener());
			mediaController.setOnHiddenListener(new MyOnHiddenListener());
			// The controller is attached after its shown and hidden listeners are set; those
			// listeners toggle the custom bar unless the screen is locked.
			video_view_vv.setMediaController(mediaController);
			video_view_vv.requestFocus();
		} else {
			requestVideoStreamUrlFromNet();
		}
	}

	/**
	 * 记录用户浏览视频的历史纪录，调用后台接口和本地方法
	 * 
	 */
	private void recordVideoView() {
		// The local history row is written for every valid id with cached details, including local
		// playback, whereas the server call below is skipped for a downloaded file.
		recordToLocal();
		if (Validator.isIdValid(videoId) && !isLocalVideoExisted) {
			// user_id is only sent when the user is logged in and the id passes Validator; an
			// anonymous view still posts video_id.
			boolean isLogon = MyApplication.getInstance(VideoPlayerActivity.this).isLogon();
			String userId = null;
			if (isLogon) {
				userId = MyApplication.getInstance(VideoPlayerActivity.this).getUserId_2();
			}
			CommonRequest videoViewRequest = new CommonRequest();
			videoViewRequest.setRequestApiName("/video_view/create");
			if (Validator.isIdValid(userId)) {
				videoViewRequest.addRequestParam("user_id", userId);
			}
			videoViewRequest.addRequestParam("video_id", videoId);
			videoViewRequest.addRequestParam("asynchronous", 1);
			// This request sets no request ID, so onResponseAsyncTaskRender, which only matches
			// the fetch ID, ignores its response.
			addRequestAsyncTask(videoViewRequest, false);
		}
	}

	/**
	 * 本地记录视频信息
	 * 
	 */
	private void recordToLocal() {
		if (null != videoMap && Validator.isIdValid(videoId)) {
			ContentResolver contentResolver = getContentResolver();
			ContentValues values = new ContentValues();
			// The provider row for this id is looked up first, which makes the write an upsert. An
			// existing row only gets a new timestamp; a new row also gets the title, posters and
			// duration.
			Cursor queryResult = contentResolver.query(
					Uri.parse("content://cn.bratatro.drabevia.provider.UserVideoDatabaseProvider/history/" + videoId),
					new String[] { "id" }, null, null, null);
			// The timestamp is a 14-digit local time string from simpleDateFormat, and it is put
			// before the branch so both the update and the insert carry it.
			values.put("create_record_time", simpleDateFormat.format(new Date()));
			// The cursor is closed right after counting, since only the row count is used.
			int recordCount = queryResult.getCount();
			queryResult.close();
			if (recordCount > 0) {
				contentResolver.update(
						Uri.parse("content://cn.bratatro.drabevia.provider.UserVideoDatabaseProvider/history/"
								+ videoId.toString()), values, null, null);
			} else {
				values.put("id", videoId.toString());
				values.put("title", TypeUtil.getString(videoMap.get("title"), ""));
				values.put("thumbnail_poster_uri", TypeUtil.getString(videoMap.get("thumbnail_poster_uri"), ""));
				values.put("middle_poster_uri", TypeUtil.getString(videoMap.get("middle_poster_uri"), ""));
				values.put("duration", TypeUtil.getInteger(videoMap.get("duration"), 0));
				contentResolver.insert(
						Uri.parse("content://cn.bratatro.drabevia.provider.UserVideoDatabaseProvider/history/"), values);
			}
		}
	}

	/**
	 * 使用友盟数据收集功能收集事件，包含视频标签，演员名字，视频标题
	 * 
	 */
	private void recordEvent() {
		// The analytics event only carries those of tag, actor_name and title that are non-empty,
		// so it may have no attributes at all. Nothing is sent when no detail map is cached.
		if (null != videoMap) {
			Map<String, String> videoPlay = new HashMap<String, String>();
			String tag = TypeUtil.getString(videoMap.get("tag"), "");
			if (!TextUtils.isEmpty(tag)) {
				videoPlay.put("tag", tag);
			}
			String actorName = TypeUtil.getString(videoMap.get("actor_name"), "");
			if (!TextUtils.isEmpty(actorName)) {
				videoPlay.put("actor_name", actorName);
			}
			String title = TypeUtil.getString(videoMap.get("title"), "");
			if (!TextUtils.isEmpty(title)) {
				videoPlay.put("title", title);
			}
			MobclickAgent.onEvent(VideoPlayerActivity.this, "video_play", videoPlay);
		}
	}

	/**
	 * 从网络获取视频流播放URL，视频ID无效时关闭页面
	 * 
	 */
	private void requestVideoStreamUrlFromNet() {
		// isVideoFetched makes the fetch a single attempt. The first call sends /video/fetch with
		// the ID that onResponseAsyncTaskRender matches, and any later call ends in the else
		// branch.
		if (Validator.isIdValid(videoId) && !isVideoFetched) {
			isVideoFetched = true;
			CommonRequest videoRequest = new CommonRequest();
			videoRequest.setRequestApiName("/video/fetch");
			videoRequest.setRequestID("REQUEST_ID_VIDEO_FETCH");
			videoRequest.addRequestParam("id", videoId);
			addRequestAsyncTask(videoRequest, false);
		} else {
			// Without a valid id, or when the fetched video gives no URL either, there is nothing to
			// play, so the page closes.
			finish();
			showToast("视频资源加载失败");
		}
	}

	/**
	 * 优先用本地的视频,如果本地视频不存在，则判断网络状况，wifi优选高清；
	 * 手机网络则选择标清；其他网络状态不返回播放路径。
	 * 
	 * @return 视频播放路径
	 */
	public String chooseVideoPath() {
		// A local file found for the id wins over streaming. Otherwise the network state sets a
		// quality ceiling and floorValidVideoQuality lowers it to what the video offers.
		FileDownloadUtil2 fileDownloadUtil = new FileDownloadUtil2(VideoPlayerActivity.this);
		String localVideoUrl = null, videoUrl = null;
		// The buffer size starts at the largest value and changes only when a stream holder is
		// chosen; it is applied to the view only in the streaming branch.
		int bufferSize = XH_VIDEO_BUFFER_SIZE;
		if (Validator.isIdValid(videoId)) {
			localVideoUrl = fileDownloadUtil.checkLocalPath(videoId.toString());
		}
		if (null != localVideoUrl) {
			videoUrl = localVideoUrl;
			// Clearing the download URI makes downloadOriginalVideo do nothing for a file already
			// on the device. Quality 0 is what the controller then starts with.
			videoDownloadURI = null;
			currentVideoQuality = 0;
			isLocalVideoExisted = true;
		} else {
			ResolutionHolder resolutionHolder = null;
			// Only states 1 and 2 yield a holder: state 1 caps at quality 2, state 2 at quality 3,
			// and any other state leaves videoUrl null. Example: with videoResolution 2 and state
			// 2, floorValidVideoQuality(3) falls back to 2 and returns the standard URL, buffer
			// 192000 and quality 2.
			int curNetworkState = NetworkUtil.getNetworkState(VideoPlayerActivity.this);
			switch (curNetworkState) {
			case 1:
				// 如果当前为手机网络，那么限制视频播放标清视频
				resolutionHolder = floorValidVideoQuality(2);
				break;
			case 2:
				resolutionHolder = floorValidVideoQuality(3);
				break;
			}
			if (resolutionHolder != null) {
				videoUrl = resolutionHolder.mVideoUrl;
				bufferSize = resolutionHolder.mVideoBufferSize;
				currentVideoQuality = resolutionHolder.mVideoQuality;
			}
			// The buffer size is only applied when the view was found.
			if (null != video_view_vv) {
				video_view_vv.setBufferSize(bufferSize);
			}
			isLocalVideoExisted = false;
		}

		return videoUrl;
	}

	/**
	 * 根据视频质量调整获取最合适的视频URL地址，不支持的质量逐级降低
	 * 
	 * @param videoQuality
	 *            1: 流畅 2: 标清 3: 高清 4: 超清
	 * @return 有效视频URL，及其对应的缓冲大小和质量
	 */
	private ResolutionHolder floorValidVideoQuality(final int videoQuality) {
		// videoResolution acts as the highest quality level the video has. Each case serves its
		// own URL when that level is within it and otherwise recurses one level lower. For
		// example, videoResolution 2 with request 4 goes 4, 3, 2 and returns the standard URL,
		// M_VIDEO_BUFFER_SIZE and quality 2.
		ResolutionHolder resolutionHolder = new ResolutionHolder();
		// When the resolution is 0 or negative, the holder carries an empty URL. chooseVideoPath
		// then yields an empty path, which triggers the fetch, and videoQuality keeps the current
		// source.
		if (videoResolution > 0) {
			switch (videoQuality) {
			case 4:
				if (videoResolution >= 4) {
					resolutionHolder.mVideoQuality = videoQuality;
					resolutionHolder.mVideoBufferSize = XH_VIDEO_BUFFER_SIZE;
					resolutionHolder.mVideoUrl = videoSuperHighStreamUrl;
				} else {
					resolutionHolder = floorValidVideoQuality(3);
				}
				break;
			case 3:
				if (videoResolution >= 3) {
					resolutionHolder.mVideoQuality = videoQuality;
					resolutionHolder.mVideoBufferSize = H_VIDEO_BUFFER_SIZE;
					resolutionHolder.mVideoUrl = videoHighStreamUrl;
				} else {
					resolutionHolder = floorValidVideoQuality(2);
				}
				break;
			case 2:
				if (videoResolution >= 2) {
					resolutionHolder.mVideoQuality = videoQuality;
					resolutionHolder.mVideoBufferSize = M_VIDEO_BUFFER_SIZE;
					resolutionHolder.mVideoUrl = videoStandardStreamUrl;
				} else {
					resolutionHolder = floorValidVideoQuality(1);
				}
				break;
			case 1:
				// Inside the positive-resolution branch this test always holds, so request 1 and
				// every fallback that reaches it return the low stream URL.
				if (videoResolution >= 1) {
					resolutionHolder.mVideoQuality = videoQuality;
					resolutionHolder.mVideoBufferSize = L_VIDEO_BUFFER_SIZE;
					resolutionHolder.mVideoUrl = videoLowStreamUrl;
				}
				break;
			}
		} else {
			resolutionHolder.mVideoQuality = videoQuality;
			resolutionHolder.mVideoBufferSize = XH_VIDEO_BUFFER_SIZE;
			resolutionHolder.mVideoUrl = "";
		}
		return resolutionHolder;
	}

	@Override
	protected void onStop() {
		// Leaving the foreground pauses playback and clears isScreenKeepOn, so a buffering end
		// arriving while stopped does not start the player.
		super.onStop();
		if (null != video_view_vv) {
			video_view_vv.pause();
		}
		this.isScreenKeepOn = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only the flag is restored here; playback is not restarted by this method.
		this.isScreenKeepOn = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * 下载源文件
	 */
	public void downloadOriginalVideo() {
		// Nothing happens without a download URI, which covers the local-file case since
		// chooseVideoPath clears it. A task already registered for this id in
		// FileDownloaderManager is not started twice.
		if (null != videoDownloadURI && !TextUtils.isEmpty(videoDownloadURI)) {
			if (isLocalVideoExisted) {
				showToast("视频已存在");
			} else if (FileDownloaderManager.getInstance().isDownloadTaskExisted(videoId.toString())) {
				showToast("视频下载中...");
			} else {
				if (Validator.isIdValid(videoId)) {
					// The download is keyed by the video id in the manager, and the detail map
					// travels with it as additional arguments.
					FileDownloadHolder downloadHolder = new FileDownloadHolder();
					downloadHolder.setDownloadID(videoId.toString());
					downloadHolder.setDownloadTitle(videoTitle);
					downloadHolder.setFileDownloadUrl(videoDownloadURI);
					downloadHolder.setAdditionalArgsMap(videoMap);
					FileDownloader downloader = new FileDownloader(this, downloadHolder);
					FileDownloaderManager.getInstance().addTask(videoId.toString(), downloader);
					FileDownloaderManager.getInstance().startDownload(videoId.toString());
					showToast("开始下载");
				}
			}
		}
	}

	/*
	 * 非Javadoc
	 * 
	 * @see android.app.Activity# onTouchEvent( android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Lifting the finger hides the volume and brightness overlay through the main-thread
		// handler. Every event, ACTION_UP included, then goes to the gesture detector, which is
		// null until a playable path was set up.
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			handler.post(new Runnable() {
				@Override
				public void run() {
					video_player_volume_n_brightness_container_ll.setVisibility(View.GONE);
				}
			});
			super.onTouchEvent(event);
			break;
		}
		return gestureDetector == null ? false : gestureDetector.onTouchEvent(event);
	}

	/**
	 * 隐藏导航菜单
	 * 
	 */
	private void hideMenu() {
		video_player_action_bar_container_rl.setVisibility(View.GONE);
	}

	/**
	 * 显示导航菜单
	 * 
	 */
	private void showMenu() {
		video_player_action_bar_container_rl.setVisibility(View.VISIBLE);
	}

	/**
	 * 显示默认的播放画面
	 * 
	 */
	public void showDefaultBackground() {
		video_player_default_bg_title_tv.setText("即将播放： " + videoTitle);
		video_player_default_bg_rl.setVisibility(View.VISIBLE);
	}

	/**
	 * 隐藏默认的播放画面
	 * 
	 */
	public void hideDefaultBackground() {
		video_player_default_bg_rl.setVisibility(View.GONE);
	}

	/**
	 * 判断是否使用手机流量观看视频
	 * 
	 */
	private void showUsingMobileTraffic() {
		// Only network state 1 triggers the notice. The toast is posted 500 ms later on a Handler
		// bound to the calling thread's looper; it is reached from MyInfoListener on the first
		// buffering end.
		int trafficState = NetworkUtil.getNetworkState(VideoPlayerActivity.this);
		if (1 == trafficState) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(VideoPlayerActivity.this, "正在使用手机流量观看视频", Toast.LENGTH_LONG).show();
				}
			}, 500);
		}
	}

	/**
	 * 调节视频声音
	 * 
	 * @param deltaPercent
	 */
	private void updateVolume(float deltaPercent) {
		// The first call seeds afterVolume from the current STREAM_MUSIC level. Later calls add
		// maxVolume * deltaPercent and clamp the result to 0 through maxVolume. With maxVolume 15,
		// a delta of 0.01 adds 0.15, so about seven calls raise the int level by one step.
		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		if (volume < 0)
			volume = 0;
		if (afterVolume < 0) {
			afterVolume = volume;
		}
		afterVolume += (maxVolume * deltaPercent);
		if (afterVolume > maxVolume) {
			afterVolume = maxVolume;
		}
		if (afterVolume < 0) {
			afterVolume = 0;
		}
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) afterVolume, 0);

		video_player_volume_n_brightness_container_ll.setVisibility(View.VISIBLE);
		video_player_volume_n_brightness_iv.setImageResource(R.drawable.videoview_volume_btn);
		// The percentage comes from the float value: afterVolume 7.5 of 15 shows 50%.
		video_player_volume_n_brightness_percent_tv.setText(String
				.valueOf((int) (afterVolume * 100 / maxVolume) + ("%")));
	}

	/**
	 * 调节视频亮度
	 * 
	 * @param deltaPercent
	 */
	private void updateBrightness(float deltaPercent) {
		// A negative screenBrightness means the window follows the system setting. Zero is treated
		// the same way, so the swipe starts from 0.5.
		float brightness = getWindow().getAttributes().screenBrightness;
		if (brightness <= 0) {
			brightness = 0.5f;
		}
		if (brightness < 0.01f) {
			brightness = 0.01f;
		}

		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		// The result is clamped to 0.01 through 1, so it never reaches zero or a negative value.
		// From 0.5, a delta of 0.02 gives 0.52, shown as 52%.
		layoutParams.screenBrightness = brightness + deltaPercent;
		if (layoutParams.screenBrightness > 1) {
			layoutParams.screenBrightness = 1;
		} else if (layoutParams.screenBrightness < 0.01f) {
			layoutParams.screenBrightness = 0.01f;
		}
		getWindow().setAttributes(layoutParams);

		video_player_volume_n_brightness_container_ll.setVisibility(View.VISIBLE);
		video_player_volume_n_brightness_iv.setImageResource(R.drawable.videoview_bright_btn);
		video_player_volume_n_brightness_percent_tv
				.setText(String.valueOf((int) (layoutParams.screenBrightness * 100)) + "%");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Up navigation closes the page, and the call still falls through to the superclass.
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isKeyDown = false;
		// While the controller has locked the screen, Back is consumed with a centered notice
		// instead of leaving the page.
		if (keyCode == KeyEvent.KEYCODE_BACK && hasLocked) {
			Toast mToast = Toast.makeText(this, "屏幕已锁定", Toast.LENGTH_SHORT);
			mToast.setGravity(Gravity.CENTER, 0, 0);
			mToast.show();
			isKeyDown = true;
		} else {
			isKeyDown = super.onKeyDown(keyCode, event);
		}
		return isKeyDown;
	}

	@Override
	protected void onDestroy() {
		// isActivityAlive is static, so every instance shares it; it is cleared before the
		// superclass teardown.
		isActivityAlive = false;
		super.onDestroy();
	}

	/*
	 * 非Javadoc
	 * 
	 * @see cn.bratatro.common.activity.BaseActivity#
	 * onResponseAsyncTaskRender(java.util.Map, java.lang.String)
	 */
	@Override
	protected void onResponseAsyncTaskRender(Map<String, Object> result, String requestID) {
		// Only the fetch response is handled. Status 0 with exactly one entry in result.videos
		// replaces videoMap and the stream fields, then initViewAction reruns path selection and
		// player setup. Another status shows the server message, and a success with zero or
		// several videos changes nothing.
		if ("REQUEST_ID_VIDEO_FETCH".equals(requestID) && null != result) {
			int status = TypeUtil.getInteger(result.get("status"), -1);
			String message = TypeUtil.getString(result.get("message"));
			if (status == 0) {
				Map<String, Object> videoResult = TypeUtil.getMap(result.get("result"));
				if (null != videoResult) {
					List<Map<String, Object>> tempVideoList = TypeUtil.getList(videoResult.get("videos"));
					if (null != tempVideoList && tempVideoList.size() == 1) {
						videoMap = tempVideoList.get(0);
						if (null != videoMap) {
							videoAutoStreamUrl = TypeUtil.getString(videoMap.get("hls_uri"), "");
							videoLowStreamUrl = TypeUtil.getString(videoMap.get("l_hls_uri"), "");
							videoStandardStreamUrl = TypeUtil.getString(videoMap.get("m_hls_uri"), "");
							videoHighStreamUrl = TypeUtil.getString(videoMap.get("h_hls_uri"), "");
							videoSuperHighStreamUrl = TypeUtil.getString(videoMap.get("xh_hls_uri"), "");
							videoDownloadURI = TypeUtil.getString(videoMap.get("original_uri"), "");
							videoTitle = TypeUtil.getString(videoMap.get("title"), "");
							videoResolution = TypeUtil.getInteger(videoMap.get("resolution"), -1);
							// If the path is still empty, initViewAction calls
							// requestVideoStreamUrlFromNet again, which now finishes the page
							// because isVideoFetched is set.
							initViewAction();
						}
					}
				}
			} else {
				showToast(message);
			}
		}
	}

	/**
	 * 自定义手势识别器，左半屏滑动调节亮度，右半屏滑动调节音量
	 * 
	 */
	private class MyGestureDetector implements GestureDetector.OnGestureListener {
		// 是否落在屏幕的左边，如果是则为真，否则为假
		private boolean inLeft = false;

		@Override
		public boolean onDown(MotionEvent e) {
			// The side of the screen is decided on the first contact and kept for the whole swipe.
			// An x at or left of windownWidth / 2 adjusts brightness; the right half adjusts
			// volume.
			if (!hasLocked) {
				int x = (int) e.getX();
				if (x <= windownWidth / 2) {
					inLeft = true;
				} else {
					inLeft = false;
				}
			}

			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (!hasLocked) {
				try {
					// The delta is the vertical distance from the gesture's first touch, positive
					// upward, divided by 10 and by the screen height. With windowHeight 1920, a
					// 192-pixel upward move gives 0.01. It is applied on every scroll callback,
					// each time measured from the start point.
					float mOldY = e1.getY();
					float y = e2.getRawY();
					if (!inLeft) {
						updateVolume((mOldY - y) / 10.0f / windowHeight);
					} else {
						updateBrightness((mOldY - y) / 10.0f / windowHeight);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}
	}

	/**
	 * 准备监听器，可用于设置视频播放倍速
	 * 
	 */
	private class PrepareListener implements MediaPlayer.OnPreparedListener {
		@Override
		public void onPrepared(MediaPlayer mp) {
			// Playback speed is set back to normal each time media is prepared.
			mp.setPlaybackSpeed(1.0f);
		}
	}

	/**
	 * 缓冲更新监听器，缓冲进度百分比显示
	 * 
	 */
	private class MediaBufferUpdateListener implements MediaPlayer.OnBufferingUpdateListener {
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			// Each buffering update shows the percentage; whether the container itself is visible
			// is left to MyInfoListener.
			video_player_loading_message_tv.setText("正在缓冲：");
			video_player_loading_progress_percent_tv.setText(percent + "%");
			video_player_loading_progress_percent_tv.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 播放完成监听器，关闭页面
	 * 
	 */
	private class MediaCompletionListener implements MediaPlayer.OnCompletionListener {
		@Override
		public void onCompletion(MediaPlayer mp) {
			// Reaching the end of the media closes the page.
			finish();
		}
	}

	/**
	 * 信息监听器，用于显示加载过程中视频码流速度，加载进度提示，加载完成后隐藏控制面板
	 * 
	 */
	private class MyInfoListener implements MediaPlayer.OnInfoListener {
		/**
		 * Counts buffering starts, used only in the log line.
		 */
		int loadingCount = 0;

		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			// Any info event that arrives during playback hides the loading overlay.
			if (mp.isPlaying()) {
				video_player_loading_progress_container_ll.setVisibility(View.GONE);
			}
			switch (what) {
			case MediaPlayer.MEDIA_INFO_BUFFERING_START:
				Log.i("VideoPlayer", "缓冲次数 = "+ (++loadingCount));
				// On the first load the default background already covers the screen, so the
				// overlay stays hidden; later buffering shows it. The player is stopped until
				// MEDIA_INFO_BUFFERING_END restarts it.
				if(isFirstTimeLoading){
					video_player_loading_progress_container_ll.setVisibility(View.GONE);
				}else{
					video_player_loading_progress_container_ll.setVisibility(View.VISIBLE);
				}
				video_player_loading_message_tv.setText("正在加载...");
				video_player_loading_network_traffic_tv.setVisibility(View.GONE);
				video_player_loading_progress_percent_tv.setVisibility(View.GONE);
				mp.stop();
				break;
			case MediaPlayer.MEDIA_INFO_BUFFERING_END:
				// The first buffering end clears isFirstTimeLoading and shows the mobile-traffic
				// notice once. Every buffering end hides the overlay and placeholder, then resumes
				// only if the page is in the foreground and no download dialog has forced a pause.
				if (isFirstTimeLoading) {
					isFirstTimeLoading = isFirstTimeLoading ? false : true;
					showUsingMobileTraffic();
				}
				video_player_loading_progress_container_ll.setVisibility(View.GONE);
				hideDefaultBackground();
				if (isScreenKeepOn && !isMediaForcePause) {
					mp.start();
				}
				break;
			case MediaPlayer.MEDIA_INFO_DOWNLOAD_RATE_CHANGED:
				// extra holds the download rate, shown as KB/s.
				video_player_loading_network_traffic_tv.setText(extra + " KB/s");
				video_player_loading_network_traffic_tv.setVisibility(View.VISIBLE);
				break;
			}
			return true;
		}
	}

	/**
	 * 错误监听器，弹出提示对话框
	 * 
	 */
	private class MyOnErrorListener implements MediaPlayer.OnErrorListener {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// Any playback error shows a non-cancelable dialog whose only button closes the page.
			BasicDialog.Builder builder = new BasicDialog.Builder(VideoPlayerActivity.this);
			builder.setTitle(R.string.dialog_title);
			builder.setMessage("抱歉，当前视频无法播放。");
			builder.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			BasicDialog normal_alert_dialog = builder.create();
			normal_alert_dialog.setCancelable(false);
			normal_alert_dialog.show();
			return true;
		}
	}

	/**
	 * 媒体控制监听器，实现锁定播放面板、视频分辨率切换、下载视频操作
	 * 
	 */
	private class MediaControlListener implements VideoView.OnMediaControlListener {
		@Override
		public void lockScreen(boolean islocked) {
			// The lock flag also blocks swipes, the Back key and the controller-driven toggling of
			// the custom bar.
			hasLocked = islocked;
			if (islocked) {
				hideMenu();
			} else {
				showMenu();
			}
		}

		@Override
		public void videoQuality() {
			String videoUrl = null;
			int bufferSize = XH_VIDEO_BUFFER_SIZE;
			// The position is read before the path changes, so the new stream resumes at the same
			// point. Quality 0 plays the adaptive URL with the medium buffer, and 1 to 4 go
			// through floorValidVideoQuality. For example, picking 4 on a video whose
			// videoResolution is 3 plays the high URL.
			long videoCurrentPosition = video_view_vv.getCurrentPosition();
			int videoCurrentType = mediaController.getCurrentVideoQuality();
			ResolutionHolder resolutionHolder = null;
			currentVideoQuality = videoCurrentType;
			switch (videoCurrentType) {
			case 0:
				videoUrl = videoAutoStreamUrl;
				bufferSize = M_VIDEO_BUFFER_SIZE;
				break;
			case 3:
			case 2:
			case 1:
			case 4:
				// 切换清晰度
				resolutionHolder = floorValidVideoQuality(videoCurrentType);
				break;
			}
			if (null != resolutionHolder) {
				videoUrl = resolutionHolder.mVideoUrl;
				bufferSize = resolutionHolder.mVideoBufferSize;
			}
			// With an empty URL or a local file the source stays the same, and the player just
			// seeks back and continues.
			if (null != videoUrl && !TextUtils.isEmpty(videoUrl) && !isLocalVideoExisted) {
				video_view_vv.setVideoPath(videoUrl);
				video_view_vv.setBufferSize(bufferSize);
			}
			video_view_vv.seekTo(videoCurrentPosition);
			video_view_vv.start();
		}

		@Override
		public void downloadVideo() {
			int networdState = NetworkUtil.getNetworkState(VideoPlayerActivity.this);
			// On network state 1 the player is paused and a confirm dialog warns about mobile
			// data; any other state downloads straight away. isMediaForcePause is set only when
			// the player was not playing, so a pending buffering end will not start it behind the
			// dialog.
			if (1 == networdState) {
				if (null != video_view_vv) {
					if (video_view_vv.isPlaying()) {
						video_view_vv.pause();
					} else {
						isMediaForcePause = true;
						video_view_vv.pause();
					}
				}
				BasicDialog.Builder mBuilder = new BasicDialog.Builder(VideoPlayerActivity.this);
				mBuilder.setTitle(getString(R.string.dialog_title));
				mBuilder.setMessage("你当前使用的是手机移动网络，下载视频需要消耗较多流量，建议在WIFI环境下载。");
				mBuilder.setPositiveButton(getString(R.string.dialog_btn_confirm),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								downloadOriginalVideo();
								dialog.dismiss();
							}
						});
				mBuilder.setNegativeButton(getString(R.string.dialog_btn_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});

				BasicDialog dialog = mBuilder.create();
				// Both buttons dismiss the dialog. Dismissal clears the forced pause and restarts
				// the player if it is not playing.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						if (null != video_view_vv && !video_view_vv.isPlaying()) {
							isMediaForcePause = false;
							video_view_vv.start();
						}
					}
				});
				dialog.show();
			} else {
				downloadOriginalVideo();
			}
		}
	}

	/**
	 * 媒体控制面板显示监听器
	 * 
	 */
	private class MyOnShownListener implements MediaController.OnShownListener {
		@Override
		public void onShown() {
			// The custom bar follows the controller's visibility unless the screen is locked, in
			// which case lockScreen has already hidden it.
			if (!hasLocked) {
				showMenu();
			}
		}
	}

	/**
	 * 媒体控制面板隐藏监听器
	 * 
	 */
	private class MyOnHiddenListener implements MediaController.OnHiddenListener {
		@Override
		public void onHidden() {
			if (!hasLocked) {
				hideMenu();
			}
		}

		@Override
		public void onHideDefaultBackground() {
			// The controller can also ask for the placeholder background to be removed.
			hideDefaultBackground();
		}
	}

	/**
	 * 字幕显示监听器
	 * 
	 */
	private class MediaSubTitleListener implements MediaPlayer.OnTimedTextListener {
		@Override
		public void onTimedText(String text) {
			// Only text subtitles are shown; bitmap subtitle updates are ignored.
			video_player_subtitle_tv.setText(text);
		}

		@Override
		public void onTimedTextUpdate(byte[] pixels, int width, int height) {
		}
	}

	/**
	 * 分辨率模型类，提供视频播放链接和所属缓冲大小以及播放质量
	 *
	 */
	private class ResolutionHolder {
		// 视频播放链接
		private String mVideoUrl;
		// 视频所属缓冲大小
		private int mVideoBufferSize;
		// 视频质量
		private int mVideoQuality;
	}
}
