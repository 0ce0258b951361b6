/*
 * Hosts a video screen whose contents depend on the string extra TYPE_MEDIA_PLAYER. The simple
 * type fills the screen with a full-screen player, and the complex type stacks a small player
 * above a detail view. After that, each lifecycle, configuration, back-key and activity-result
 * callback is relayed through the OverrideMethodCallBack methods to whichever of the two views
 * exist. A type other than the two known values adds no view, so nothing is relayed. Rotation
 * shows or hides the detail container and resizes the player container.
 */
package cn.bratatro.drabevia.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.bratatro.common.activity.BaseActivity;
import cn.bratatro.drabevia.view.video.MediaPlayerView;
import cn.bratatro.drabevia.view.video.MediaPosterView;
import cn.bratatro.drabevia.view.video.VideoDetailBaseView;
import cn.bratatro.drabevia.view.video.microcinema.VideoDetailView2;

import com.drabevia.android.app.R;
import com.umeng.analytics.MobclickAgent;

/**
 * DESC：视频详情页面
 */
public class VideoDetailActivity extends BaseActivity {
	public static final String TYPE_MEDIA_PLAYER = "TYPE_MEDIA_PLAYER";
	public static final String TYPE_SIMPLE_MEDIA_PLAYER = "TYPE_SIMPLE_MEDIA_PLAYER";
	public static final String TYPE_COMPLEX_MEDIA_PLAYER = "TYPE_COMPLEX_MEDIA_PLAYER";
	/**
	 * mMediaPlayer is set for both known types, but mVideoDetail only for the complex type, so
	 * every relay path null-checks each view before calling it.
	 */
	private VideoDetailBaseView mMediaPlayer, mVideoDetail;
	private LinearLayout mediaview_container_ll, other_container_ll;
	/** 如果type等于"TYPE_SIMPLE_MEDIA_PLAYER"则只会加载视频，如果是"TYPE_COMPLEX_MEDIA_PLAYER"会同时加载视频详情信息。*/
	private String type = TYPE_SIMPLE_MEDIA_PLAYER;
	
	/** 请求从某个Activity 返回用于更新数据 */
	private static final int REQUEST_UPDATE_LIST = 0;
	private static final int RESULT_UPDATE_LIST = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_detail);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle("视频详情");

		//获取从跳转的activity传递过来的播放类型
		Intent intent = getIntent();
		// Replaces the simple-player default with the caller's value; this must happen before
		// initUI, which branches on type.
		this.type = intent.getStringExtra(TYPE_MEDIA_PLAYER);
		initUI();
	}

	private void initUI() {
		mediaview_container_ll = (LinearLayout) findViewById(R.id.video_detail_mediaview_container_ll);
		other_container_ll = (LinearLayout) findViewById(R.id.video_detail_other_container_ll);

		//判断 跳转来的Activity 传过来的视频播放类类型（VideoDetail或者MediaPlayer）
		if (type.equals(TYPE_SIMPLE_MEDIA_PLAYER)) {
			mMediaPlayer = new MediaPlayerView(this, MediaPlayerView.TYPE_FULL_SCREEN);
			LinearLayout.LayoutParams mediaPlayerViewLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			mediaview_container_ll.addView(mMediaPlayer, mediaPlayerViewLayoutParams);

			mediaview_container_ll.setVisibility(View.VISIBLE);
			other_container_ll.setVisibility(View.GONE);
		} else if (type.equals(TYPE_COMPLEX_MEDIA_PLAYER)) {
			// Complex type: the player is added without explicit layout params, while the detail
			// view below it gets match-parent params.
			mMediaPlayer = getMediaPlayerView();
			mediaview_container_ll.addView(mMediaPlayer);
			mediaview_container_ll.setVisibility(View.VISIBLE);

			mVideoDetail = new VideoDetailView2(this);
			LinearLayout.LayoutParams otherLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			other_container_ll.addView(mVideoDetail, otherLayoutParams);
			other_container_ll.setVisibility(View.VISIBLE);
		}

		// Runs on every creation whatever the type, so the launching screen receives result code 1
		// unless a later setResult call changes it.
		setResult(RESULT_UPDATE_LIST);
	}

	/**
	 * Chooses the small-screen player on API level 14 (Ice Cream Sandwich) and up, and a poster
	 * view on older devices. Both share the same base type, so callers need no branch.
	 */
	private VideoDetailBaseView getMediaPlayerView() {
		VideoDetailBaseView mMediaPlayerView;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			mMediaPlayerView = new MediaPlayerView(this, MediaPlayerView.TYPE_SMALL_SCREEN);
		} else {
			mMediaPlayerView = new MediaPosterView(this);
		}
		return mMediaPlayerView;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// In every lifecycle method here the views are notified after the superclass call,
		// including in onDestroy.
		fetchLifeCycleMethod(OverrideMethodCallBack.METHOD_ON_START);
		 //友盟页面统计
     	MobclickAgent.onPageStart("视频详情");
	}

	@Override
	protected void onResume() {
		super.onResume();
		fetchLifeCycleMethod(OverrideMethodCallBack.METHOD_ON_RESUME);
	}

	@Override
	protected void onPause() {
		super.onPause();
		fetchLifeCycleMethod(OverrideMethodCallBack.METHOD_ON_PAUSE);
		//友盟页面统计
     	MobclickAgent.onPageEnd("视频详情");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		fetchLifeCycleMethod(OverrideMethodCallBack.METHOD_ON_DESTROD);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Checks the orientation of the screen
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (other_container_ll != null && mediaview_container_ll != null) {
				other_container_ll.setVisibility(View.GONE);
				RelativeLayout.LayoutParams mediaviewContainerLayoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				mediaview_container_ll
						.setLayoutParams(mediaviewContainerLayoutParams);

				InputMethodManager inputMethodManager =
						(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (inputMethodManager.isActive()) {
					inputMethodManager.hideSoftInputFromWindow(other_container_ll.getWindowToken(), 0);
				}
			}
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Portrait reverses the landscape step: the detail area becomes visible again and the
			// player container wraps its content height.
			if (other_container_ll != null && mediaview_container_ll != null) {
				other_container_ll.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams mediaviewContainerLayoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				mediaview_container_ll
						.setLayoutParams(mediaviewContainerLayoutParams);
			}
		}

		// MediaPlayerView
		if (type.equals(TYPE_SIMPLE_MEDIA_PLAYER)) {
			if (mMediaPlayer != null) {
				mMediaPlayer.performOnConfigurationChanged(newConfig);
			}
		} else if (type.equals(TYPE_COMPLEX_MEDIA_PLAYER)) {
			if (mMediaPlayer != null) {
				mMediaPlayer.performOnConfigurationChanged(newConfig);
			}
			if (mVideoDetail != null) {
				mVideoDetail.performOnConfigurationChanged(newConfig);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the Up (home) item is consumed here, by finishing the screen; any other item falls
		// through to the superclass.
		boolean isSelected = false;
		int itemId_ = item.getItemId();
		switch (itemId_) {
		case android.R.id.home:
			isSelected = true;
			finish();
			break;
		default:
			break;
		}
		if (!isSelected) {
			isSelected = super.onOptionsItemSelected(item);
		}
		return isSelected;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean isKeyDownHandled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (type.equals(TYPE_SIMPLE_MEDIA_PLAYER)) {
				if (mMediaPlayer != null) {
					isKeyDownHandled = mMediaPlayer.performOnKeyDown(keyCode);
				}

			} else if (type.equals(TYPE_COMPLEX_MEDIA_PLAYER)) {
				// Both views get the back key even when the player already handled it, because
				// each call is made separately, and the key counts as handled if either returns
				// true. Example: player false, detail true gives handled, so super.onKeyDown is
				// skipped and the default back handling does not run.
				boolean isMediaPlayerHandled = false;
				boolean isVideoDetailHandled = false;
				if (mMediaPlayer != null) {
					isMediaPlayerHandled = mMediaPlayer
							.performOnKeyDown(keyCode);
				}
				if (mVideoDetail != null) {
					isVideoDetailHandled = mVideoDetail.performOnKeyDown(keyCode);
				}
				if (isMediaPlayerHandled || isVideoDetailHandled) {
					isKeyDownHandled = true;
				}
			}
		}
		// Default handling runs only when no view consumed the key; keys other than back always go
		// straight to the superclass.
		return isKeyDownHandled ? isKeyDownHandled : super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results reach the views whatever the requestCode, so each view must ignore codes it did
		// not start.
		super.onActivityResult(requestCode, resultCode, data);
		// MediaPlayerView
		if (type.equals(TYPE_SIMPLE_MEDIA_PLAYER)) {
			if (mMediaPlayer != null) {
				mMediaPlayer.performOnActivityResult(requestCode, resultCode,data);
			}
		} else if (type.equals(TYPE_COMPLEX_MEDIA_PLAYER)) {
			if (mMediaPlayer != null) {
				mMediaPlayer.performOnActivityResult(requestCode, resultCode,data);
			}
			if (mVideoDetail != null) {
				mVideoDetail.performOnActivityResult(requestCode, resultCode,data);
			}
		}
	}

	/**
	 * Matches the current type to the views that exist, then calls the two-argument overload once
	 * for each view.
	 */
	private void fetchLifeCycleMethod(int methodType) {
		// MediaPlayerView
		if (type.equals(TYPE_SIMPLE_MEDIA_PLAYER)) {
			if (mMediaPlayer != null) {
				fetchLifeCycleMethod(methodType, mMediaPlayer);
			}
		} else if (type.equals(TYPE_COMPLEX_MEDIA_PLAYER)) {
			if (mMediaPlayer != null) {
				fetchLifeCycleMethod(methodType, mMediaPlayer);
			}
			if (mVideoDetail != null) {
				fetchLifeCycleMethod(methodType, mVideoDetail);
			}
		}
	}

	/**
	 * Turns the integer code into the matching perform* call; an unknown code does nothing.
	 */
	private void fetchLifeCycleMethod(int methodType, VideoDetailBaseView targetView) {
		switch (methodType) {
		case OverrideMethodCallBack.METHOD_ON_START:
			targetView.performOnStart();
			break;
		case OverrideMethodCallBack.METHOD_ON_RESUME:
			targetView.performOnResume();
			break;
		case OverrideMethodCallBack.METHOD_ON_PAUSE:
			targetView.performOnPause();
			break;
		case OverrideMethodCallBack.METHOD_ON_DESTROD:
			targetView.performOnDestroy();
			break;
		default:
			break;
		}
	}

	/** 基础父类中通用的回调方法*/
	public interface OverrideMethodCallBack {
		/**
		 * These codes only select the lifecycle call for fetchLifeCycleMethod; activity results,
		 * configuration changes and key events go through their own methods.
		 */
		public static final int METHOD_ON_START = 0;
		public static final int METHOD_ON_RESUME = 1;
		public static final int METHOD_ON_PAUSE = 2;
		public static final int METHOD_ON_DESTROD = 3;

		public void performOnStart();
		public void performOnResume();
		public void performOnPause();
		public void performOnDestroy();
		public void performOnActivityResult(int requestCode, int resultCode, Intent data);
		public void performOnConfigurationChanged(Configuration newConfig);
		/**
		 * Returning true tells onKeyDown that the key was consumed, so the activity's default
		 * handling is skipped.
		 */
		public boolean performOnKeyDown(int keyCode);
	}
}
