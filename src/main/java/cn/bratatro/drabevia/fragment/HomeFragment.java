/*
 * Shows a paged list of videos from the server's /video/fetch endpoint and caches that list in the
 * application object, so a restarted fragment can show it again without a request. onStart calls
 * fetchVideoList, which either shows the cached list or asks for the first page. Responses arrive
 * in onResponseAsyncTaskRender, which replaces or extends videoList and then calls showVideoList
 * to update the adapter, the views and the pull-to-load state. Pull-to-refresh and load-more run
 * through ShowVideoXListViewListener and are kept apart by the isRefreshing and isMoreDataLoading
 * flags, which showVideoList and the failure paths clear. A receiver registered in onCreate and
 * unregistered in onDestroy redraws the list when UPDATE_VIDEO_LIST_ACTION is broadcast.
 */
package cn.bratatro.drabevia.fragment;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.bratatro.common.activity.BaseActivity;
import cn.bratatro.common.activity.BaseFragment;
import cn.bratatro.common.component.AutoLoadMoreListView;
import cn.bratatro.common.conn.CommonRequest;
import cn.bratatro.common.constant.CommonConstant;
import cn.bratatro.common.util.NetworkUtil;
import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.drabevia.MyApplication;
import cn.bratatro.drabevia.activity.HomeActivity;
import cn.bratatro.drabevia.adapter.VideoHomeAdapter;
import cn.bratatro.drabevia.constant.APIKey;

import com.drabevia.android.app.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HomeFragment extends BaseFragment {

	/**
	 * Action that UpdateVideoListReceiver listens for; on receipt the adapter is told its data
	 * changed.
	 */
	public static final String UPDATE_VIDEO_LIST_ACTION = "UPDATE_VIDEO_LIST_ACTION";
	public static final String VIDEO_LIST_ITEM_POSITION = "VIDEO_LIST_ITEM_POSITION";

	private static final int TYPE_SEARCH_VIDEO = 0;
	private static final String SEARCH_TYPE_KEY = "SEARCH_TYPE_KEY";

	private static final String SOUND_REFLESH_MORE = "SOUND_REFLESH_MORE";
	private static final String SOUND_REFLESH_ZERO = "SOUND_REFLESH_ZERO";

	private View rootView;
	private AutoLoadMoreListView video_list_xlv;
	private List<Map<String, Object>> videoList;
	private VideoHomeAdapter videoListAdapter;
	private String searchQuery;
	/**
	 * Set by onLoadMore and cleared by showVideoList or the failure paths; while true, the next
	 * successful page is appended rather than replacing the list.
	 */
	private boolean isMoreDataLoading = false;
	/**
	 * Set by onRefresh and cleared the same way; while true, showRefleshVideoCounts counts new
	 * items and the response handler leaves lastestVideoTime unchanged.
	 */
	private boolean isRefreshing = false;
	/**
	 * Parses created_at values as fourteen digits (year, month, day, hour, minute, second) with no
	 * separators.
	 */
	private static final SimpleDateFormat serverTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss"); 
	/**
	 * Baseline for counting new videos after a refresh; while null, every item in the refreshed
	 * list counts as new.
	 */
	private Date lastestVideoTime = null;
	private TextView video_no_record_tv;
	private RelativeLayout video_progress_bar_container_rl;
	private TextView video_reflesh_message_tv;
	private LinearLayout video_reflesh_message_container_ll;
	/**
	 * Maps a sound type name to a SoundPool sound ID; playSound and stopSound look IDs up here,
	 * and initSoundPool creates it empty.
	 */
	private Map<String, Integer> refleshBellResource;
	private SoundPool refleshSoundPool;
	private UpdateVideoListReceiver updateVideoListReceiver;
	/**
	 * The view three levels above the home icon, kept so onDestroy can remove the click listener
	 * set here.
	 */
	private ViewGroup actionBarView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter();
		filter.addAction(UPDATE_VIDEO_LIST_ACTION);
		
		setHasOptionsMenu(true);
		setMenuVisibility(true);
		updateVideoListReceiver = new UpdateVideoListReceiver();
		// Registered on the host activity, so it must be unregistered in onDestroy, or the
		// activity keeps a receiver from a destroyed fragment.
		getAttachActivity().registerReceiver(updateVideoListReceiver, filter);
		
		// Tapping the action bar scrolls the list back to the top
		View home = getAttachActivity().findViewById(android.R.id.home);
		// Each null check ends the walk early if the hierarchy is less than three levels deep;
		// actionBarView then stays null and no listener is set.
		if (home != null) {
			ViewParent homeParent = home.getParent();
			if (homeParent != null) {
				ViewParent homeLayout = homeParent.getParent();
				if (homeLayout != null) {
					ViewParent homeLayoutParent = homeLayout.getParent();
					if (homeLayoutParent != null) {
						actionBarView = (ViewGroup) homeLayoutParent;
						actionBarView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (video_list_xlv != null) {
									video_list_xlv.setSelection(0);
								}
							}
						});
					}
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_home, container, false);
		video_progress_bar_container_rl = (RelativeLayout) rootView.findViewById(R.id.video_progress_bar_container_rl);
		video_no_record_tv = (TextView) rootView.findViewById(R.id.video_no_record_tv);
		video_reflesh_message_tv = (TextView) rootView.findViewById(R.id.video_reflesh_message_tv);
		video_reflesh_message_container_ll = (LinearLayout) rootView.findViewById(R.id.video_reflesh_message_container_ll);
		video_list_xlv = (AutoLoadMoreListView) rootView.findViewById(R.id.video_list_xlv);
		ImageButton video_scroll_to_top_ib = (ImageButton) rootView.findViewById(R.id.video_scroll_to_top_ib);
		video_scroll_to_top_ib.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				if (video_list_xlv != null) {
					video_list_xlv.setSelection(0);
				}
			}
		});
		// Scale-in overshoots to 1.1, dips to 0.9 and settles at 1.0 over 1000 ms; scale-out
		// shrinks to 0 in 500 ms and never changes visibility, so the button is hidden only by its
		// zero scale.
		ObjectAnimator scaleXIn = ObjectAnimator.ofFloat(video_scroll_to_top_ib, "scaleX", new float[] { 0.0f, 1.1f, 0.9f, 1.0f });
		ObjectAnimator scaleYIn = ObjectAnimator.ofFloat(video_scroll_to_top_ib, "scaleY", new float[] { 0.0f, 1.1f, 0.9f, 1.0f });
		scaleXIn.setDuration(1000);
		scaleYIn.setDuration(1000);
		AnimatorSet scaleIn = new AnimatorSet();
		scaleIn.playTogether(scaleXIn, scaleYIn);
		ObjectAnimator scaleXOut = ObjectAnimator.ofFloat(video_scroll_to_top_ib, "scaleX", new float[] { 1.0f, 0.0f });
		ObjectAnimator scaleYOut = ObjectAnimator.ofFloat(video_scroll_to_top_ib, "scaleY", new float[] { 1.0f, 0.0f });
		scaleXOut.setDuration(500);
		scaleYOut.setDuration(500);
		AnimatorSet scaleOut = new AnimatorSet();
		scaleOut.playTogether(scaleXOut, scaleYOut);
		// The tag records whether the scroll-to-top button is currently shown
		video_scroll_to_top_ib.setTag(false);
		video_list_xlv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				boolean isShowing = TypeUtil.getBoolean(video_scroll_to_top_ib.getTag(), false);
				// With the tag, each animation starts once per crossing: scrolling from index 4 to
				// 5 starts scaleIn, while 6 or 7 do nothing until the list drops back below 5.
				if (firstVisibleItem >= 5) {
					if (!isShowing) {
						video_scroll_to_top_ib.setVisibility(View.VISIBLE);
						scaleIn.start();
						video_scroll_to_top_ib.setTag(true);
					}
				} else if (isShowing) {
					scaleOut.start();
					video_scroll_to_top_ib.setTag(false);
				}
			}
		});
		video_list_xlv.setDividerHeight(1);
		video_list_xlv.setPullRefreshEnable(true);
		// Pull-to-load starts enabled; every later fetch or cached display resets it from the
		// to_be_continued value.
		video_list_xlv.setPullLoadEnable(true);
		video_list_xlv.setXListViewListener(new ShowVideoXListViewListener());
		// May be null or empty on first use; fetchVideoList treats either as meaning no cache and
		// sends a request.
		videoList = MyApplication.getInstance(getAttachActivity()).getVideoList();
		// A null adapter makes showVideoList create a new one bound to the current videoList.
		videoListAdapter = null;
		this.initSoundPool();
		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start; with a cached list this only redraws, and without one it sends a
		// request.
		fetchVideoList();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((HomeActivity) activity).onSectionAttached(getString(R.string.drawer_menu_home_page));
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void initSoundPool() {
		// Up to three streams can play at once on the music stream.
		refleshSoundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
		refleshBellResource = new HashMap<String, Integer>();
	}

	/**
	 * Volume is the music stream's share of its maximum, e.g. level 5 of 15 gives 0.333 on both
	 * channels; number is passed as SoundPool's loop count.
	 */
	private void playSound(String soundType, int number) {
		BaseActivity attachActivity = getAttachActivity();
		AudioManager mAudioManager = (AudioManager) attachActivity.getSystemService(Context.AUDIO_SERVICE);
		float maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		float currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		float audioRatio = currentVolume / maxVolume;
		int sound = refleshBellResource.get(soundType);
		refleshSoundPool.play(sound, audioRatio, audioRatio, 0, number, 1f);
	}

	/**
	 * Walks every stored ID and passes it to the pool's stop; onDestroy calls this.
	 */
	private void stopSound() {
		if (refleshBellResource != null) {
			Set<String> soundTypeSet = refleshBellResource.keySet();
			for (Object soundType : soundTypeSet) {
				refleshSoundPool.stop(refleshBellResource.get(soundType));
			}
		}
	}

	private void fetchVideoList() {
		// With no cached list the list and empty text are hidden behind the progress bar until the
		// first page answers.
		if (videoList == null || videoList.size() == 0) {
			video_list_xlv.setVisibility(View.GONE);
			video_no_record_tv.setVisibility(View.GONE);
			video_progress_bar_container_rl.setVisibility(View.VISIBLE);
			fetchVideoList(0);
		} else if (videoList.size() > 0) {
			// Restores pull-to-load from the stored to_be_continued value: 1 enables it, 0 or any
			// other value leaves it off.
			int toBeContinued = MyApplication.getInstance(getAttachActivity()).getVideoListToBeContinued();
			boolean isPullLoadEnable = false;
			switch (toBeContinued) {
			case 0:
				isPullLoadEnable = false;
				break;
			case 1:
				isPullLoadEnable = true;
				break;
			default:
				break;
			}
			video_list_xlv.setPullLoadEnable(isPullLoadEnable);
			this.showVideoList();
		}
	}

	private void fetchVideoList(int offset) {
		// Page size is fixed at 10; the application's first-time-loading flag is sent along as the
		// online-availability argument.
		if (MyApplication.getInstance(getAttachActivity()).isFirstTimeLoading()) {
			fetchVideoList(offset, 10, true);
		} else {
			this.fetchVideoList(offset, 10, false);
		}
	}

	private void fetchVideoList(int offset, int pageSize, boolean isOnlineAvailable) {
		CommonRequest fetchVideoListRequest = new CommonRequest();
		fetchVideoListRequest.setRequestID("REQUEST_ID_VIDEO_FETCH");
		fetchVideoListRequest.setRequestApiName("/video/fetch");
		fetchVideoListRequest.addRequestParam("offset", offset);
		fetchVideoListRequest.addRequestParam("page_size", pageSize);
		fetchVideoListRequest.addRequestParam("status", APIKey.VIDEO_AVAILABLE);
		// Sorting by created_at descending puts the newest video at index 0, which
		// showRefleshVideoCounts and the response handler rely on.
		fetchVideoListRequest.addRequestParam("sort_types", "desc");
		fetchVideoListRequest.addRequestParam("sort_fields", "created_at");
		fetchVideoListRequest.addAdditionalArg("REQUEST_IS_ONLINE_AVAILABLE", isOnlineAvailable);
		// Passing getView() lets onResponseAsyncTaskRender drop responses that were sent for an
		// earlier view of this fragment.
		super.addRequestAsyncTask(getView(), fetchVideoListRequest, false);
	}

	private void updateVideoList(String flag, Map<String, Object> params) {
		// Only the two favourite endpoints are sent; any other flag does nothing, and every entry
		// in params is copied as a request parameter.
		if ("/video_favourite/create".equals(flag) || "/video_favourite/remove".equals(flag)) {
			CommonRequest uploadUserPhotoRequest = new CommonRequest();
			uploadUserPhotoRequest.setRequestApiName(flag);
			Set<String> paramKeySet = params.keySet();
			for (String paramKey : paramKeySet) {
				uploadUserPhotoRequest.addRequestParam(paramKey, params.get(paramKey));
			}
			super.addRequestAsyncTask(getView(), uploadUserPhotoRequest, false);
		}
	}

	/**
	 * Fades the banner in, keeps it for 500 ms after the fade-in ends, then fades it out and sets
	 * it GONE; an empty or null message runs the animations without showing the banner.
	 */
	private void showRefleshVideoMessage(String message) {
		AnimationSet fadeInAnimation = (AnimationSet) AnimationUtils.loadAnimation(getAttachActivity(), R.anim.anim_fade_in);
		fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if (message != null && !TextUtils.isEmpty(message)) {
					video_reflesh_message_tv.setText(message);
					video_reflesh_message_container_ll.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Keep the message visible briefly, then fade it out
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						AnimationSet fadeOutAnimation = (AnimationSet) AnimationUtils.loadAnimation(getAttachActivity(), R.anim.anim_fade_out);
						fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								video_reflesh_message_container_ll.setVisibility(View.GONE);
							}
						});
						video_reflesh_message_container_ll.startAnimation(fadeOutAnimation);
					}
				}, 500);
			}
		});
		video_reflesh_message_container_ll.startAnimation(fadeInAnimation);
	}

	// After a pull-to-refresh, counts the videos newer than the previously newest one
	private void showRefleshVideoCounts() {
		// Counts only after a pull-to-refresh, never after load-more.
		if (isRefreshing && !isMoreDataLoading) {
			if (videoList != null && videoList.size() != 0) {
				int updateVideoCounts = 0;
				if (lastestVideoTime == null) {
					updateVideoCounts = videoList.size();
				} else {
					Date lastVideoTimeTmp = null;
					try {
						// Example: with a baseline of 10:00 and items created at 10:05, 10:03 and
						// 09:58, the count is 2 and the baseline moves to 10:05, the time of item
						// 0.
						for (int i = 0; i < videoList.size(); i++) {
							Map<String, Object> videoMap = videoList.get(i);
							if (videoMap != null) {
								String mCreateAt = TypeUtil.getString(videoMap.get("created_at"), "");
								if (!TextUtils.isEmpty(mCreateAt)) {
									Date videoTime = serverTimeFormat.parse(mCreateAt);
									if (i == 0) {
										lastVideoTimeTmp = videoTime;
									}
									if (videoTime.after(lastestVideoTime)) {
										updateVideoCounts++;
									}
								}
							}
						}
						// Reached only if every date parses; a parse failure skips this, keeps the
						// old baseline and shows the partial count.
						lastestVideoTime = lastVideoTimeTmp;
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				if (updateVideoCounts != 0) {
					if (updateVideoCounts > 0) {
						this.showRefleshVideoMessage("\u66f4\u65b0\u4e86" + updateVideoCounts + "\u4e2a\u89c6\u9891");
					}
				}
			}
		}
	}

	private void showVideoList() {
		// The list is written back to the application cache only when no search query is set.
		if (TextUtils.isEmpty(searchQuery)) {
			MyApplication.getInstance(getAttachActivity()).setVideoList(videoList);
		}
		if (videoList == null || videoList.size() == 0) {
			video_list_xlv.setVisibility(View.GONE);
			video_progress_bar_container_rl.setVisibility(View.GONE);
			video_no_record_tv.setVisibility(View.VISIBLE);
		} else {
			this.showRefleshVideoCounts();
			// After a refresh, onRefresh has cleared the adapter and the response has put in a new
			// list object, so a new adapter is built rather than notifying one that holds the old
			// list.
			if (videoListAdapter == null) {
				videoListAdapter = new VideoHomeAdapter(getAttachActivity(), videoList);
				video_list_xlv.setAdapter(videoListAdapter);
				video_list_xlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					}
				});
			} else {
				videoListAdapter.notifyDataSetChanged();
			}
			video_progress_bar_container_rl.setVisibility(View.GONE);
			video_no_record_tv.setVisibility(View.GONE);
			video_list_xlv.setVisibility(View.VISIBLE);
		}
		// Stopping both indicators and clearing both flags here is what lets onRefresh and
		// onLoadMore start another request.
		video_list_xlv.stopLoadMore();
		video_list_xlv.stopRefresh();
		isMoreDataLoading = false;
		isRefreshing = false;
	}

	@Override
	protected void onResponseAsyncTaskRender(Map<String, Object> result, String requestID, View fragmentView, Bundle additionalArgsBundle) {
		boolean isPullLoadEnable = false;
		// Only this fragment's fetch responses for its current view are handled; other request IDs
		// fall through untouched.
		if ("REQUEST_ID_VIDEO_FETCH".equals(requestID) && getView().equals(fragmentView)) {
			if (result == null) {
				// With the network up, the first failure sends one more request and sets the
				// first-time flag; a second failure shows the empty text and a toast, since the
				// flag is then already set.
				if (NetworkUtil.isNetworkAvaliable(getAttachActivity())) {
					// First failure retries once with online loading allowed
					if (!MyApplication.getInstance(getAttachActivity()).isFirstTimeLoading()) {
						fetchVideoList(0, 10, true);
						MyApplication.getInstance(getAttachActivity()).setFirstTimeLoading(true);
					} else {
						video_progress_bar_container_rl.setVisibility(View.GONE);
						video_list_xlv.setVisibility(View.GONE);
						video_no_record_tv.setVisibility(View.VISIBLE);
						Toast.makeText(getAttachActivity(), getString(R.string.error_get_data_from_net), Toast.LENGTH_SHORT).show();
						isMoreDataLoading = false;
						isRefreshing = false;
					}
				} else {
					// Without a network, the list is left as it is and only the indicators and
					// flags are cleared.
					video_list_xlv.stopLoadMore();
					video_list_xlv.stopRefresh();
					isMoreDataLoading = false;
					isRefreshing = false;
				}
				// Every failure turns pull-to-load off.
				video_list_xlv.setPullLoadEnable(isPullLoadEnable);
			} else {
				// Status 0 means success; a missing status becomes -1 and falls through to showing
				// the server message.
				int status = TypeUtil.getInteger(result.get("status"), -1);
				String message = TypeUtil.getString(result.get("message"));
				if (status == 0) {
					if (MyApplication.getInstance(getAttachActivity()).isFirstTimeLoading()) {
						// Clearing the flag makes later plain fetches send false as the
						// online-availability argument.
						MyApplication.getInstance(getAttachActivity()).setFirstTimeLoading(false);
					}
					Map<String, Object> videoResult = TypeUtil.getMap(result.get("result"));
					if (videoResult != null) {
						List<Map<String, Object>> tempVideoList = TypeUtil.getList(videoResult.get("videos"));
						if (tempVideoList != null && tempVideoList.size() != 0) {
							// Load-more appends the page; anything else replaces the list,
							// including a refresh, for which onRefresh already nulled it; an empty
							// page leaves videoList unchanged.
							if (isMoreDataLoading && videoList != null) {
								videoList.addAll(tempVideoList);
							} else {
								videoList = tempVideoList;
							}
							try {
								String createAt = TypeUtil.getString(videoList.get(0).get("created_at"), null);
								if (createAt != null && !TextUtils.isEmpty(createAt) && !isRefreshing) {
									// Outside a refresh, this records the creation time of the first item.
									// showRefleshVideoCounts, called later from showVideoList,
									// compares items against this value.
									lastestVideoTime = serverTimeFormat.parse(createAt);
								}
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}
						video_list_xlv.setRefreshTime(CommonConstant.refreshTimeFormat.format(new Date()));
						// Stored in the application so a cached redisplay can restore
						// pull-to-load; 1 enables it, 0 disables it, and any other value,
						// including a missing one read as -1, disables it and shows the message.
						int toBeContinued = TypeUtil.getInteger(videoResult.get("to_be_continued"), -1);
						MyApplication.getInstance(getAttachActivity()).setVideoListToBeContinued(toBeContinued);
						Log.i("zsl", "toBeContinued = " + toBeContinued);
						switch (toBeContinued) {
						case 0:
							isPullLoadEnable = false;
							break;
						case 1:
							isPullLoadEnable = true;
							break;
						default:
							showToast(message);
							break;
						}
					}
				} else {
					showToast(message);
				}
				// Set on every non-null response before showVideoList redraws and clears the
				// loading flags.
				video_list_xlv.setPullLoadEnable(isPullLoadEnable);
				this.showVideoList();
			}
		}
	}

	class UpdateVideoListReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Redraws only when there is data and an adapter already exists; abortBroadcast then
			// keeps an ordered broadcast from reaching lower-priority receivers.
			if (UPDATE_VIDEO_LIST_ACTION.equals(action)) {
				if (videoList != null && videoList.size() > 0 && videoListAdapter != null) {
					videoListAdapter.notifyDataSetChanged();
				}
				this.abortBroadcast();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver from onCreate, stops the pooled sounds and removes the action
		// bar click listener, which otherwise keeps referring to this fragment.
		getAttachActivity().unregisterReceiver(updateVideoListReceiver);
		this.stopSound();
		if (actionBarView != null) {
			actionBarView.setOnClickListener(null);
		}
	}

	private class ShowVideoXListViewListener implements AutoLoadMoreListView.IAutoLoadMoreListViewListener {

		@Override
		public void onRefresh() {
			// Ignored while another load is running; clearing the list and adapter makes the
			// response replace the data and showVideoList build a new adapter.
			if (!isRefreshing && !isMoreDataLoading) {
				isRefreshing = true;
				videoList = null;
				videoListAdapter = null;
				fetchVideoList(0, 10, true);
			}
		}

		@Override
		public void onLoadMore() {
			// The offset is the count already loaded, e.g. 20 items request offset 20 with page
			// size 10; a null list starts again from 0.
			if (!isRefreshing && !isMoreDataLoading) {
				isMoreDataLoading = true;
				if (videoList != null) {
					fetchVideoList(videoList.size(), 10, true);
				} else {
					fetchVideoList(0, 10, true);
				}
			}
		}
	}
}
