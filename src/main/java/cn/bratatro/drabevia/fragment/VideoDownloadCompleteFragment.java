/*
 * Lists completed offline video downloads whose files still exist, lets the user play one or flag
 * several for deletion, and shows free space at the download location.
 * fetchVideoBufferCompleteList reads every matching provider row into allBufferVideoList and
 * copies at most the first 20 into bufferVideoList, which the adapter shows. Load-more appends the
 * remaining rows, and pull-to-refresh or update() reload from scratch. Each row is a column-name
 * map that can also hold the ACTION_DETELE_VIDEO selection flag, counted in
 * selectDeletedVideoCounts. isDeleteMode drives the options menu, the bottom delete bar, the
 * adapter's row mode and whether pulling is allowed; showOfflineViewList is the shared end point
 * that redraws and releases the loading flags.
 */
package cn.bratatro.drabevia.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.bratatro.common.component.AutoLoadMoreListView;
import cn.bratatro.common.util.MemorySizeUtil;
import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.common.util.Validator;
import cn.bratatro.drabevia.MyApplication;
import cn.bratatro.drabevia.activity.VideoPlayerActivity;
import cn.bratatro.drabevia.adapter.VideoDownloadCompleteAdapter;
import cn.bratatro.drabevia.video.VideoDownloadCacheDir;

import com.drabevia.android.app.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoDownloadCompleteFragment extends SubBaseFragment {

	/**
	 * Menu states applied by switchOptionMenu: no menu, the menu that enters delete mode, and the
	 * menu that leaves it.
	 */
	private static final int OPTION_MENU_NULL = 0;

	private static final int OPTION_MENU_DELETE = 1;

	private static final int OPTION_MENU_EXIT_DELETE = 2;

	private View fragmentView;

	private Activity attachActivity;

	/**
	 * Number of rows the header reports; set to the full loaded count on fetch and to the shown
	 * count after a delete, and also passed to updateOptionMenuAction to decide whether any menu
	 * appears.
	 */
	private int historyListCount;

	private VideoDownloadCompleteAdapter bufferListAdapter;

	/**
	 * Rows currently shown: a separate ArrayList holding a prefix of allBufferVideoList, so
	 * appending or removing rows here never alters the full list; null before a load and after a
	 * reset.
	 */
	private List<Map<String, Object>> bufferVideoList;

	/**
	 * Every completed row from the provider whose file exists; load-more takes the rows beyond the
	 * shown prefix from here.
	 */
	private List<Map<String, Object>> allBufferVideoList;

	private AutoLoadMoreListView offline_view_video_list_xlv;

	private LinearLayout header_videos_amount_container_ll;

	private TextView offline_view_no_record_tv;

	private RelativeLayout offline_view_loading_progress_rl;

	private ImageView offline_view_no_record_pic_iv;

	private TextView head_videos_count_tv;

	private Menu optionMenu;

	private boolean isDeleteMode;

	private Button video_select_all_btn;

	private Button video_delete_select_all_btn;

	private LinearLayout video_delete_btn_container_ll;

	/**
	 * Map key under which a row stores its Boolean flag for deletion; rows without the key are
	 * skipped when deleting.
	 */
	public static final String ACTION_DETELE_VIDEO = "ACTION_DETELE_VIDEO";

	/**
	 * Number of flagged rows; drives the delete button label and whether the select-all button
	 * reads as cancel.
	 */
	private int selectDeletedVideoCounts = 0;

	/**
	 * Stored so onCreateOptionsMenu can apply it when the menu is created after the state changed.
	 */
	private int optionMenuType;

	/**
	 * Guards that keep a refresh and a load-more from overlapping; both are cleared only at the
	 * end of showOfflineViewList.
	 */
	private boolean isMoreDataLoading = false;

	private boolean isRefreshing = false;

	private TextView head_useful_memory_tv;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachActivity is already set here because onAttach runs before onCreateView, and initUI
		// depends on it.
		fragmentView = inflater.inflate(R.layout.fragment_my_video_download, container, false);
		initUI();
		return fragmentView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		optionMenu = menu;
		// The menu can be created after optionMenuType changed, so the stored state is applied
		// now.
		switchOptionMenu(optionMenuType);
	}

	private void initUI() {

		// The header is inflated without a parent and added to the list later, so item click
		// positions are shifted by the header count.
		View headView = LayoutInflater.from(attachActivity).inflate(R.layout.item_head_offline_view, null);
		head_videos_count_tv = (TextView) headView.findViewById(R.id.item_head_offline_view_videos_count_tv);
		header_videos_amount_container_ll = (LinearLayout) headView.findViewById(R.id.item_head_offline_view_videos_amount_container_ll);
		head_useful_memory_tv = (TextView) headView.findViewById(R.id.item_head_offline_view_useful_memory_tv);

		video_select_all_btn = (Button) fragmentView.findViewById(R.id.offline_view_select_all_btn);
		video_delete_select_all_btn = (Button) fragmentView.findViewById(R.id.offline_view_delete_select_btn);
		video_delete_btn_container_ll = (LinearLayout) fragmentView.findViewById(R.id.offline_view_delete_btn_container_ll);

		// Tag true means the next click flags every shown row; false means it unflags them.
		// setDeleteModeBtn rewrites the tag whenever the count changes.
		video_select_all_btn.setTag(true);
		video_select_all_btn.setText(attachActivity.getString(R.string.offline_view_select_all_btn_text));
		video_select_all_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The tag value read here is what gets written to every row: true flags all, false
				// clears all. With a null list the flagging branch leaves the tag and count
				// untouched.
				boolean isSelectAll = TypeUtil.getBoolean(v.getTag(), false);
				if (isSelectAll) {

					if (bufferVideoList != null) {
						v.setTag(!isSelectAll);
						selectDeletedVideoCounts = bufferVideoList.size();
						setDeleteModeBtn(selectDeletedVideoCounts);
					}
				} else {
					v.setTag(!isSelectAll);
					selectDeletedVideoCounts = 0;
					setDeleteModeBtn(selectDeletedVideoCounts);
				}

				if (bufferVideoList != null) {
					if (bufferListAdapter != null) {

						for (Map<String, Object> bufferVideo : bufferVideoList) {

							bufferVideo.put(ACTION_DETELE_VIDEO, isSelectAll);

						}
						bufferListAdapter.notifyDataSetChanged();
					}

				}
			}

		});

		video_delete_select_all_btn.setText(attachActivity.getString(R.string.offline_view_delete_select_btn_text));
		video_delete_select_all_btn.setTextColor(attachActivity.getResources().getColor(R.color.light_gray));
		video_delete_select_all_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Nothing is flagged, so only a prompt is shown.
				if (selectDeletedVideoCounts <= 0) {
					Toast.makeText(attachActivity, attachActivity.getString(R.string.offline_view_select_delete_videos_toast), Toast.LENGTH_SHORT)
							.show();
				} else {

					if (bufferVideoList != null) {
						if (bufferVideoList.size() >= 0) {
							// Flagged rows are collected first and removed after the loop, because
							// removing while indexing would skip the row after each removal.
							List<Map<String, Object>> bufferVideoListTmp = new ArrayList<Map<String, Object>>();
							for (int i = 0; i < bufferVideoList.size(); i++) {
								Map<String, Object> bufferVideo = bufferVideoList.get(i);
								if (bufferVideo.containsKey(ACTION_DETELE_VIDEO)) {
									boolean isDelete = TypeUtil.getBoolean(bufferVideo.get(ACTION_DETELE_VIDEO), false);
									if (isDelete) {
										// Removes the provider row and the file on disk before the
										// map leaves the lists.
										deleteBufferVideo(bufferVideo);
										bufferVideoListTmp.add(bufferVideo);
									}
								}

							}
							bufferVideoList.removeAll(bufferVideoListTmp);
							// keep the full list in step so that loading more does not bring back deleted or already shown items
							if (allBufferVideoList != null) {
								allBufferVideoList.removeAll(bufferVideoListTmp);
								// when every shown row is gone, show the next rows that remain
								if (bufferVideoList.isEmpty() && !allBufferVideoList.isEmpty()) {
									// Example: 35 loaded and all 20 shown deleted leaves 15, so
									// min(20, 15) copies those 15 rows into the shown list.
									bufferVideoList.addAll(allBufferVideoList.subList(0, Math.min(20, allBufferVideoList.size())));
								}
							}
							bufferListAdapter.notifyDataSetChanged();
							int deletedVideoCounts = bufferVideoListTmp.size();
							// Subtracting the rows really removed brings the count back to zero
							// after a full delete, e.g. 5 flagged and 5 deleted gives 0, which
							// resets the button labels.
							selectDeletedVideoCounts = selectDeletedVideoCounts - deletedVideoCounts;
							setDeleteModeBtn(selectDeletedVideoCounts);
							// After a delete the header count follows the shown rows, not the full
							// list.
							historyListCount = bufferVideoList.size();
							updateHeadView();

							if (deletedVideoCounts > 0) {
								String toastContent = new StringBuilder(attachActivity.getString(R.string.offline_view_delete_select_toast_pre)).append(
										bufferVideoListTmp.size()).append(getString(R.string.offline_view_delete_select_toast_after)).toString();
								Toast.makeText(attachActivity, toastContent, Toast.LENGTH_SHORT).show();
							} else {
								String toastContent = attachActivity.getString(R.string.offline_view_select_delete_videos_toast);
								Toast.makeText(attachActivity, toastContent, Toast.LENGTH_SHORT).show();
							}
							// With no rows left, delete mode ends: the menu is recomputed from the
							// zero count and the empty state appears.
							if (bufferVideoList.size() <= 0) {
								isDeleteMode = false;
								updateOptionMenuAction(historyListCount);
								showOfflineViewList();
							}
						}

					}

				}
			}

		});

		View contentView = fragmentView.findViewById(R.id.offline_view_main);

		offline_view_loading_progress_rl = (RelativeLayout) contentView.findViewById(R.id.xlistview_main_loading_container_rl);
		offline_view_no_record_tv = (TextView) contentView.findViewById(R.id.xlistview_main_no_record_tv);
		offline_view_no_record_tv.setText("你尚未有离线视频");
		offline_view_no_record_pic_iv = (ImageView) contentView.findViewById(R.id.xlistview_main_no_record_pic_iv);
		offline_view_no_record_pic_iv.setImageResource(R.drawable.ic_no_record_download);
		offline_view_video_list_xlv = (AutoLoadMoreListView) contentView.findViewById(R.id.xlistview_main_list_xlv);

		offline_view_video_list_xlv.addHeaderView(headView);
		offline_view_video_list_xlv.setDividerHeight(0);
		offline_view_video_list_xlv.setPullRefreshEnable(true);
		// Load-more starts disabled; setXListViewPullEnable turns it on once rows remain beyond
		// the shown prefix.
		offline_view_video_list_xlv.setPullLoadEnable(false);
		offline_view_video_list_xlv.setXListViewListener(new AutoLoadMoreListView.IAutoLoadMoreListViewListener() {

			@Override
			public void onRefresh() {

				// Ignored while either a refresh or a load-more is running; the flag is released
				// by showOfflineViewList at the end of the fetch.
				if (!isRefreshing) {
					if (!isMoreDataLoading) {
						isRefreshing = true;
						// 下拉刷新

						bufferVideoList = null;
						allBufferVideoList = null;
						// Dropping the adapter makes showOfflineViewList build a new one for the
						// new list object that the fetch creates.
						bufferListAdapter = null;
						updateHeadView();
						fetchVideoBufferCompleteList();

					}

				}

			}

			@Override
			public void onLoadMore() {

				if (!isRefreshing) {
					if (!isMoreDataLoading) {
						isMoreDataLoading = true;
						if (bufferVideoList != null) {

							if (allBufferVideoList != null) {

								// Appends every unshown row at once rather than another page: with
								// 35 loaded and 20 shown this copies indexes 20 to 34. It relies
								// on the shown list being a prefix of the full list, which
								// deletion keeps by removing from both.
								bufferVideoList.addAll(allBufferVideoList.subList(bufferVideoList.size(), allBufferVideoList.size()));

							}

						}
						// Redraws and runs setXListViewPullEnable, which then turns load-more off
						// because no rows remain, and clears isMoreDataLoading.
						showOfflineViewList();
						updateHeadView();
					}

				}

			}

		});

		// Only the loading indicator is visible until the fetch below reaches showOfflineViewList.
		offline_view_video_list_xlv.setVisibility(View.GONE);
		offline_view_no_record_pic_iv.setVisibility(View.GONE);
		offline_view_no_record_tv.setVisibility(View.GONE);
		offline_view_loading_progress_rl.setVisibility(View.VISIBLE);

		fetchVideoBufferCompleteList();
	}

	@SuppressWarnings("deprecation")
	private void updateHeadView() {

		// An automatic setting is resolved to a concrete location from the storage available now.
		int downloadMemoryLocation = MyApplication.getInstance(attachActivity).getVideoDownloadLocation();

		if (downloadMemoryLocation == VideoDownloadCacheDir.DOWNLOAD_LOCATION_AUTO) {

			downloadMemoryLocation = getInitDownloadLocation();

		}
		String usefulMemory = null;
		switch (downloadMemoryLocation) {
		case VideoDownloadCacheDir.DOWNLOAD_LOCATION_SDCARD:

			// Free space of that location is formatted by tranSizeUnit; any other value, such as
			// -1 from getInitDownloadLocation, leaves usefulMemory null.
			usefulMemory = MemorySizeUtil.tranSizeUnit(MemorySizeUtil.getSDAvailableSize());
			break;
		case VideoDownloadCacheDir.DOWNLOAD_LOCATION_ROM:

			usefulMemory = MemorySizeUtil.tranSizeUnit(MemorySizeUtil.getRomAvailableSize());
			break;
		default:
			break;
		}

		head_useful_memory_tv.setText("可用空间" + usefulMemory);
		head_videos_count_tv.setText(new StringBuilder(attachActivity.getString(R.string.head_offline_view_video_counts_pre)).append(historyListCount)
				.append(attachActivity.getString(R.string.head_offline_view_video_counts_after)).toString());
		// The count text is filled in, but its container is hidden on every call.
		header_videos_amount_container_ll.setVisibility(View.GONE);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.attachActivity = activity;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void update() {
		// Same reload as a pull refresh, but it bypasses the guard flags.
		super.update();

		bufferVideoList = null;
		allBufferVideoList = null;
		bufferListAdapter = null;
		updateHeadView();
		fetchVideoBufferCompleteList();
	}

	@SuppressWarnings("deprecation")
	private void fetchVideoBufferCompleteList() {

		// The provider query runs synchronously, so the lists are ready by the time
		// showOfflineViewList runs below.
		allBufferVideoList = loadVideoListFromDataBase();
		if (allBufferVideoList != null) {

			historyListCount = allBufferVideoList.size();
			// The shown list is a new ArrayList copy rather than the subList view, so it can grow
			// and shrink on its own; e.g. 35 rows give a count of 35 with 20 shown, and 12 rows
			// give 12 of 12.
			if (historyListCount > 20) {

				bufferVideoList = new ArrayList<Map<String, Object>>(allBufferVideoList.subList(0, 20));

			} else if (historyListCount >= 0 && historyListCount <= 20) {

				bufferVideoList = new ArrayList<Map<String, Object>>(allBufferVideoList);

			}

		}
		updateHeadView();
		// A count of zero removes the menu, so delete mode cannot be entered on an empty list.
		updateOptionMenuAction(historyListCount);
		showOfflineViewList();

	}

	@SuppressWarnings("deprecation")
	private List<Map<String, Object>> loadVideoListFromDataBase() {

		List<Map<String, Object>> allLocalVideoList = new ArrayList<Map<String, Object>>();

		ContentResolver contentResolver = attachActivity.getContentResolver();

		// Only rows whose download state column equals 2 are read; the filter is passed to the
		// provider as a raw where clause.
		final String selection = "video_download_state = 2";

		Cursor result = contentResolver.query(Uri.parse("content://cn.bratatro.drabevia.provider.UserVideoDatabaseProvider/offline/"), null, selection, null, null);
		// No cursor yields an empty list rather than null, so the caller's null check never fails
		// here.
		if (result == null) {
			return allLocalVideoList;
		}

		int columnCount = result.getColumnCount();
		while (result.moveToNext()) {

			String vPath = result.getString(result.getColumnIndex("video_download_path"));
			// Rows whose file no longer exists are dropped, so the loaded count covers only files
			// still present.
			File downloadFile = new File(vPath);
			if (downloadFile != null) {
				if (downloadFile.exists()) {
					Map<String, Object> listItem = new HashMap<String, Object>();

					// Integer and string columns are copied under their column names; null, float
					// and blob columns are left out, so a missing key can mean a null value.
					for (int i = 0; i < columnCount; i++) {
						switch (result.getType(i)) {
						case Cursor.FIELD_TYPE_INTEGER:

							listItem.put(result.getColumnName(i), result.getInt(i));
							break;
						case Cursor.FIELD_TYPE_STRING:

							listItem.put(result.getColumnName(i), result.getString(i));
							break;
						default:
							break;
						}
					}
					allLocalVideoList.add(listItem);
				}
			}

		}
		result.close();

		return allLocalVideoList;
	}

	public void showOfflineViewList() {
		// A null or empty list shows the empty state instead of the list.
		if (bufferVideoList != null && bufferVideoList.size() > 0) {

			// An existing adapter only gets the current mode and a redraw; a new one is built when
			// none exists, as on first load or after a reset.
			if (bufferListAdapter != null) {

				bufferListAdapter.setDeleteMode(isDeleteMode);
				bufferListAdapter.notifyDataSetChanged();
			} else {
				bufferListAdapter = new VideoDownloadCompleteAdapter(attachActivity, bufferVideoList);
				bufferListAdapter.setDeleteMode(isDeleteMode);
				offline_view_video_list_xlv.setAdapter(bufferListAdapter);

				// The listener is attached with each new adapter and reads the fields at click
				// time, so it follows later list replacements.
				offline_view_video_list_xlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Positions include the header, so position minus the header count indexes
						// bufferVideoList: with one header, position 3 is row 2.
						int headViewCount = ((ListView) parent).getHeaderViewsCount();

						if (bufferListAdapter != null && bufferVideoList != null) {
							if (position >= headViewCount) {

								Map<String, Object> selectItemMap = bufferVideoList.get(position - headViewCount);

								if (selectItemMap != null) {

									if (isDeleteMode) {
										boolean isDelete = TypeUtil.getBoolean(selectItemMap.get(ACTION_DETELE_VIDEO), false);
										// Toggles the flag and ticks the row's checkbox directly,
										// then moves the count by one so the delete button label
										// follows.
										isDelete = isDelete ? false : true;
										selectItemMap.put(ACTION_DETELE_VIDEO, isDelete);

										final CheckBox item_video_delete_cb = (CheckBox) view.findViewById(R.id.item_offline_view_delete_cb);

										item_video_delete_cb.setChecked(isDelete);

										if (isDelete) {
											selectDeletedVideoCounts++;
											setDeleteModeBtn(selectDeletedVideoCounts);
										} else {
											selectDeletedVideoCounts--;
											setDeleteModeBtn(selectDeletedVideoCounts);
										}

									} else {

										String videoId = TypeUtil.getString(selectItemMap.get("id"), "");
										String videoTitle = TypeUtil.getString(selectItemMap.get("title"), "");

										// 到播放界面，播放选择的视频
										if (Validator.isIdValid(videoId)) {
											// The application's video detail map is reset to null
											// before the player starts with this row's id and
											// title.
											MyApplication.getInstance(attachActivity).setVideoDetailMap(null);

											Intent intent = new Intent(attachActivity, VideoPlayerActivity.class);
											intent.putExtra("id", videoId);
											intent.putExtra("title", videoTitle);

											startActivity(intent);
										}
									}

								}

							}
						}

					}
				});
			}

			offline_view_video_list_xlv.setVisibility(View.VISIBLE);
			offline_view_no_record_pic_iv.setVisibility(View.GONE);
			offline_view_no_record_tv.setVisibility(View.GONE);
			offline_view_loading_progress_rl.setVisibility(View.GONE);
		} else {
			offline_view_video_list_xlv.setVisibility(View.GONE);
			offline_view_no_record_pic_iv.setVisibility(View.VISIBLE);
			offline_view_no_record_tv.setVisibility(View.VISIBLE);
			offline_view_loading_progress_rl.setVisibility(View.GONE);
		}

		// Runs on every outcome so the pull indicators stop and both guard flags are released,
		// which lets refresh and load-more run again.
		setXListViewPullEnable();
		offline_view_video_list_xlv.stopLoadMore();
		offline_view_video_list_xlv.stopRefresh();
		isMoreDataLoading = false;
		isRefreshing = false;
	}

	private void setXListViewPullEnable() {

		// In delete mode both pulls are off, so the shown rows and their flags cannot be replaced
		// or extended during selection.
		if (isDeleteMode) {
			offline_view_video_list_xlv.setPullRefreshEnable(false);
			offline_view_video_list_xlv.setPullLoadEnable(false);
		} else {
			if (bufferVideoList != null && allBufferVideoList != null) {
				// Load-more is on only while unshown rows remain: 35 loaded and 20 shown give 15,
				// so it is enabled; after load-more the difference is 0.
				int restCount = allBufferVideoList.size() - bufferVideoList.size();
				if (restCount > 0) {
					offline_view_video_list_xlv.setPullLoadEnable(true);
				} else {
					offline_view_video_list_xlv.setPullLoadEnable(false);
				}
			}
			offline_view_video_list_xlv.setPullRefreshEnable(true);
		}

	}

	private void deleteBufferVideo(Map<String, Object> bufferVideo) {

		// The row id forms the provider item URI, and the row is deleted only when the query finds
		// it.
		String videoId = TypeUtil.getString(bufferVideo.get("id"), "");

		ContentResolver resolver = attachActivity.getContentResolver();

		Cursor result = resolver.query(Uri.parse("content://cn.bratatro.drabevia.provider.UserVideoDatabaseProvider/offline/" + videoId), null, null, null, null);

		int count = result.getCount();
		if (count > 0) {
			resolver.delete(Uri.parse("content://cn.bratatro.drabevia.provider.UserVideoDatabaseProvider/offline/" + videoId), null, null);
		}
		// The downloaded file is removed too, whether or not a provider row existed.
		String videoPath = TypeUtil.getString(bufferVideo.get("video_download_path"), "");
		File file = new File(videoPath);
		if (file != null) {
			if (file.exists()) {
				file.delete();
			}
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Only the menu choice changes isDeleteMode; the menu state set here is recomputed from
		// that flag by updateOptionMenuAction.
		switch (item.getItemId()) {
		case R.id.menu_item_delete_videos:
			isDeleteMode = true;
			optionMenuType = OPTION_MENU_EXIT_DELETE;
			break;
		case R.id.menu_item_exit_delete_videos_mode:
			isDeleteMode = false;
			optionMenuType = OPTION_MENU_DELETE;
			break;
		default:
			break;
		}

		updateOptionMenuAction(historyListCount);
		// Pushes the new mode to the adapter and updates which pulls are allowed.
		showOfflineViewList();
		return super.onOptionsItemSelected(item);
	}

	private void switchOptionMenu(int mode) {
		MenuInflater menuInflater;
		switch (mode) {
		case OPTION_MENU_NULL:
			// A null menu means onCreateOptionsMenu has not run yet; the stored optionMenuType is
			// applied there instead.
			if (optionMenu != null) {
				optionMenu.clear();
			}

			break;
		case OPTION_MENU_DELETE:
			menuInflater = attachActivity.getMenuInflater();
			if (optionMenu != null) {
				// The menu is cleared before inflating so the two menu layouts never stack.
				optionMenu.clear();
				menuInflater.inflate(R.menu.menu_video_offlineview, optionMenu);
			}

			break;
		case OPTION_MENU_EXIT_DELETE:
			menuInflater = attachActivity.getMenuInflater();
			if (optionMenu != null) {
				optionMenu.clear();
				menuInflater.inflate(R.menu.menu_video_offlineview_exit_delete_mode, optionMenu);
			}
			break;
		default:
			break;
		}
	}

	private void updateOptionMenuAction(int count) {

		if (isDeleteMode) {
			optionMenuType = OPTION_MENU_EXIT_DELETE;
		} else {
			// Outside delete mode an empty list gets no menu, and any rows give the menu that
			// enters delete mode.
			if (count <= 0) {
				optionMenuType = OPTION_MENU_NULL;
			} else {
				optionMenuType = OPTION_MENU_DELETE;
			}
		}
		switchOptionMenu(optionMenuType);
		// Also shows or hides the delete bar; leaving delete mode clears every row flag.
		setVideoDeleteLayout(isDeleteMode);

	}

	private void setVideoDeleteLayout(boolean deleteMode) {

		if (deleteMode) {

			// Entering delete mode shows the bar with labels for the current count.
			setDeleteModeBtn(selectDeletedVideoCounts);
			video_delete_btn_container_ll.setVisibility(View.VISIBLE);
		} else {
			resetDeleteModeBtn();
			video_delete_btn_container_ll.setVisibility(View.GONE);
		}

	}

	private void setDeleteModeBtn(int count) {
		if (count > 0) {

			// When every shown row is flagged, e.g. 20 of 20, the select-all button becomes cancel
			// with tag false. With 3 of 20 the tag stays true and the delete label gains ( 3 ).
			// Negative counts change nothing.
			if (count == bufferVideoList.size()) {
				video_select_all_btn.setTag(false);
				video_select_all_btn.setText(attachActivity.getString(R.string.offline_view_cancel_select_all_btn_text));
			} else {
				video_select_all_btn.setTag(true);
				video_select_all_btn.setText(attachActivity.getString(R.string.offline_view_select_all_btn_text));
			}
			StringBuilder deleteSelectVideo = new StringBuilder(attachActivity.getString(R.string.offline_view_delete_select_btn_text)).append(" ( ")
					.append(count).append(" ) ");
			video_delete_select_all_btn.setText(deleteSelectVideo.toString());
			video_delete_select_all_btn.setTextColor(attachActivity.getResources().getColor(R.color.main_color));
		} else if (count == 0) {
			video_select_all_btn.setTag(true);
			video_select_all_btn.setText(attachActivity.getString(R.string.offline_view_select_all_btn_text));
			video_delete_select_all_btn.setText(attachActivity.getString(R.string.offline_view_delete_select_btn_text));
			video_delete_select_all_btn.setTextColor(attachActivity.getResources().getColor(R.color.light_gray));
		}

	}

	private void resetDeleteModeBtn() {

		// Unflags every shown row and zeroes the count, as used when leaving delete mode.
		if (bufferVideoList != null) {
			if (bufferListAdapter != null) {
				for (Map<String, Object> bufferVideo : bufferVideoList) {

					bufferVideo.put(ACTION_DETELE_VIDEO, false);

				}
				bufferListAdapter.notifyDataSetChanged();
			}

		}
		selectDeletedVideoCounts = 0;
		setDeleteModeBtn(selectDeletedVideoCounts);
	}

	// 1: external storage, 2: internal storage, -1: none available
	private int getInitDownloadLocation() {
		// From API level 8 the app's external cache dir is used, which is null when external
		// storage is unavailable; earlier levels check the mount state directly. Without external
		// storage, the internal cache dir decides between internal storage and none.
		File baseDir = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			baseDir = attachActivity.getExternalCacheDir();
		} else if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			baseDir = Environment.getExternalStorageDirectory();
		}
		if (baseDir == null) {
			if (attachActivity.getCacheDir() != null) {

				return VideoDownloadCacheDir.DOWNLOAD_LOCATION_ROM;
			}
		} else {

			return VideoDownloadCacheDir.DOWNLOAD_LOCATION_SDCARD;
		}

		return -1;
	}

}
