/*
 * Shows the logged-in user's favourited videos in a paged pull-to-refresh list and lets the user
 * select and delete them in a delete mode. Each fetch and remove request goes out through
 * addRequestAsyncTask and comes back in onResponseAsyncTaskRender, keyed by request ID. Fetched
 * pages are filtered and appended to videoFavouritesList, and showVideoFavouritesList then binds
 * or refreshes the adapter. The delete-mode selection count lives in the list view's tag, the
 * select-all state lives in the select-all button's tag, and each row map carries its own
 * "user_favourite_selected_delete" flag. Before a delete, the selected rows are copied into
 * selectedPositionList, and the remove response uses that copy to drop rows and clear per-video
 * favoured flags in MyApplication.
 */
package cn.bratatro.drabevia.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bratatro.common.activity.BaseActivity;
import cn.bratatro.common.component.AutoLoadMoreListView;
import cn.bratatro.common.conn.CommonRequest;
import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.common.util.Validator;
import cn.bratatro.drabevia.MyApplication;
import cn.bratatro.drabevia.adapter.VideoFavouritesAdapter;
import cn.bratatro.drabevia.constant.APIKey;

import com.drabevia.android.app.R;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VideoFavouritesActivity extends BaseActivity {

	private ActionBar actionBar;

	/**
	 * Pull-to-refresh list with auto load-more. Its tag holds how many loaded rows are currently
	 * selected for deletion (absent means 0).
	 */
	private AutoLoadMoreListView video_favourite_list_xlv;

	/**
	 * Loading indicator, visible until the first response is shown.
	 */
	private RelativeLayout video_favourite_loading_container_rl;

	private TextView video_favourite_no_record_tv;
	private ImageView video_favourite_no_record_pic_tv;

	/**
	 * Set by the pull gestures and cleared by showVideoFavouritesList when a non-empty list is
	 * shown. While either flag is set, further refresh and load-more gestures are ignored.
	 */
	private boolean isRefreshing = false;
	private boolean isLoadingMore = false;
	private boolean isLogon = false;
	/**
	 * When true, row clicks toggle selection instead of opening the video, the menu shows its exit
	 * item, and pull refresh is off.
	 */
	private boolean isDeleteMode = false;

	/**
	 * All kept rows from the fetched pages, in server order. Each row is a map with a favourite
	 * "id", a "video" map and a transient selection flag.
	 */
	private List<Map<String, Object>> videoFavouritesList;
	/**
	 * Built by getSelectedVideoFavouritesIdList just before a remove request and read by the
	 * remove response. Each entry holds a row index and, when valid, a video id and duration.
	 */
	private List<Map<String, Object>> selectedPositionList;

	/**
	 * Null until onCreateOptionsMenu runs. hiddenEditMenu and showEditMenu check it before
	 * touching the delete item.
	 */
	private Menu myMenu;
	/**
	 * Assigned only when the normal (non-delete) menu is inflated.
	 */
	private MenuItem menu_item_delete_history;

	private VideoFavouritesAdapter videoFavouritesAdapter;

	private ProgressDialog progressDialog;

	/**
	 * Keys of the entries stored in selectedPositionList.
	 */
	private static final String SELECTED_POSITION = "SELECTED_POSITION";
	private static final String SELECTED_VIDEO_ID = "SELECTED_VIDEO_ID";
	private static final String SELECTED_VIDEO_DURATION = "SELECTED_VIDEO_DURATION";

	/**
	 * Format of the last-refresh time shown in the list header after a page arrives.
	 */
	private final SimpleDateFormat refreshTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_favourites);
		init();
	}

	private void init() {
		initActionBar();
		initUI();
	}

	/**
	 * Shows the title and an up arrow. The up press is handled as finish() in
	 * onOptionsItemSelected.
	 */
	private void initActionBar() {
		actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	void initUI() {
		// Shown while a remove request runs and dismissed in the remove response.
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(true);
		progressDialog.setMessage(getString(R.string.video_favourites_clear_record_pb_text));

		View contentView = findViewById(R.id.video_favourites_main);
		video_favourite_list_xlv = (AutoLoadMoreListView) contentView.findViewById(R.id.xlistview_main_list_xlv);
		video_favourite_loading_container_rl = (RelativeLayout) contentView.findViewById(R.id.xlistview_main_loading_container_rl);
		video_favourite_no_record_tv = (TextView) contentView.findViewById(R.id.xlistview_main_no_record_tv);
		video_favourite_no_record_pic_tv = (ImageView) contentView.findViewById(R.id.xlistview_main_no_record_pic_iv);

		video_favourite_no_record_pic_tv.setImageResource(R.drawable.ic_no_record_favourite);

		// Login state is read once here. The fetch, show and clear methods all check this cached
		// value.
		isLogon = MyApplication.getInstance(this).isLogon();
		// When logged out, no list listener is set and nothing is fetched, so the list stays
		// hidden behind the no-record views.
		if (!isLogon) {
			video_favourite_list_xlv.setVisibility(View.GONE);
			video_favourite_no_record_tv.setVisibility(View.VISIBLE);
			video_favourite_no_record_pic_tv.setVisibility(View.VISIBLE);
			video_favourite_loading_container_rl.setVisibility(View.GONE);
			video_favourite_no_record_tv.setText("你尚未登录，登录后才可查看收藏");
		} else {
			// The empty-list text is set now but hidden; showVideoFavouritesList reveals it when
			// no rows remain.
			video_favourite_no_record_tv.setText("你尚未收藏视频");
			video_favourite_no_record_tv.setVisibility(View.GONE);
			video_favourite_no_record_pic_tv.setVisibility(View.GONE);
			video_favourite_loading_container_rl.setVisibility(View.VISIBLE);

			video_favourite_list_xlv.setDividerHeight(0);
			video_favourite_list_xlv.setXListViewListener(new AutoLoadMoreListView.IAutoLoadMoreListViewListener() {

				@Override
				public void onRefresh() {
					if (!isRefreshing && !isLoadingMore) {
						isRefreshing = true;

						// A successful response builds a new list and a new adapter instead of
						// appending to the old ones; a failed one keeps what is loaded.

						video_favourite_list_xlv.setPullLoadEnable(false);

						// Refresh always asks for online data from offset 0, page size 10.
						fetchMyFavouritesVideoList(0, 10, true);
					}
				}

				@Override
				public void onLoadMore() {
					if (!isRefreshing && !isLoadingMore) {
						isLoadingMore = true;

						// Pull refresh is re-enabled by showVideoFavouritesList once a non-empty
						// list is shown, unless delete mode is on.
						video_favourite_list_xlv.setPullRefreshEnable(false);

						if (videoFavouritesList != null) {
							// The offset is the number of rows kept so far; for example, 20 kept
							// rows request rows from offset 20. Rows dropped by filtering are not
							// counted.
							fetchMyFavouritesVideoList(videoFavouritesList.size(), 10, true);
						} else {
							fetchMyFavouritesVideoList(0, 10, true);
						}
					}
				}

			});

			// Captured so row clicks can keep the select-all label and tag in step with the count.
			final Button video_favourites_select_all_btn = (Button) findViewById(R.id.video_favourites_select_all_btn);

			video_favourite_list_xlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Header views shift adapter positions, so the header count is subtracted to
					// index the data list; with one header, position 3 maps to row 2.
					int headviewCount = ((ListView) parent).getHeaderViewsCount();

					if (videoFavouritesList != null && (position >= headviewCount)) {
						Map<String, Object> itemMap = videoFavouritesList.get(position - headviewCount);

						if (isDeleteMode) {
							// The running selection count is read from the list view's tag,
							// defaulting to 0.
							int selectDeleteCount = TypeUtil.getInteger(parent.getTag(), 0);
							boolean isSelectedDelete = TypeUtil.getBoolean(itemMap.get("user_favourite_selected_delete"), false);

							if (!isSelectedDelete) {
								selectDeleteCount++;
							} else {
								// Keeps the count from going below zero when a row is deselected.
								if (selectDeleteCount > 0) {
									selectDeleteCount--;
								}
							}

							isSelectedDelete = isSelectedDelete ? false : true;

							itemMap.put("user_favourite_selected_delete", isSelectedDelete);

							CheckBox item_video_favourites_delete_cb = (CheckBox) view.findViewById(R.id.item_video_favourites_delete_cb);
							item_video_favourites_delete_cb.setChecked(isSelectedDelete);

							// The select-all button reflects whether every loaded row is selected.
							// With 5 rows, the fifth selection switches it to the cancel label
							// with tag true; any smaller count resets it.
							if (selectDeleteCount > 0) {
								if (selectDeleteCount == videoFavouritesList.size()) {
									video_favourites_select_all_btn.setTag(true);
									video_favourites_select_all_btn.setText(getString(R.string.video_favourites_cancel_select_all_btn_text));
								} else if (selectDeleteCount < videoFavouritesList.size()) {
									video_favourites_select_all_btn.setTag(false);
									video_favourites_select_all_btn.setText(getString(R.string.video_favourites_select_all_btn_text));
								}
							} else if (selectDeleteCount == 0) {
								video_favourites_select_all_btn.setTag(false);
								video_favourites_select_all_btn.setText(getString(R.string.video_favourites_select_all_btn_text));
							}

							changeDeleteButtonState(selectDeleteCount);
							// The new count goes back into the tag for the next click and for the
							// select-all and reset helpers.
							parent.setTag(selectDeleteCount);
						} else if (itemMap != null) {
							// Outside delete mode, a click opens the detail screen. The video map
							// is handed over through MyApplication, and the intent carries only
							// the player type.
							Map<String, Object> videoMap = TypeUtil.getMap(itemMap.get("video"));

							if (videoMap != null) {
								Object videoId = videoMap.get("id");

								if (Validator.isIdValid(videoId)) {
									MyApplication.getInstance(VideoFavouritesActivity.this).setVideoDetailMap(videoMap);
									
									Intent intent = new Intent(VideoFavouritesActivity.this, VideoDetailActivity.class);
									intent.putExtra("TYPE_MEDIA_PLAYER", "TYPE_COMPLEX_MEDIA_PLAYER");
									startActivity(intent);
								}
							}
						}
					}
				}

			});

			// The first load uses the one-argument overload, which lets MyApplication's
			// new-favourite marker decide whether the request must go online.
			fetchMyFavouritesVideoList(0);
		}

		// The view reference is assigned before the login branch, so the delete buttons are wired
		// in both branches.
		if (video_favourite_list_xlv != null) {
			initDeleteModeBtn();
		}
	}

	/**
	 * Wires the bottom bar. Select-all flips every row's flag and sets the shared count to the
	 * full size or to 0. Delete collects the flagged ids and sends one remove request.
	 */
	private void initDeleteModeBtn() {
		final Button video_favourites_select_all_btn = (Button) findViewById(R.id.video_favourites_select_all_btn);
		Button video_favourites_delete_select_btn = (Button) findViewById(R.id.video_favourites_delete_select_btn);

		video_favourites_select_all_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button's tag holds the select-all state; an absent tag counts as not
				// selected.
				Boolean isSelectedAll = TypeUtil.getBoolean(video_favourites_select_all_btn.getTag(), false);

				if (!isSelectedAll) {
					isSelectedAll = true;
					video_favourites_select_all_btn.setText(getString(R.string.video_favourites_cancel_select_all_btn_text));
					changeDeleteButtonState(videoFavouritesList.size());
					// Setting the count to the full size lets later single-row clicks count down
					// from there.
					video_favourite_list_xlv.setTag(videoFavouritesList.size());
				} else {
					isSelectedAll = false;
					video_favourites_select_all_btn.setText(getString(R.string.video_favourites_select_all_btn_text));
					changeDeleteButtonState(0);
					video_favourite_list_xlv.setTag(0);
				}

				if (videoFavouritesList != null && videoFavouritesAdapter != null) {
					for (Map map : videoFavouritesList) {
						map.put("user_favourite_selected_delete", isSelectedAll);
					}
					videoFavouritesAdapter.notifyDataSetChanged();
				}

				// The tag is stored last so the next click sees the new state.
				video_favourites_select_all_btn.setTag(isSelectedAll);
			}

		});

		video_favourites_delete_select_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This call also rebuilds selectedPositionList, which the remove response depends
				// on.
				List<String> idList = getSelectedVideoFavouritesIdList(videoFavouritesList);

				if (idList != null && idList.size() > 0) {
					clearFavouritesRecord(idList);
				} else if (idList.size() == 0) {
					showToast(getString(R.string.video_favourites_no_selected_delete_text));
				}
			}

		});
	}

	/**
	 * Returns the favourite record ids (the row's own "id", not the video id) of flagged rows that
	 * pass Validator. In the same pass it records each such row's index in selectedPositionList.
	 * For example, with rows 0–3 and rows 1 and 3 flagged, it returns their two ids and records
	 * positions 1 and 3. Flagged rows with an invalid id are neither sent nor recorded.
	 */
	private List<String> getSelectedVideoFavouritesIdList(List<Map<String, Object>> videoFavouritesList) {
		List<String> idList = new ArrayList<String>();
		selectedPositionList = new ArrayList<Map<String, Object>>();

		if (videoFavouritesList != null) {
			for (int i = 0; i < videoFavouritesList.size(); i++) {
				Map<String, Object> itemMap = TypeUtil.getMap(videoFavouritesList.get(i));

				if (itemMap != null) {
					boolean isSelectedItem = TypeUtil.getBoolean(itemMap.get("user_favourite_selected_delete"), false);

					if (isSelectedItem) {
						Object favouriteId = itemMap.get("id");
						if (Validator.isIdValid(favouriteId)) {
							idList.add(favouriteId.toString());

							Map<String, Object> value = new HashMap<String, Object>();
							value.put(SELECTED_POSITION, i);

							Map<String, Object> videoMap = TypeUtil.getMap(itemMap.get("video"));
							if (videoMap != null) {
								Object videoId = videoMap.get("id");

								if (Validator.isIdValid(videoId)) {
									// The video id and duration are stored only when the video id
									// is valid; the remove response checks the id before clearing
									// the favoured flag.
									int videoDuration = TypeUtil.getInteger(videoMap.get("duration"), 0);

									value.put(SELECTED_VIDEO_ID, videoId.toString());
									value.put(SELECTED_VIDEO_DURATION, videoDuration);
								}
							}

							selectedPositionList.add(value);
						}
					}
				}
			}
		}

		return idList;
	}

	@Override
	public void onStart() {
		// Analytics page timing starts here and ends in onPause.
		super.onStart();
		MobclickAgent.onPageStart("我的收藏");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("我的收藏");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is kept so changeOptionMenu can rebuild it. Inflation follows the current
		// isDeleteMode, so a recreated menu keeps the mode.
		myMenu = menu;
		changeOptionMenu(isDeleteMode);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case android.R.id.home:
			finish();
			break;

		case R.id.menu_item_delete_history:
			// Delete mode can only be entered once an adapter exists, that is after a non-empty
			// list has been shown, and not while a refresh is about to replace it.
			if (videoFavouritesAdapter != null && !isRefreshing) {
				isDeleteMode = true;
				changeOptionMenu(isDeleteMode);
			}
			break;

		case R.id.menu_item_exit_delete_mode:
			if (videoFavouritesAdapter != null) {
				isDeleteMode = false;
				changeOptionMenu(isDeleteMode);
			}
			break;

		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Clears and re-inflates one of two menu resources. When an adapter exists, it also switches
	 * the adapter's row mode, shows or hides the bottom delete bar, and toggles pull refresh.
	 * Leaving delete mode drops the selection count to 0 and clears every row's flag.
	 */
	private void changeOptionMenu(boolean isDeleteMode) {
		MenuInflater menuInflater = getMenuInflater();
		myMenu.clear();

		if (!isDeleteMode) {
			menuInflater.inflate(R.menu.menu_video_favourites, myMenu);
			menu_item_delete_history = myMenu.findItem(R.id.menu_item_delete_history);

			hiddenEditMenu();
		} else {
			menuInflater.inflate(R.menu.menu_video_favourites_exit_delete_mode, myMenu);
		}

		if (videoFavouritesAdapter != null && video_favourite_list_xlv != null) {
			videoFavouritesAdapter.setDeleteMode(isDeleteMode);
			videoFavouritesAdapter.notifyDataSetChanged();

			LinearLayout video_favourites_delete_btn_ll = (LinearLayout) findViewById(R.id.video_favourites_delete_btn_ll);

			if (isDeleteMode) {
				video_favourites_delete_btn_ll.setVisibility(View.VISIBLE);
			} else {
				video_favourites_delete_btn_ll.setVisibility(View.GONE);

				// resetDeleteModeState subtracts the current count from itself, so the tag becomes
				// 0 and the delete button returns to its plain label.
				resetDeleteModeState();

				if (videoFavouritesList != null) {
					for (Map<String, Object> itemMap : videoFavouritesList) {
						itemMap.put("user_favourite_selected_delete", false);
					}
				}
			}

			video_favourite_list_xlv.setPullRefreshEnable(isDeleteMode ? false : true);
		}
	}

	private void fetchMyFavouritesVideoList(int offset) {
		// When the marker says favourites changed, the fetch must go online; otherwise
		// isOnlineAvailable is false.
		if (MyApplication.getInstance(this).isHasNewVideoFavourite()) {
			fetchMyFavouritesVideoList(offset, 10, true);
		} else {
			fetchMyFavouritesVideoList(offset, 10, false);
		}
	}

	/**
	 * Sends nothing unless the user is logged in and has a valid id. Each request asks for
	 * available videos only, newest first by created_at, and carries isOnlineAvailable as an
	 * additional argument.
	 */
	private void fetchMyFavouritesVideoList(int offset, int page_size, boolean isOnlineAvailable) {
		if (isLogon) {
			Map<String, Object> logonUserMap = MyApplication.getInstance(this).getLogonUser();
			Object userId = null;
			if (logonUserMap != null) {
				userId = logonUserMap.get("id");
			}

			if (Validator.isIdValid(userId)) {
				CommonRequest fetchFavouritesRequest = new CommonRequest();
				fetchFavouritesRequest.setRequestApiName("/video_favourite/fetch");
				fetchFavouritesRequest.setRequestID("REQUEST_ID_VIDEO_FAVOURITE_FETCH");
				fetchFavouritesRequest.addRequestParam("user_id", userId.toString());
				fetchFavouritesRequest.addRequestParam("offset", offset);
				fetchFavouritesRequest.addRequestParam("page_size", page_size);
				fetchFavouritesRequest.addRequestParam("video_status", APIKey.VIDEO_AVAILABLE);
				fetchFavouritesRequest.addRequestParam("sort_types", "desc");
				fetchFavouritesRequest.addRequestParam("sort_fields", "created_at");

				fetchFavouritesRequest.addAdditionalArg("REQUEST_IS_ONLINE_AVAILABLE", isOnlineAvailable);

				addRequestAsyncTask(fetchFavouritesRequest, false);
			}
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onResponseAsyncTaskRender(Map<String, Object> result, String requestID) {
		// Responses are told apart by the request ID set when the request was built.
		if ("REQUEST_ID_VIDEO_FAVOURITE_FETCH".equals(requestID)) {
			boolean isPullLoadMore = false;

			// A null result the first time sets the new-favourite marker and retries online.
			// Because the marker is then true, a second null result falls through to showing the
			// current list with load-more off.
			if (result == null) {
				if (!MyApplication.getInstance(this).isHasNewVideoFavourite()) {
					MyApplication.getInstance(this).setHasNewVideoFavourite(true);
					fetchMyFavouritesVideoList(0, 10, true);
				} else {
					video_favourite_list_xlv.setPullLoadEnable(isPullLoadMore);
					showVideoFavouritesList();
				}
			} else if (result != null) {
				int status = TypeUtil.getInteger(result.get("status"), -1);

				// Status 0 means success. Clearing the marker makes later one-argument fetches
				// pass false.
				if (status == 0) {
					if (MyApplication.getInstance(this).isHasNewVideoFavourite()) {
						MyApplication.getInstance(this).setHasNewVideoFavourite(false);
					}

					Map<String, Object> resultMap = TypeUtil.getMap(result.get("result"));

					if (resultMap != null) {
						int to_be_continued = TypeUtil.getInteger(resultMap.get("to_be_continued"), 0);
						// Load-more is enabled only when the server reports to_be_continued as 1.
						isPullLoadMore = (1 == to_be_continued) ? true : false;

						List<Map<String, Object>> tmpList = TypeUtil.getList(resultMap.get("video_favourites"));
						Log.i("cth", "tmpList size = " + (tmpList != null ? tmpList.size() : 0));

						if (tmpList != null) {
							// A null list or a running refresh means a new list; the adapter is
							// dropped too because showVideoFavouritesList creates one only when
							// it is null, bound to the current list.
							if (videoFavouritesList == null || isRefreshing) {
								videoFavouritesAdapter = null;
								videoFavouritesList = new ArrayList<Map<String, Object>>();
							}

							// Filtering runs before the empty-video check below and works against
							// the rows already loaded, so it must happen before addAll.
							Map<String, Object> invalidMap = filterFavouriteList(tmpList);

							int invalidCount = TypeUtil.getInteger(invalidMap.get("invalidCount"), 0);
							int invalidDuration = TypeUtil.getInteger(invalidMap.get("invalidDuration"), 0);

							if (tmpList.size() > 0) {
								Iterator<Map<String, Object>> itr = tmpList.iterator();

								// drop favourites whose video data is missing
								while (itr.hasNext()) {
									Map<String, Object> tempMap = itr.next();
									Map<String, Object> videoMap = TypeUtil.getMap(tempMap.get("video"));

									if (videoMap == null || videoMap.size() == 0) {
										itr.remove();
									}
								}

								// After a refresh the list was just replaced above, so this page
								// becomes the whole list.
								videoFavouritesList.addAll(tmpList);

								// New rows arrive unselected, so select-all is reset to its
								// unselected label.
								if (isDeleteMode) {
									Button video_favourites_select_all_btn = (Button) findViewById(R.id.video_favourites_select_all_btn);
									video_favourites_select_all_btn.setTag(false);
									video_favourites_select_all_btn.setText(getString(R.string.video_favourites_select_all_btn_text));
								}
							}

							video_favourite_list_xlv.setRefreshTime(refreshTimeFormat.format(new Date()));
						}

						Log.i("cth", "videoFavouritesList size = " + (videoFavouritesList != null ? videoFavouritesList.size() : 0));

						// The delete menu item is visible only while rows exist.
						if (videoFavouritesList != null && videoFavouritesList.size() > 0) {
							showEditMenu();
						} else {
							hiddenEditMenu();
						}
					}
				}

				// Runs for every non-null fetch result, including a non-zero status, which leaves
				// load-more disabled.
				video_favourite_list_xlv.setPullLoadEnable(isPullLoadMore);
				showVideoFavouritesList();
			}
		} else if ("REQUEST_ID_VIDEO_FAVOURITE_REMOVE".equals(requestID)) {
			if (result != null) {
				int status = TypeUtil.getInteger(result.get("status"), -1);

				String message = TypeUtil.getString(result.get("message"), "");
				Map<String, Object> resultMap = TypeUtil.getMap(result.get("result"));

				if (status == 0 && resultMap != null) {
					// Marks favourites as changed, so the next one-argument fetch goes online.
					if (!MyApplication.getInstance(this).isHasNewVideoFavourite()) {
						MyApplication.getInstance(this).setHasNewVideoFavourite(true);
					}

					int affected_rows_count = TypeUtil.getInteger(resultMap.get("affected_rows_count"), 0);

					// When the affected row count equals the loaded row count, everything loaded
					// is treated as removed. For example, with 10 rows loaded and 10 affected, the
					// list is cleared, delete mode exits, and page 0 is fetched again.
					if (affected_rows_count == videoFavouritesList.size()) {
						videoFavouritesList.clear();

						isDeleteMode = false;
						changeOptionMenu(isDeleteMode);
						showVideoFavouritesList();

						// Later pages may hold more favourites: only the removed ones lose their flag.
						for (Map<String, Object> selectedItem : selectedPositionList) {
							MyApplication.getInstance(this).setVideoHasFavoured(TypeUtil.getString(selectedItem.get(SELECTED_VIDEO_ID), ""), false);
						}

						LinearLayout video_favourites_delete_btn_ll = (LinearLayout) findViewById(R.id.video_favourites_delete_btn_ll);
						video_favourites_delete_btn_ll.setVisibility(View.GONE);

						resetDeleteModeState();
						// Shows what later pages still hold.
						fetchMyFavouritesVideoList(0);
					} else if (affected_rows_count < videoFavouritesList.size()) {
						// Fewer affected rows: the snapshot positions pick the removed rows. They
						// are collected first and removed afterwards, so the indexes stay valid
						// while reading; for example, positions 1 and 3 of 5 rows leave 3 rows.
						List<Map<String, Object>> buf = new ArrayList<Map<String, Object>>();

						for (Map<String, Object> selectedItem : selectedPositionList) {
							int selectedPosition = TypeUtil.getInteger(selectedItem.get(SELECTED_POSITION), -1);
							String selectedVideoId = TypeUtil.getString(selectedItem.get(SELECTED_VIDEO_ID), "");

							if (selectedPosition >= 0 && selectedPosition < videoFavouritesList.size()) {
								buf.add(videoFavouritesList.get(selectedPosition));

								if (Validator.isIdValid(selectedVideoId)) {
									MyApplication.getInstance(this).setVideoHasFavoured(selectedVideoId + "", false);
								}
							}
						}

						// Lowers the shared selection count by the number of rows removed.
						updateDeleteModeState(buf.size());

						videoFavouritesList.removeAll(buf);

						showVideoFavouritesList();
					}
				}

				// The dialog is dismissed and the server message is toasted for every non-null
				// remove result, whatever its status.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				showToast(message);
			}
		}
	}

	/**
	 * Does nothing when logged out. The adapter is created once, bound to the current list object,
	 * and later only notified; the fetch response nulls it whenever it replaces the list.
	 */
	private void showVideoFavouritesList() {
		if (isLogon) {
			if (videoFavouritesList != null && videoFavouritesList.size() > 0) {

				if (videoFavouritesAdapter == null) {
					videoFavouritesAdapter = new VideoFavouritesAdapter(this, videoFavouritesList);
					video_favourite_list_xlv.setAdapter(videoFavouritesAdapter);
				} else {
					videoFavouritesAdapter.notifyDataSetChanged();
				}

				video_favourite_list_xlv.stopLoadMore();
				video_favourite_list_xlv.stopRefresh();

				// Only the non-empty branch clears the loading flags and stops the indicators.
				isRefreshing = false;
				isLoadingMore = false;

				if (!isDeleteMode) {
					video_favourite_list_xlv.setPullRefreshEnable(true);
				}

				video_favourite_list_xlv.setVisibility(View.VISIBLE);
				video_favourite_no_record_tv.setVisibility(View.GONE);
				video_favourite_no_record_pic_tv.setVisibility(View.GONE);
				video_favourite_loading_container_rl.setVisibility(View.GONE);
			} else {
				video_favourite_list_xlv.setVisibility(View.GONE);
				video_favourite_no_record_tv.setVisibility(View.VISIBLE);
				video_favourite_no_record_pic_tv.setVisibility(View.VISIBLE);
				video_favourite_loading_container_rl.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sends a remove request with no "id" parameter.
	 */
	private void clearFavouritesRecord() {
		clearFavouritesRecord(null);
	}

	/**
	 * The ids go into a single "id" parameter as a list. The progress dialog is shown before
	 * sending and dismissed by the remove response.
	 */
	private void clearFavouritesRecord(List<String> idList) {
		if (isLogon) {
			MyApplication.getInstance(VideoFavouritesActivity.this).getLogonUser();

			progressDialog.show();

			CommonRequest clearFavouritesRequest = new CommonRequest();
			clearFavouritesRequest.setRequestApiName("/video_favourite/remove");
			clearFavouritesRequest.setRequestID("REQUEST_ID_VIDEO_FAVOURITE_REMOVE");

			if (idList != null) {
				clearFavouritesRequest.addRequestParam("id", idList);
			}

			addRequestAsyncTask(clearFavouritesRequest, false);
		}
	}

	// Removes offline videos and duplicates (within the page and against the loaded list) from tmpList
	private Map<String, Object> filterFavouriteList(List<Map<String, Object>> tmpList) {
		// The first pass drops entries whose video status is not VIDEO_AVAILABLE; entries without
		// a video map survive it. The second pass marks an entry if its video id matches any
		// loaded row, and otherwise marks later entries in the page that repeat its id. Returns
		// the count and the summed duration of the marked entries.
		int invalidCount = 0;
		int invalidDuration = 0;

		List<Map<String, Object>> invalidFavouriteList = new ArrayList<Map<String, Object>>();

		if (tmpList != null) {
			for (int i = 0; i < tmpList.size(); i++) {
				Map<String, Object> tmpFavouriteMap = tmpList.get(i);

				if (tmpFavouriteMap != null) {
					Map<String, Object> tmpVideoMap = TypeUtil.getMap(tmpFavouriteMap.get("video"));
					if (tmpVideoMap != null) {
						int status = TypeUtil.getInteger(tmpVideoMap.get("status"), -1);
						if (APIKey.VIDEO_AVAILABLE != status) {
							invalidFavouriteList.add(tmpFavouriteMap);

							invalidCount++;
							int duration = TypeUtil.getInteger(tmpVideoMap.get("duration"), 0);
							invalidDuration += duration;
						}
					}
				}
			}

			if (invalidFavouriteList != null && invalidFavouriteList.size() > 0) {
				tmpList.removeAll(invalidFavouriteList);
				// The list is cleared so the second pass can reuse it to collect duplicates.
				invalidFavouriteList.clear();
			}

			for (int i = 0; i < tmpList.size(); i++) {
				Map<String, Object> pivotMap = tmpList.get(i);

				String pivotVideoId = null;
				// Starting as true means entries with no valid video id skip the in-page duplicate
				// scan.
				boolean isInvalidVideo = true;

				if (pivotMap != null) {
					Map<String, Object> pivotVideoMap = TypeUtil.getMap(pivotMap.get("video"));

					if (pivotVideoMap != null) {
						pivotVideoId = TypeUtil.getString(pivotVideoMap.get("id"));

						if (Validator.isIdValid(pivotVideoId)) {
							isInvalidVideo = false;

							if (videoFavouritesList != null && videoFavouritesList.size() > 0) {
								for (int m = 0; m < videoFavouritesList.size(); m++) {
									Map<String, Object> favouriteMap = videoFavouritesList.get(m);

									String tmpVideoId = null;
									int tmpVideoDuration = 0;

									if (favouriteMap != null) {
										Map<String, Object> videoMap = TypeUtil.getMap(favouriteMap.get("video"));

										if (videoMap != null) {
											tmpVideoId = TypeUtil.getString(videoMap.get("id"));
											tmpVideoDuration = TypeUtil.getInteger(videoMap.get("duration"), 0);
										}
									}

									if (Validator.isIdValid(tmpVideoId) && pivotVideoId.equals(tmpVideoId)) {
										invalidFavouriteList.add(pivotMap);

										isInvalidVideo = true;

										invalidCount++;
										// For a duplicate of a loaded row, the duration is taken
										// from the loaded row.
										invalidDuration += tmpVideoDuration;

										break;
									}
								}
							}
						}
					}
				}

				if (!isInvalidVideo) {
					for (int j = i + 1; j < tmpList.size(); j++) {
						Map<String, Object> favouriteMap = tmpList.get(j);

						String videoId = null;
						int videoDuration = 0;

						if (favouriteMap != null) {
							Map<String, Object> videoMap = TypeUtil.getMap(favouriteMap.get("video"));

							if (videoMap != null) {
								videoId = TypeUtil.getString(videoMap.get("id"));
								videoDuration = TypeUtil.getInteger(videoMap.get("duration"), 0);
							}
						}

						if (Validator.isIdValid(pivotVideoId) && Validator.isIdValid(videoId)) {
							if (pivotVideoId.equals(videoId)) {
								invalidFavouriteList.add(favouriteMap);

								invalidCount++;
								invalidDuration += videoDuration;
							}
						}
					}
				}
			}

			tmpList.removeAll(invalidFavouriteList);
		}

		Map<String, Object> invalidAttrsMap = new HashMap<String, Object>();
		invalidAttrsMap.put("invalidCount", invalidCount);
		invalidAttrsMap.put("invalidDuration", invalidDuration);

		return invalidAttrsMap;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		// Back in delete mode only leaves delete mode, and the event is consumed so the screen
		// stays open.
		if (keyCode == KeyEvent.KEYCODE_BACK && isDeleteMode) {
			isDeleteMode = false;
			changeOptionMenu(isDeleteMode);
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	/**
	 * Subtracts the current count from itself, bringing the count to 0.
	 */
	private void resetDeleteModeState() {
		if (video_favourite_list_xlv != null) {
			int deleteCount = TypeUtil.getInteger(video_favourite_list_xlv.getTag(), 0);
			updateDeleteModeState(deleteCount);
		}
	}

	/**
	 * Lowers the tag count by deleteCount, with 0 as the floor; tag 5 with 2 deleted gives 3, and
	 * tag 1 with 3 deleted gives 0. The delete button label is then refreshed.
	 */
	private void updateDeleteModeState(int deleteCount) {
		int isSelectedDeleteCount = 0;

		if (video_favourite_list_xlv != null) {
			isSelectedDeleteCount = TypeUtil.getInteger(video_favourite_list_xlv.getTag(), 0);

			if (isSelectedDeleteCount >= deleteCount) {
				isSelectedDeleteCount -= deleteCount;
			} else {
				isSelectedDeleteCount = 0;
			}

			video_favourite_list_xlv.setTag(isSelectedDeleteCount);
		}

		changeDeleteButtonState(isSelectedDeleteCount);
	}

	/**
	 * A positive count shows "( n )" after the label in the main colour, and 0 shows the plain
	 * label in gray. Negative counts leave the button unchanged.
	 */
	private void changeDeleteButtonState(int isSelectedDeleteCount) {
		Button video_favourites_delete_select_btn = (Button) findViewById(R.id.video_favourites_delete_select_btn);
		if (isSelectedDeleteCount > 0) {
			video_favourites_delete_select_btn.setText(getString(R.string.video_favourites_delete_select_btn_text) + " ( " + isSelectedDeleteCount + " ) ");
			video_favourites_delete_select_btn.setTextColor(getResources().getColor(R.color.main_color));
		} else if (isSelectedDeleteCount == 0) {
			video_favourites_delete_select_btn.setText(getString(R.string.video_favourites_delete_select_btn_text));
			video_favourites_delete_select_btn.setTextColor(getResources().getColor(R.color.light_gray));
		}
	}

	/**
	 * Relies on menu_item_delete_history from the last non-delete inflate, and hides it only when
	 * no rows are loaded.
	 */
	private void hiddenEditMenu() {
		if (myMenu != null) {
			if (videoFavouritesList == null || videoFavouritesList.size() == 0) {
				menu_item_delete_history.setVisible(false);
			}
		}
	}

	/**
	 * Called after a fetch leaves rows loaded, to make the delete item visible again.
	 */
	private void showEditMenu() {
		if (myMenu != null) {
			if (videoFavouritesList != null || videoFavouritesList.size() > 0) {
				menu_item_delete_history.setVisible(true);
			}
		}
	}

}
