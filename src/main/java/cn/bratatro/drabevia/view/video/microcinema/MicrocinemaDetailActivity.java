/*
 * Shows the detail page of one activity: a header with poster, title and a collapsible intro,
 * followed by a paged list of the activity's videos ranked by vote count. onCreate reads the
 * activity ID and poster URI from the intent and the header data from the application object,
 * builds the header and the list, then requests the first page. Each request runs through the base
 * activity's async task and comes back in onResponseAsyncTaskRender, which appends to
 * videoVoteList and then calls showVideoVoteList to refresh the adapter, clear the busy flags and
 * stop the list's spinners. The intro is measured in onWindowFocusChanged, after layout, and the
 * toggle button then switches it between three lines and its full height.
 */
package cn.bratatro.drabevia.view.video.microcinema;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bratatro.common.activity.BaseActivity;
import cn.bratatro.common.component.AutoLoadMoreListView;
import cn.bratatro.common.conn.CommonRequest;
import cn.bratatro.common.constant.CommonConstant;
import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.drabevia.MyApplication;

import com.drabevia.android.app.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class MicrocinemaDetailActivity extends BaseActivity {

	/**
	 * Header data (title, intro, activity_posters) read from the application object; when it is
	 * null no header view is built.
	 */
	private Map<String, Object> microcinemaHeadMap;
	private String activityID;
	private String headPosterUri;

	private View headerView;

	/**
	 * Full line count of the intro, recorded once in onWindowFocusChanged; expanding the intro
	 * restores this many lines.
	 */
	private int maxLines;

	private AutoLoadMoreListView microcinema_detail_xlv;
	private List<Map<String, Object>> videoVoteList;
	private MicrocinemaDetailAdapter videoVoteAdapter;

	private static final int MIN_LINE = 3;
	/**
	 * isRefreshing and isLoading are set by the pull listeners and isLoadingData by
	 * fetchVideoVoteList; showVideoVoteList clears all three after each response.
	 */
	private boolean isRefreshing = false;
	private boolean isLoading = false;
	private boolean isLoadingData = false;

	/**
	 * Copied from the server's to_be_continued value; only 1 enables pull-to-load-more.
	 */
	private int toBeContinued = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_microcinema_detail);
		initActionBar();

		if (getIntent() != null) {
			activityID = getIntent().getStringExtra("activity_id");
			headPosterUri = getIntent().getStringExtra("poster_name_uri");
		}

		microcinemaHeadMap = MyApplication.getInstance(this).getVideoDetailMap();
		videoVoteList = new ArrayList<Map<String, Object>>();

		initUI();
		fetchVideoVoteList(0, 10);
	}

	private void initActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle("活动详情");
	}

	private void initUI() {
		initHeadView();
		initView();
	}

	@SuppressWarnings("unchecked")
	private void initHeadView() {
		if (microcinemaHeadMap != null) {
			String microcinemaTitle = TypeUtil.getString(microcinemaHeadMap.get("title"), null);
			String microcinemaIntro = TypeUtil.getString(microcinemaHeadMap.get("intro"), null);
			// Without a poster URI from the intent, the first entry of activity_posters supplies
			// it.
			if (TextUtils.isEmpty(headPosterUri)) {
				List<Map<String, Object>> posterList = TypeUtil.getList(microcinemaHeadMap.get("activity_posters"),
						null);
				if (posterList != null && !posterList.isEmpty()) {
					Map<String, Object> posterMap = posterList.get(0);
					if (posterMap != null) {
						headPosterUri = TypeUtil.getString(posterMap.get("poster_name_uri"), null);
					}
				}
			}

			headerView = LayoutInflater.from(this).inflate(R.layout.item_head_microcinema_detail, null);
			ImageView microcinema_poster_iv = (ImageView)headerView.findViewById(R.id.microcinema_detail_poster_iv);
			final TextView microcinema_intro_tv = (TextView) headerView.findViewById(R.id.microcinema_detail_intro_tv);
			TextView microcinema_title_tv = (TextView) headerView.findViewById(R.id.microcinema_detail_activity_title_tv);
			final ImageButton microcinema_show_whole_intro_ib = (ImageButton) headerView.findViewById(R.id.microcinema_detail_show_activity_intro_ib);
			TextView microcinema_no_record_tv = (TextView) headerView.findViewById(R.id.microcinema_detail_no_record_tv);
			RelativeLayout microcinema_loading_container_rl = (RelativeLayout)headerView.findViewById(R.id.microcinema_detail_loading_container_rl);

			microcinema_title_tv.setText(microcinemaTitle);
			microcinema_intro_tv.setText(microcinemaIntro);
			microcinema_no_record_tv.setVisibility(View.GONE);
			// The loading indicator stays up in the header until showVideoVoteList hides it after
			// the first response.
			microcinema_loading_container_rl.setVisibility(View.VISIBLE);
			// Show more or less intro
			if (TextUtils.isEmpty(microcinemaIntro)) {
				microcinema_show_whole_intro_ib.setVisibility(View.GONE);
			} else {
				microcinema_show_whole_intro_ib.setVisibility(View.VISIBLE);
				// The button's tag holds the expanded state; false means collapsed, matching the
				// MIN_LINE clamp that onWindowFocusChanged applies.
				microcinema_show_whole_intro_ib.setTag(false);
				microcinema_show_whole_intro_ib.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						boolean isWholeIntroShowing = TypeUtil.getBoolean(microcinema_show_whole_intro_ib.getTag(),
								false);
						if (isWholeIntroShowing) {
							microcinema_intro_tv.setMaxLines(MIN_LINE);
							microcinema_show_whole_intro_ib.setImageResource(R.drawable.ic_up_arrow);
						} else {
							microcinema_intro_tv.setMaxLines(maxLines);
							microcinema_show_whole_intro_ib.setImageResource(R.drawable.ic_down_arrow);
						}
						isWholeIntroShowing = isWholeIntroShowing ? false : true;
						microcinema_show_whole_intro_ib.setTag(isWholeIntroShowing);
					}
				});
			}

			// Init Poster
			DisplayMetrics outMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

			// The poster fills the screen width at 16:9; a width of 1080 gives a height of 9720 /
			// 16 = 607 after integer division.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(outMetrics.widthPixels,
					(outMetrics.widthPixels * 9) / 16);
			microcinema_poster_iv.setLayoutParams(params);

			DisplayImageOptions.Builder displayImageOptionsBuilder = new DisplayImageOptions.Builder().cacheOnDisc()
					.showImageOnFail(R.drawable.bg_video_poster_loading).showImageForEmptyUri(R.drawable.bg_video_poster_loading)
					.imageScaleType(ImageScaleType.EXACTLY);
			ImageLoader.getInstance().displayImage(headPosterUri, microcinema_poster_iv, displayImageOptionsBuilder.build());
		}
	}

	private void initView() {
		videoVoteAdapter = new MicrocinemaDetailAdapter(this, videoVoteList);
		microcinema_detail_xlv = (AutoLoadMoreListView) findViewById(R.id.microcinema_detail_xlv);
		// The header is added as not selectable, so taps on it are not handled as item clicks.
		microcinema_detail_xlv.addHeaderView(headerView, null, false);
		microcinema_detail_xlv.setAdapter(videoVoteAdapter);
		// Load-more starts off; setListPullEnable turns it on only after a response reports more
		// pages.
		microcinema_detail_xlv.setPullLoadEnable(false);
		microcinema_detail_xlv.setPullRefreshEnable(true);
		microcinema_detail_xlv.setXListViewListener(new AutoLoadMoreListView.IAutoLoadMoreListViewListener() {

			@Override
			public void onRefresh() {
				if (!isRefreshing && !isLoading && !isLoadingData) {
					isRefreshing = true;
					// Clearing the list makes the response handler start a new list and drop the
					// adapter, so showVideoVoteList rebuilds the rows instead of appending to the
					// old ones.
					videoVoteList = null;
					fetchVideoVoteList(0, 10);
				}
			}

			@Override
			public void onLoadMore() {
				if (!isRefreshing && !isLoading) {
					isLoading = true;
					// The list stays null when a refresh's response brought no video list, so
					// paging restarts from offset 0.
					if (videoVoteList == null) {
						fetchVideoVoteList(0, 10);
					} else {
						// The next page starts after the rows already held: with 10 rows the
						// offset is 10.
						fetchVideoVoteList(videoVoteList.size(), 10);
					}
				}
			}
		});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (headerView != null) {
			TextView microcinema_intro_tv = (TextView) headerView.findViewById(R.id.microcinema_detail_intro_tv);
			ImageButton microcinema_show_whole_intro_ib = (ImageButton) headerView.findViewById(R.id.microcinema_detail_show_activity_intro_ib);
			if (microcinema_intro_tv != null && microcinema_show_whole_intro_ib != null) {
				// The intro's own tag marks that measuring is done, so later focus changes leave
				// the user's expanded or collapsed state alone.
				boolean isFinishInflated = TypeUtil.getBoolean(microcinema_intro_tv.getTag(), false);
				if (!isFinishInflated) {
					int lineCount = microcinema_intro_tv.getLineCount();
					// An intro longer than MIN_LINE keeps its full count in maxLines and is
					// clamped to three lines with the toggle shown; a shorter one needs no toggle.
					if (lineCount > MIN_LINE) {
						maxLines = lineCount;
						microcinema_intro_tv.setMaxLines(MIN_LINE);
						microcinema_show_whole_intro_ib.setVisibility(View.VISIBLE);
					} else {
						microcinema_show_whole_intro_ib.setVisibility(View.GONE);
					}
					microcinema_intro_tv.setTag(true);
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	// 获取活动投票
	private void fetchVideoVoteList(int offset, int pageSize) {
		// Without an activity ID no request is sent; showVideoVoteList runs at once to show the
		// empty state and clear the busy flags.
		if (TextUtils.isEmpty(activityID)) {
			showVideoVoteList();
		} else {
			isLoadingData = true;
			CommonRequest videoVoteRequest = new CommonRequest();
			videoVoteRequest.setRequestApiName("/activity_video/fetch");
			videoVoteRequest.setRequestID("REQUEST_ID_ACTIVITY_VIDEO_FETCH");
			videoVoteRequest.addRequestParam("offset", offset);
			videoVoteRequest.addRequestParam("page_size", 10);
			videoVoteRequest.addRequestParam("activity_id", activityID);
			// Results come back ordered by vote count, highest first.
			videoVoteRequest.addRequestParam("sort_types", "desc");
			videoVoteRequest.addRequestParam("sort_fields", "vote_count");
			// The reply arrives later in onResponseAsyncTaskRender, matched by the request ID set
			// above.
			addRequestAsyncTask(videoVoteRequest, false);
		}
	}

	private void showVideoVoteList() {
		try {
			TextView microcinema_no_record_tv = (TextView) headerView.findViewById(R.id.microcinema_detail_no_record_tv);
			RelativeLayout microcinema_loading_container_rl = (RelativeLayout)headerView.findViewById(R.id.microcinema_detail_loading_container_rl);
			// The adapter is null only after a refresh response replaced the list; otherwise it
			// holds videoVoteList by reference, so notifying it shows the appended rows.
			if (videoVoteList != null && videoVoteList.size() > 0) {
				if (videoVoteAdapter == null) {
					videoVoteAdapter = new MicrocinemaDetailAdapter(this, videoVoteList);
					microcinema_detail_xlv.setAdapter(videoVoteAdapter);
				} else {
					videoVoteAdapter.notifyDataSetChanged();
				}
				
				microcinema_no_record_tv.setVisibility(View.GONE);
			} else {
				microcinema_no_record_tv.setVisibility(View.VISIBLE);
			}
			microcinema_loading_container_rl.setVisibility(View.GONE);
			
			// The flags are cleared after every response, including failed ones, so the pull
			// listeners accept the next gesture.
			isLoading = false;
			isRefreshing = false;
			isLoadingData = false;
			microcinema_detail_xlv.stopRefresh();
			microcinema_detail_xlv.stopLoadMore();

			setListPullEnable(microcinema_detail_xlv);// 判断是否可加载更多
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setListPullEnable(AutoLoadMoreListView mListView) {// 判断是否可加载更多
		if (mListView != null) {
			if (1 == toBeContinued) {
				mListView.setPullLoadEnable(true);
			} else {
				mListView.setPullLoadEnable(false);
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onResponseAsyncTaskRender(Map<String, Object> result, String requestID) {
		super.onResponseAsyncTaskRender(result, requestID);
		// Only a status of 0 with a result map updates toBeContinued and the list; any other
		// outcome still reaches showVideoVoteList below.
		if (result != null) {
			if ("REQUEST_ID_ACTIVITY_VIDEO_FETCH".equals(requestID)) {
				int status = TypeUtil.getInteger(result.get("status"), -1);
				if (status == 0) {
					Map<String, Object> resultMap = TypeUtil.getMap(result.get("result"));
					if (resultMap != null) {
						toBeContinued = TypeUtil.getInteger(resultMap.get("to_be_continued"), 0);
						List<Map<String, Object>> activityVideoList = TypeUtil.getList(resultMap.get("activity_videos"), null);
						if (activityVideoList != null) {
							if (videoVoteList == null) {
								videoVoteList = new ArrayList<Map<String, Object>>();
								videoVoteAdapter = null;
							}
							// New rows are appended, so each load-more page extends the list in
							// server order.
							videoVoteList.addAll(activityVideoList);
						}
						microcinema_detail_xlv.setRefreshTime(CommonConstant.refreshTimeFormat.format(new Date()));
					}
				}
			}
		}

		// Runs for every response, whatever its request ID or status, so the spinners and busy
		// flags are always reset.
		showVideoVoteList();
	}
}
