/*
 * Shows the user's locally stored video viewing history in a list, lets them play an entry, and
 * lets them clear the whole history. Rows are read through a content provider into maps of column
 * name to value and kept in allViewHistoryList. showingViewHistoryList holds the part bound to the
 * adapter: the first 20 rows at first, then the rest when the list asks to load more.
 * Pull-to-refresh re-queries and binds a new adapter, and the refresh and load-more flags keep the
 * two from running together. historyListCount, set on each load, decides whether the clear-history
 * menu item shows and whether clearing runs.
 */
package cn.bratatro.drabevia.activity;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bratatro.common.activity.BaseActivity;
import cn.bratatro.common.component.AutoLoadMoreListView;
import cn.bratatro.common.component.BasicDialog;
import cn.bratatro.common.util.NetworkUtil;
import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.common.util.Validator;
import cn.bratatro.drabevia.MyApplication;
import cn.bratatro.drabevia.adapter.VideoViewHistoryListAdapter;

import com.drabevia.android.app.R;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoViewHistoryActivity extends BaseActivity {

	private TextView video_view_no_record_tv;
	private ImageView video_view_no_record_pic_iv;

	private RelativeLayout video_view_loading_progress_rl;
	private AutoLoadMoreListView video_view_history_xlv;

	private VideoViewHistoryListAdapter videoViewHistoryListAdapter;

	private Menu myMenu;
	private MenuItem menu_item_clear_history;

	/**
	 * Every row from the last query, in provider order.
	 */
	private List<Map<String, Object>> allViewHistoryList;
	/**
	 * Rows handed to the adapter; always its own list, never a view of allViewHistoryList.
	 */
	private List<Map<String, Object>> showingViewHistoryList;

	private ActionBar actionBar;
	/**
	 * Row count from the last load, zero before any load; gates clearing and the visibility of the
	 * clear-history menu item.
	 */
	private int historyListCount = 0;
	private boolean isRefreshing = false;
	private boolean isLoadingMore = false;

	private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
			"yyyyMMddHHmmss");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_video_view_history);
		init();
	}

	private void init() {
		initActionBar();
		initUI();
	}

	private void initActionBar() {
		actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Finds the views of the shared list layout, loads the history on the UI thread, then shows
	 * either the empty-state picture and text or the list. The click and pull listeners are
	 * attached only when rows existed at startup.
	 */
	private void initUI() {
		View contentView = findViewById(R.id.video_view_main);
		video_view_history_xlv = (AutoLoadMoreListView) contentView
				.findViewById(R.id.xlistview_main_list_xlv);
		video_view_loading_progress_rl = (RelativeLayout) contentView
				.findViewById(R.id.xlistview_main_loading_container_rl);
		video_view_no_record_tv = (TextView) contentView
				.findViewById(R.id.xlistview_main_no_record_tv);
		video_view_no_record_pic_iv = (ImageView) contentView
				.findViewById(R.id.xlistview_main_no_record_pic_iv);

		video_view_no_record_pic_iv
				.setImageResource(R.drawable.ic_no_record_view_history);

		// Must run after the list view is found, because loading toggles pull-to-load on it.
		loadHistoryData();

		if (showingViewHistoryList == null
				|| showingViewHistoryList.size() == 0) {
			video_view_history_xlv.setVisibility(View.GONE);
			video_view_loading_progress_rl.setVisibility(View.GONE);
			video_view_no_record_pic_iv.setVisibility(View.VISIBLE);
			video_view_no_record_tv.setVisibility(View.VISIBLE);
			video_view_no_record_tv.setText("你尚未观看视频");
		} else {
			video_view_history_xlv.setDividerHeight(0);
			video_view_history_xlv.setVisibility(View.VISIBLE);
			video_view_loading_progress_rl.setVisibility(View.GONE);
			video_view_no_record_pic_iv.setVisibility(View.GONE);
			video_view_no_record_tv.setVisibility(View.GONE);

			if (showingViewHistoryList == null) {
				showingViewHistoryList = new ArrayList<Map<String, Object>>();
			}

			videoViewHistoryListAdapter = new VideoViewHistoryListAdapter(
					VideoViewHistoryActivity.this, showingViewHistoryList);
			video_view_history_xlv.setAdapter(videoViewHistoryListAdapter);

			video_view_history_xlv
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// Header rows shift list positions, so their count is subtracted to
							// get an adapter index; with one header, position 3 becomes index 2.
							int itemPosition = position
									- ((ListView) parent).getHeaderViewsCount();
							if (videoViewHistoryListAdapter != null
									&& itemPosition > 0) {

								boolean isNetworkAvailable = NetworkUtil
										.isNetworkAvaliable(VideoViewHistoryActivity.this);
								if (isNetworkAvailable) {

									boolean isOnlyOpenWiFi = MyApplication
											.getInstance(
													VideoViewHistoryActivity.this)
											.isOnlyOpenWiFi();
									boolean isHasNotifyUsingNetwork = MyApplication
											.getInstance(
													VideoViewHistoryActivity.this)
											.isHasNotifyUsingNetwork();
									boolean isMobileType = false;
									// A network state of 1 is what sets isMobileType.
									if (NetworkUtil
											.getNetworkState(VideoViewHistoryActivity.this) == 1) {
										isMobileType = true;
									}

									// The dialog appears only when all three hold: not yet
									// notified, Wi-Fi-only is on, and isMobileType is set.
									// Confirming stores the notified flag so later taps play at
									// once; cancelling leaves it unset, so the next tap asks
									// again.
									if (!isHasNotifyUsingNetwork
											&& isOnlyOpenWiFi && isMobileType) {
										BasicDialog.Builder mBuilder = new BasicDialog.Builder(
												VideoViewHistoryActivity.this);
										mBuilder.setTitle(getString(R.string.video_detail_dialog_title_use_mobile_traffic));
										mBuilder.setMessage(getString(R.string.video_detail_dialog_message_user_mobile_traffic));
										mBuilder.setPositiveButton(
												getString(R.string.video_detail_dialog_confrim),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														MyApplication
																.getInstance(
																		VideoViewHistoryActivity.this)
																.setHasNotifyUsingNetwork(
																		true);
														startVideoPlayer(itemPosition);
														dialog.dismiss();
													}
												});
										mBuilder.setNegativeButton(
												getString(R.string.video_detail_dialog_cancel),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														dialog.dismiss();
													}
												});
										mBuilder.create().show();
									} else {
										startVideoPlayer(itemPosition);
									}
								} else {
									// Without a network the player is not opened and only a toast
									// appears.
									showToast(getString(R.string.video_detail_video_id_error));
								}
							}
						}
					});

			video_view_history_xlv
					.setXListViewListener(new AutoLoadMoreListView.IAutoLoadMoreListViewListener() {
						@Override
						public void onRefresh() {
							// Drops both lists and the adapter, queries again, and binds a fresh
							// adapter; loadHistoryData re-enables pull-to-load if more than 20
							// rows come back.
							if (!isRefreshing && !isLoadingMore) {
								isRefreshing = true;

								video_view_history_xlv.setPullLoadEnable(false);
								video_view_history_xlv
										.setPullRefreshEnable(false);

								allViewHistoryList = null;
								showingViewHistoryList = null;
								videoViewHistoryListAdapter = null;

								loadHistoryData();

								videoViewHistoryListAdapter = new VideoViewHistoryListAdapter(
										VideoViewHistoryActivity.this,
										showingViewHistoryList);
								video_view_history_xlv
										.setAdapter(videoViewHistoryListAdapter);
							}

							// These run whether or not the reload happened, so the refresh header
							// is always stopped and pulling to refresh is enabled again.
							isRefreshing = false;
							video_view_history_xlv.setPullRefreshEnable(true);
							video_view_history_xlv.stopRefresh();
						}

						@Override
						public void onLoadMore() {
							if (!isRefreshing && !isLoadingMore) {
								isLoadingMore = true;

								video_view_history_xlv.setPullLoadEnable(false);
								video_view_history_xlv
										.setPullRefreshEnable(false);

								if (showingViewHistoryList != null
										&& allViewHistoryList != null
										&& videoViewHistoryListAdapter != null) {
									// Appends every row from the current shown size to the end in
									// one step, so one load-more shows the whole remainder; with
									// 35 rows and 20 shown, rows 20 to 34 are added. Pull-to-load
									// is then turned off since nothing is left.
									showingViewHistoryList
											.addAll(allViewHistoryList
													.subList(
															showingViewHistoryList
																	.size(),
															allViewHistoryList
																	.size()));
									videoViewHistoryListAdapter
											.update(showingViewHistoryList);
								}

								isLoadingMore = false;
								video_view_history_xlv.setPullLoadEnable(false);
								video_view_history_xlv.setPullRefreshEnable(true);
								video_view_history_xlv.stopLoadMore();
							}
						}
					});
		}
	}

	private void loadHistoryData() {
		allViewHistoryList = fetchVideoViewHistoryList();
		if (allViewHistoryList != null) {
			historyListCount = allViewHistoryList.size();

			// show the first 20 records, the rest is loaded on demand
			if (20 < allViewHistoryList.size()) {
				// The sublist is copied because subList returns a view, and a later addAll on a
				// view would write into allViewHistoryList. With 35 rows, 20 are shown and
				// pull-to-load is on; with 12 rows, all 12 are shown and it is off.
				showingViewHistoryList = new ArrayList<Map<String, Object>>(
						allViewHistoryList.subList(0, 20));
				video_view_history_xlv.setPullLoadEnable(true);
			} else {
				showingViewHistoryList = new ArrayList<Map<String, Object>>(
						allViewHistoryList);
				video_view_history_xlv.setPullLoadEnable(false);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Page tracking starts here and ends in onPause under the same label, so the two calls
		// pair up.
		MobclickAgent.onPageStart("观看记录");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("观看记录");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Kept so hiddenEditMenu and showEditMenu can tell whether the menu exists yet.
		myMenu = menu;
		getMenuInflater().inflate(R.menu.menu_video_view_history, menu);
		menu_item_clear_history = menu.findItem(R.id.menu_item_clear_history);
		// Hides the clear item when the last load found no rows.
		hiddenEditMenu();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.menu_item_clear_history:
			BasicDialog.Builder bBuilder = new BasicDialog.Builder(
					VideoViewHistoryActivity.this);
			bBuilder.setTitle("提示");
			bBuilder.setMessage("是否清空观看记录");
			// Only the positive button deletes anything; the negative one just closes the dialog.
			bBuilder.setPositiveButton("是",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							clearLocalViewRecord();
							dialog.dismiss();
						}
					});
			bBuilder.setNegativeButton("否",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			bBuilder.create().show();
			break;
		}
		// Both handled cases still fall through to the superclass result.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Queries every history row with no projection, selection or sort order, and copies each row
	 * into a HashMap keyed by column name. Only integer and string columns are copied; null, float
	 * and blob columns are left out of the map.
	 */
	private List<Map<String, Object>> fetchVideoViewHistoryList() {
		List<Map<String, Object>> allViewHistoryList = new ArrayList<Map<String, Object>>();
		ContentResolver contentResolver = getContentResolver();
		Cursor result = contentResolver
				.query(Uri
						.parse("content://cn.bratatro.drabevia.provider.UserVideoDatabaseProvider/history/"),
						null, null, null, null);
		// The column count is read once, since it is the same for every row.
		int columnCount = result.getColumnCount();
		while (result.moveToNext()) {
			Map<String, Object> listItem = new HashMap<String, Object>();
			for (int i = 0; i < columnCount; i++) {
				switch (result.getType(i)) {
				case Cursor.FIELD_TYPE_INTEGER:
					listItem.put(result.getColumnName(i), result.getInt(i));
					break;
				case Cursor.FIELD_TYPE_STRING:
					listItem.put(result.getColumnName(i), result.getString(i));
					break;
				}
			}
			allViewHistoryList.add(listItem);
		}
		result.close();

		return allViewHistoryList;
	}

	/**
	 * Deletes all history rows through the provider, but only when the last load found some, and
	 * clears the application's record list too. When nothing was loaded it just shows a toast.
	 */
	private void clearLocalViewRecord() {
		if (historyListCount > 0) {
			ContentResolver contentResolver = getContentResolver();
			int deleteCount = contentResolver
					.delete(Uri
							.parse("content://cn.bratatro.drabevia.provider.UserVideoDatabaseProvider/history/"),
							null, null);

			showToast("成功清除了" + deleteCount + "条观看记录");
			MyApplication.getInstance(VideoViewHistoryActivity.this)
					.setVideoViewRecordList(null);

			showingViewHistoryList.clear();
			allViewHistoryList.clear();
			videoViewHistoryListAdapter = null;
			// When every loaded row was deleted, the menu is rebuilt and the count reset to zero
			// so hiddenEditMenu sees an empty history. When fewer were deleted, the remaining rows
			// are loaded again and the clear item stays visible; with 30 loaded and 25 deleted,
			// the reload finds the other 5.
			if (deleteCount == historyListCount) {
				invalidateOptionsMenu();
				historyListCount = 0;
			} else if (deleteCount < historyListCount) {
				loadHistoryData();
				showEditMenu();
			}

			// A new adapter is bound over whatever showingViewHistoryList now holds.
			videoViewHistoryListAdapter = new VideoViewHistoryListAdapter(
					VideoViewHistoryActivity.this, showingViewHistoryList);
			video_view_history_xlv.setAdapter(videoViewHistoryListAdapter);

			video_view_history_xlv.setVisibility(View.GONE);
			video_view_loading_progress_rl.setVisibility(View.GONE);
			video_view_no_record_pic_iv.setVisibility(View.VISIBLE);
			video_view_no_record_tv.setVisibility(View.VISIBLE);
			video_view_no_record_tv.setText("你尚未观看视频");
		} else if (historyListCount == 0) {
			showToast("您并未观看任何视频");
		}
	}

	/**
	 * Takes an adapter index, reads the item's id and title, with the title defaulting to an empty
	 * string, and opens the player with both as extras. The cached video detail map is cleared
	 * first. If the id fails Validator.isIdValid, no activity starts.
	 */
	private void startVideoPlayer(int position) {
		if (videoViewHistoryListAdapter != null) {
			Object item = videoViewHistoryListAdapter.getItem(position);
			if (item != null && item instanceof Map) {
				Map<String, Object> clickItemMap = TypeUtil.getMap(item);
				if (clickItemMap != null) {
					MyApplication.getInstance(VideoViewHistoryActivity.this)
							.setVideoDetailMap(null);

					Object videoId = clickItemMap.get("id");
					String videoTitle = TypeUtil.getString(
							clickItemMap.get("title"), "");

					if (Validator.isIdValid(videoId)) {
						Intent intent = new Intent(
								VideoViewHistoryActivity.this,
								VideoPlayerActivity.class);
						// The id travels as a string whatever type the provider returned.
						intent.putExtra("id", videoId.toString());
						intent.putExtra("title", videoTitle);
						startActivity(intent);
					}
				}
			}
		}
	}

	/**
	 * The myMenu check keeps this from touching the item before the options menu is created; the
	 * item is hidden only when the count is zero.
	 */
	private void hiddenEditMenu() {
		if (historyListCount == 0 && myMenu != null) {
			menu_item_clear_history.setVisible(false);
		}
	}

	/**
	 * The item is shown only when rows remain and the menu already exists.
	 */
	private void showEditMenu() {
		if (historyListCount > 0 && myMenu != null) {
			menu_item_clear_history.setVisible(true);
		}
	}
}
