/*
 * Shows the in-progress video downloads held by FileDownloaderManager as a paged list, and lets
 * the user pause or resume each one or switch into a mode that selects and deletes several at
 * once. fetchVideoBufferLoadingList snapshots the manager's task queue into allBufferVideoList,
 * copies up to 20 entries into bufferVideoList for display, and showOfflineViewList binds that
 * list and toggles the list, empty and loading views. The options menu, the bottom delete bar and
 * the adapter all follow isDeleteMode, which updateOptionMenuAction and showOfflineViewList apply.
 * A delete batch pauses, removes and stops each marked download. deleteBufferVideo, reached
 * through the adapter's stop callback, then clears each stored row and file and counts completions
 * until the batch is done.
 */
package cn.bratatro.drabevia.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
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
import cn.bratatro.common.util.NetworkUtil;
import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.drabevia.MyApplication;
import cn.bratatro.drabevia.adapter.VideoDownloadGoingAdapter;
import cn.bratatro.drabevia.video.FileDownloadHolder;
import cn.bratatro.drabevia.video.FileDownloader;
import cn.bratatro.drabevia.video.FileDownloaderManager;
import cn.bratatro.drabevia.video.VideoControlHolder;
import cn.bratatro.drabevia.video.VideoDownloadCacheDir;

import com.drabevia.android.app.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * List fragment for pending downloads; attachActivity must be set by onAttach before onCreateView,
 * since the dialog, inflaters and string lookups all go through it.
 */
public class VideoDownloadGoingFragment extends SubBaseFragment {
	private View fragmentView;
	private Activity attachActivity;
	private TextView offline_view_no_record_tv;
	private RelativeLayout offline_view_loading_progress_rl;

	/**
	 * Drives the adapter's checkbox display, the menu type, the delete bar and whether pull
	 * gestures are allowed.
	 */
	private boolean isDeleteMode;
	/**
	 * Number of rows currently marked for deletion; kept in step by the item clicks, the
	 * select-all button and the completion logic in deleteBufferVideo.
	 */
	private int selectDeletedVideoCounts = 0;
	/**
	 * Completions reported through deleteBufferVideo in the current delete batch; the batch ends
	 * when this equals selectDeletedVideoCounts.
	 */
	private int deletedVideoCounts = 0;

	/**
	 * Size of the last queue snapshot, lowered to the list size after a delete batch; a value of
	 * zero or less hides the options menu.
	 */
	private int historyListCount;

	private LinearLayout video_delete_btn_container_ll;
	private AutoLoadMoreListView offline_view_video_list_xlv;
	private Button video_select_all_btn;
	private Button video_delete_select_all_btn;

	private LinearLayout header_videos_amount_container_ll;
	private TextView head_useful_memory_tv;

	/**
	 * Full snapshot of the download queue, of which bufferVideoList holds the prefix shown so far.
	 */
	private List<FileDownloadHolder> allBufferVideoList;
	private List<FileDownloadHolder> bufferVideoList;

	private ImageView offline_view_no_record_pic_iv;

	private Menu optionMenu;
	/**
	 * Remembers the last computed menu type so onCreateOptionsMenu can rebuild the menu when it
	 * arrives after the list has loaded.
	 */
	private int optionMenuType;

	private ProgressDialog dialog;

	private VideoDownloadGoingAdapter bufferListAdapter;

	/**
	 * These two flags keep a refresh and a load-more from overlapping; showOfflineViewList clears
	 * both once it has redrawn.
	 */
	private boolean isMoreDataLoading = false;
	private boolean isRefreshing = false;

	private final static int OPTION_MENU_NULL = 0;
	private final static int OPTION_MENU_DELETE = 1;
	private final static int OPTION_MENU_EXIT_DELETE = 2;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.fragment_my_video_download,
				container, false);

		// Progress dialog shown while a delete batch runs and dismissed by deleteBufferVideo after
		// the last completion.
		dialog = new ProgressDialog(attachActivity);
		dialog.setMessage("正在删除中...");
		dialog.setIndeterminate(false);
		dialog.setCancelable(true);

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});

		initUI();

		return fragmentView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Keeps the menu so later state changes can clear and re-inflate it, then replays the
		// stored type because the list may have loaded before the menu existed.
		optionMenu = menu;
		switchOptionMenu(optionMenuType);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		attachActivity = activity;
	}

	private void initUI() {
		View headView = LayoutInflater.from(attachActivity).inflate(
				R.layout.item_head_offline_view, null);
		header_videos_amount_container_ll = (LinearLayout) headView
				.findViewById(R.id.item_head_offline_view_videos_amount_container_ll);
		head_useful_memory_tv = (TextView) headView
				.findViewById(R.id.item_head_offline_view_useful_memory_tv);
		// The header shows free space for the download location; its video-count row is always
		// hidden by updateHeadView.
		updateHeadView();

		video_select_all_btn = (Button) fragmentView
				.findViewById(R.id.offline_view_select_all_btn);
		video_delete_select_all_btn = (Button) fragmentView
				.findViewById(R.id.offline_view_delete_select_btn);
		video_delete_btn_container_ll = (LinearLayout) fragmentView
				.findViewById(R.id.offline_view_delete_btn_container_ll);

		// The tag true means the next click selects everything; setDeleteModeBtn rewrites the tag
		// and label whenever the selection count changes.
		video_select_all_btn.setTag(true);
		video_select_all_btn.setText(attachActivity
				.getString(R.string.offline_view_select_all_btn_text));
		video_select_all_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A true tag marks every loaded row and sets the count to the list size, for
				// example 7 rows gives 7. A false tag clears every mark and resets the count to 0,
				// so the same value is then written into each holder.
				boolean isSelectAll = TypeUtil.getBoolean(v.getTag(), false);
				if (isSelectAll) { //全选
					if (bufferVideoList != null) {
						v.setTag(!isSelectAll);// set cancel_select_all
						selectDeletedVideoCounts = bufferVideoList.size();
						setDeleteModeBtn(selectDeletedVideoCounts);
					}
				} else {
					v.setTag(!isSelectAll);// set select_all
					selectDeletedVideoCounts = 0;
					setDeleteModeBtn(selectDeletedVideoCounts);
				}

				if (bufferVideoList != null && bufferListAdapter != null) {
					VideoControlHolder viewControlHolder = null;
					for (FileDownloadHolder fileDownloadHolder : bufferVideoList) {
						viewControlHolder = fileDownloadHolder
								.getVideoControlHolder();
						if (viewControlHolder != null) {
							viewControlHolder
									.setVideoSelectDeleted(isSelectAll);
						}
					}

					bufferListAdapter.notifyDataSetChanged();
				}
			}
		});

		video_delete_select_all_btn.setText(attachActivity
				.getString(R.string.offline_view_delete_select_btn_text));
		video_delete_select_all_btn.setTextColor(getResources().getColor(
				R.color.light_gray)); //初始状态设置为灰色字体
		video_delete_select_all_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With nothing marked, only a toast is shown and no download is touched.
				if (selectDeletedVideoCounts <= 0) {
					Toast.makeText(
							attachActivity,
							attachActivity
									.getString(R.string.offline_view_select_delete_videos_toast),
							Toast.LENGTH_SHORT).show();
				} else if (bufferVideoList != null
						&& bufferVideoList.size() >= 0) {

					// Marked holders are first gathered into a separate list and removed
					// afterwards, so that bufferVideoList is not changed while this index loop
					// walks it.
					List<FileDownloadHolder> tempDownloadHolderList = new ArrayList<>();
					FileDownloadHolder downloadHolder;
					for (int index = 0; index < bufferVideoList.size(); index++) {
						downloadHolder = bufferVideoList.get(index);
						if (downloadHolder != null) {
							String taskID = downloadHolder.getDownloadID();
							VideoControlHolder videoControlHolder = downloadHolder
									.getVideoControlHolder();
							if (videoControlHolder.isVideoSelectDeleted()
									&& taskID != null
									&& !TextUtils.isEmpty(taskID)) {
								// The dialog stays up until deleteBufferVideo has counted as many
								// completions as rows were selected.
								if (dialog != null && !dialog.isShowing()) {
									dialog.show();
								}

								if (videoControlHolder != null) {
									videoControlHolder
											.setVideoSelectDeleted(false);
									// Each marked entry is unmarked and set to the pause action
									// before its download is stopped.
									videoControlHolder.setVideoActionState(VideoControlHolder.ACTION_PAUSE);
								}

								tempDownloadHolderList.add(downloadHolder);
							}
						}
					}

					// Removing a row from bufferVideoList shrinks the shown list at once, while
					// the stored row and file are cleared later in deleteBufferVideo through the
					// adapter's stop callback.
					for (FileDownloadHolder fileDownloadHolder : tempDownloadHolderList) {
						String taskID = fileDownloadHolder.getDownloadID();
						if (taskID != null && !TextUtils.isEmpty(taskID)) {
							bufferVideoList.remove(fileDownloadHolder);
							FileDownloaderManager.getInstance().stopDownload(
									fileDownloadHolder.getDownloadID());
						}
					}
				}

			}
		});

		View contentView = fragmentView.findViewById(R.id.offline_view_main);

		offline_view_loading_progress_rl = (RelativeLayout) contentView
				.findViewById(R.id.xlistview_main_loading_container_rl);
		offline_view_no_record_tv = (TextView) contentView
				.findViewById(R.id.xlistview_main_no_record_tv);
		// The empty-state text means "you have not downloaded any video yet".
		offline_view_no_record_tv.setText("你尚未下载视频");

		offline_view_no_record_pic_iv = (ImageView) contentView
				.findViewById(R.id.xlistview_main_no_record_pic_iv);
		offline_view_no_record_pic_iv
				.setImageResource(R.drawable.ic_no_record_download);

		offline_view_video_list_xlv = (AutoLoadMoreListView) contentView
				.findViewById(R.id.xlistview_main_list_xlv);
		// The header sits at list position 0, so the item click handler subtracts
		// getHeaderViewsCount before indexing the adapter.
		offline_view_video_list_xlv.addHeaderView(headView);
		offline_view_video_list_xlv.setDividerHeight(0);
		// Load-more starts disabled; setXListViewPullEnable turns it on only while more snapshot
		// entries remain than are shown.
		offline_view_video_list_xlv.setPullRefreshEnable(true);
		offline_view_video_list_xlv.setPullLoadEnable(false);
		offline_view_video_list_xlv
				.setXListViewListener(new AutoLoadMoreListView.IAutoLoadMoreListViewListener() {

					@Override
					public void onRefresh() {
						//刷新视频缓冲列表数据
						if (!isRefreshing && !isMoreDataLoading) {
							// The list, the snapshot and the adapter are all dropped, so
							// showOfflineViewList builds a new adapter around the freshly fetched
							// list.
							isRefreshing = true;
							bufferVideoList = null;
							allBufferVideoList = null;
							bufferListAdapter = null;
							updateHeadView();
							fetchVideoBufferLoadingList();
						}

					}

					@Override
					public void onLoadMore() {
						//加载视频缓冲列表更多数据
						if (!isRefreshing && !isMoreDataLoading) {
							isMoreDataLoading = true;
							if (bufferVideoList != null
									&& allBufferVideoList != null) {
								// Load-more appends every remaining entry in one step, not another
								// page of 20. For example, with 45 queued and 20 shown it adds
								// entries 20 to 44, and after that setXListViewPullEnable finds
								// nothing left and turns load-more off.
								bufferVideoList
										.addAll(allBufferVideoList
												.subList(
														bufferVideoList.size(),
														allBufferVideoList
																.size()));
							}
							showOfflineViewList();
							updateHeadView();
						}
					}
				});

		// The loading spinner shows until the first fetch; showOfflineViewList then shows either
		// the list or the empty views.
		offline_view_video_list_xlv.setVisibility(View.GONE);
		offline_view_no_record_pic_iv.setVisibility(View.GONE);
		offline_view_no_record_tv.setVisibility(View.GONE);
		offline_view_loading_progress_rl.setVisibility(View.VISIBLE);

		fetchVideoBufferLoadingList();

	}

	/**
	 * Picks the configured download location, or an automatic one when set to auto, and shows the
	 * free space there with the label "available space".
	 */
	private void updateHeadView() {
		int downloadMemoryLocation = MyApplication
				.getInstance(attachActivity).getVideoDownloadLocation();
		if (downloadMemoryLocation == VideoDownloadCacheDir.DOWNLOAD_LOCATION_AUTO) {
			// Auto is resolved from the storage actually present: external storage gives SDCARD,
			// internal cache only gives ROM.
			downloadMemoryLocation = getInitDownloadLocation();
		}

		String usefulMemory = null;
		switch (downloadMemoryLocation) {
			case VideoDownloadCacheDir.DOWNLOAD_LOCATION_SDCARD:
				usefulMemory = MemorySizeUtil.tranSizeUnit(MemorySizeUtil
						.getSDAvailableSize());
				break;
			case VideoDownloadCacheDir.DOWNLOAD_LOCATION_ROM:
				usefulMemory = MemorySizeUtil.tranSizeUnit(MemorySizeUtil
						.getRomAvailableSize());
				break;
		}

		head_useful_memory_tv.setText("可用空间" + usefulMemory);
		header_videos_amount_container_ll.setVisibility(View.GONE);
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void update() {
		super.update();
		// Clears everything in the same way as a pull refresh, so the adapter is rebuilt for the
		// new list.
		bufferVideoList = null;
		allBufferVideoList = null;
		bufferListAdapter = null;
		updateHeadView();
		fetchVideoBufferLoadingList();
	}

	/**
	 * Rebuilds both lists from the manager's queue, then recomputes the menu and delete bar before
	 * redrawing.
	 */
	public void fetchVideoBufferLoadingList() {
		allBufferVideoList = loadVideoBufferLoadingList();

		if (allBufferVideoList == null) {
			historyListCount = 0;
			bufferVideoList = new ArrayList<FileDownloadHolder>();
		} else {
			historyListCount = allBufferVideoList.size();
			// Only the first 20 entries are shown at first. new ArrayList copies the subList view,
			// so later appends to bufferVideoList do not write through into allBufferVideoList.
			if (historyListCount > 20) {
				bufferVideoList = new ArrayList<FileDownloadHolder>(
						allBufferVideoList.subList(0, 20));
			} else if (historyListCount >= 0
					&& historyListCount <= 20) {
				bufferVideoList = new ArrayList<FileDownloadHolder>(
						allBufferVideoList);
			}
		}

		// Uses the full snapshot size, not the 20 shown, to decide whether the delete menu
		// appears.
		updateOptionMenuAction(historyListCount);
		showOfflineViewList();
	}

	//加载视频缓冲列表数据
	private List<FileDownloadHolder> loadVideoBufferLoadingList() {
		// Copies each FileDownloader's holder out of the manager's task map in the map's key
		// iteration order; a missing map gives an empty list rather than null.
		LinkedList<FileDownloadHolder> tempVideoList = new LinkedList<FileDownloadHolder>();
		String key;
		FileDownloader fileDownloader;

		Map<String, FileDownloader> downloadTaskQueue = FileDownloaderManager
				.getInstance().getDownloadTaskQueue();
		if (downloadTaskQueue != null) {
			Set<String> downloadTaskKeySet = downloadTaskQueue.keySet();
			for (Iterator<String> it = downloadTaskKeySet.iterator(); it
					.hasNext();) {
				key = it.next();
				fileDownloader = downloadTaskQueue.get(key);
				tempVideoList.addLast(fileDownloader.getDownloadHolder());
			}
		}

		return tempVideoList;
	}

	//显示视频缓冲列表数据
	public void showOfflineViewList() {
		// An empty or missing list shows the no-record views. Either way, the pull animations are
		// stopped and the busy flags cleared at the end.
		if (bufferVideoList != null && bufferVideoList.size() > 0) {
			if (bufferListAdapter != null) {
				// An existing adapter only has delete mode pushed into it and is redrawn. A new
				// one is created only after refresh, update or first load have set the adapter to
				// null.
				bufferListAdapter.setDeleteMode(isDeleteMode);
				bufferListAdapter.notifyDataSetChanged();
			} else {
				bufferListAdapter = new VideoDownloadGoingAdapter(
						attachActivity, bufferVideoList);
				bufferListAdapter.setDeleteMode(isDeleteMode);
				bufferListAdapter
						.setVideoDownloadCallBack(new VideoDownloadGoingAdapter.VideoDownloadCallBack() {
							@Override
							public void onVideoDownloadStop(String videoId) {
								// Each stopped download reports here; deleteBufferVideo counts
								// these reports to find the end of a delete batch.
								deleteBufferVideo(videoId);
							}

							@Override
							public void onVideoDownloadComplete() {
								// A finished download reloads the fragment so it drops out of this
								// in-progress list.
								performUpdateFragment();
							}
						});
				offline_view_video_list_xlv.setAdapter(bufferListAdapter);
				offline_view_video_list_xlv
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(
									AdapterView<?> parent,
									final View view,
									int position,
									long id) {
								// ListView positions include header views. With one header, a tap
								// at position 1 maps to adapter item 0, and a tap on the header
								// itself is ignored.
								int headViewCount = ((ListView) parent)
										.getHeaderViewsCount();
								if (bufferListAdapter != null
										&& bufferVideoList != null
										&& position >= headViewCount) {
									final FileDownloadHolder downloadHolder = bufferListAdapter
											.getItem(position - headViewCount);
									if (isDeleteMode) {
										VideoControlHolder videoControlHolder = downloadHolder
												.getVideoControlHolder();
										if (videoControlHolder != null) {
											boolean isDelete = videoControlHolder
													.isVideoSelectDeleted();
											// In delete mode a tap flips the mark, updates the
											// row's checkbox directly and moves the selection
											// count by one in the matching direction.
											isDelete = isDelete ? false : true;
											videoControlHolder
													.setVideoSelectDeleted(isDelete);
											CheckBox item_video_delete_cb = (CheckBox) view
													.findViewById(R.id.item_offline_view_delete_cb);
											item_video_delete_cb
													.setChecked(isDelete);

											if (isDelete) {
												selectDeletedVideoCounts++;
												setDeleteModeBtn(selectDeletedVideoCounts);
											} else {
												selectDeletedVideoCounts--;
												setDeleteModeBtn(selectDeletedVideoCounts);
											}
										}
									} else { //暂停或继续下载
										if (NetworkUtil
												.isNetworkAvaliable(attachActivity)) {
											String taskID = downloadHolder
													.getDownloadID();
											VideoControlHolder videoControlHolder = downloadHolder
													.getVideoControlHolder();
											if (videoControlHolder != null) {
												int downloadState = videoControlHolder
														.getVideoActionState();
												// A holder in ACTION_PAUSE state has its download
												// paused and switches to ACTION_RESUME, so the next
												// tap resumes it and switches back. Any other state
												// is left alone.
												switch (downloadState) {
													case VideoControlHolder.ACTION_PAUSE: {
														videoControlHolder
																.setVideoActionState(VideoControlHolder.ACTION_RESUME);
														FileDownloaderManager
																.getInstance()
																.pauseDownload(
																		taskID);
													}
														break;
													case VideoControlHolder.ACTION_RESUME: {
														videoControlHolder
																.setVideoActionState(VideoControlHolder.ACTION_PAUSE);
														FileDownloaderManager
																.getInstance()
																.resumeDownload(
																		taskID);
													}
														break;
													default:
														break;
												}
											}

										} else {
											// Pause and resume are refused without a network, and
											// a toast asks the user to check the connection.
											showToast("请检查网络情况");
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

		setXListViewPullEnable();
		offline_view_video_list_xlv.stopLoadMore();// 停止加载更多动作
		offline_view_video_list_xlv.stopRefresh();// 停止加载刷新动作
		isMoreDataLoading = false;
		isRefreshing = false;

	}

	/**
	 * 根据当前列表数据的数据量来确定是否支持下拉刷新或者上拉加载更多
	 */
	private void setXListViewPullEnable() {
		// Delete mode disables both pull gestures, so a refresh cannot swap the list out while
		// rows are marked.
		if (isDeleteMode) {
			offline_view_video_list_xlv.setPullRefreshEnable(false);
			offline_view_video_list_xlv.setPullLoadEnable(false);
		} else {
			if (bufferVideoList != null && allBufferVideoList != null) {
				// For example, 45 snapshot entries with 20 shown leave 25, so load-more is
				// enabled; at 45 shown the result is 0 and it is disabled.
				int restCount = allBufferVideoList.size()
						- bufferVideoList.size();
				if (restCount > 0) {
					offline_view_video_list_xlv.setPullLoadEnable(true);
				} else {
					offline_view_video_list_xlv.setPullLoadEnable(false);
				}
			}
			offline_view_video_list_xlv.setPullRefreshEnable(true);
		}
	}

	//删除缓冲视频
	private void deleteBufferVideo(String videoId) {
		// Looks up the stored offline record for the video id through the content provider; each
		// matching row is deleted and the file at its video_download_path column is removed from
		// disk.
		ContentResolver resolver = attachActivity.getContentResolver();
		Cursor result = resolver.query(Uri
				.parse("content://cn.bratatro.drabevia.provider.UserVideoDatabaseProvider"
						+ "/offline/" + videoId), null, null, null, null);
		while (result.moveToNext()) {
			resolver.delete(
					Uri.parse("content://cn.bratatro.drabevia.provider.UserVideoDatabaseProvider"
							+ "/offline/" + videoId), null, null);
			String filePath = result.getString(result
					.getColumnIndex("video_download_path"));
			File video = new File(filePath);
			if (video != null && video.exists()) {
				video.delete();
			}
		}
		// A batch of 3 selected rows finishes on the third call. The dialog closes, a toast
		// reports 3, the selection count drops to 0 and the button is reset.
		deletedVideoCounts++;
		if (deletedVideoCounts == selectDeletedVideoCounts) { //删除完毕
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			String toastContent = attachActivity
					.getString(R.string.offline_view_delete_select_toast_pre)
					+ deletedVideoCounts
					+ getString(R.string.offline_view_delete_select_toast_after);
			Toast.makeText(attachActivity, toastContent, Toast.LENGTH_SHORT)
					.show();
			selectDeletedVideoCounts -= deletedVideoCounts;
			deletedVideoCounts = 0;
			setDeleteModeBtn(selectDeletedVideoCounts);

			bufferListAdapter.notifyDataSetChanged();
			// The removed rows already left bufferVideoList before their downloads stopped, so its
			// size here is what remains. If nothing remains, delete mode ends and the empty view
			// is shown.
			historyListCount = bufferVideoList.size();
			if (bufferVideoList.size() <= 0) {
				isDeleteMode = false;
				updateOptionMenuAction(historyListCount);
				showOfflineViewList();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_item_delete_videos:
				// The menu type set here is recomputed by updateOptionMenuAction from isDeleteMode
				// and the list count.
				isDeleteMode = true;
				optionMenuType = OPTION_MENU_EXIT_DELETE;
				break;
			case R.id.menu_item_exit_delete_videos_mode:
				isDeleteMode = false;
				break;
			default:
				break;
		}
		updateOptionMenuAction(historyListCount);
		Log.i("zsl", "BufferLoading : tionMenuType = " + optionMenuType
				+ "            historyListCount = " + historyListCount);
		// Redraws so the adapter picks up the new delete mode and the pull gestures follow it.
		showOfflineViewList();

		return super.onOptionsItemSelected(item);
	}

	/**
	 * In delete mode the exit menu is used; otherwise a count of zero or less clears the menu and
	 * a positive count shows the delete menu. The delete bar then follows isDeleteMode.
	 */
	private void updateOptionMenuAction(int count) {
		if (isDeleteMode) {
			optionMenuType = OPTION_MENU_EXIT_DELETE;
		} else {
			if (count <= 0) {
				optionMenuType = OPTION_MENU_NULL;
			} else {
				optionMenuType = OPTION_MENU_DELETE;
			}
		}
		switchOptionMenu(optionMenuType);
		setVideoDeleteLayout(isDeleteMode);
	}

	/**
	 * Each case clears the menu first so items never pile up. While no menu has been created,
	 * nothing is inflated here and onCreateOptionsMenu applies the stored type later.
	 */
	private void switchOptionMenu(int type) {
		switch (type) {
			case OPTION_MENU_NULL: { //无数据，禁用OptionMenu
				if (optionMenu != null) {
					optionMenu.clear();
				}
				break;
			}
			case OPTION_MENU_DELETE: { //正常模式，有数据显示的菜单
				MenuInflater menuInflater = attachActivity.getMenuInflater();
				if (optionMenu != null) {
					optionMenu.clear();
					menuInflater.inflate(R.menu.menu_video_offlineview,
							optionMenu);
				}
				break;
			}
			case OPTION_MENU_EXIT_DELETE: { //退出删除模式
				MenuInflater menuInflater = attachActivity.getMenuInflater();
				if (optionMenu != null) {
					optionMenu.clear();
					menuInflater
							.inflate(
									R.menu.menu_video_offlineview_exit_delete_mode,
									optionMenu);
				}
				break;
			}
		}
	}

	//设置删除模式按钮，以及列表状态
	private void setVideoDeleteLayout(boolean isDeleteMode) {
		if (isDeleteMode) {
			setDeleteModeBtn(selectDeletedVideoCounts);
			video_delete_btn_container_ll.setVisibility(View.VISIBLE);
		} else {
			// Leaving delete mode unmarks every row and zeroes both counters; bufferVideoList must
			// be non-null by then.
			resetDeleteModeBtn();
			video_delete_btn_container_ll.setVisibility(View.GONE);
		}
	}

	/**
	 * A positive count equal to the list size turns select-all into cancel-all, and the delete
	 * button shows the count in the main colour. A count of zero restores the defaults in grey,
	 * and a negative count changes nothing.
	 */
	private void setDeleteModeBtn(int selectCount) {
		if (selectCount > 0) {

			if (selectCount == bufferVideoList.size()) {
				video_select_all_btn.setTag(false);
				video_select_all_btn
						.setText(attachActivity
								.getString(R.string.offline_view_cancel_select_all_btn_text));
			} else {
				video_select_all_btn.setTag(true);
				video_select_all_btn
						.setText(attachActivity
								.getString(R.string.offline_view_select_all_btn_text));
			}

			video_delete_select_all_btn
					.setText(attachActivity
							.getString(R.string.offline_view_delete_select_btn_text)
							+ " ( " + selectCount + " ) ");
			video_delete_select_all_btn.setTextColor(attachActivity
					.getResources().getColor(R.color.main_color));

		} else if (selectCount == 0) {
			video_select_all_btn.setTag(true);
			video_select_all_btn.setText(attachActivity
					.getString(R.string.offline_view_select_all_btn_text));

			video_delete_select_all_btn.setText(attachActivity
					.getString(R.string.offline_view_delete_select_btn_text));
			video_delete_select_all_btn.setTextColor(attachActivity
					.getResources().getColor(R.color.light_gray));
		}
	}

	//重置删除选中状态
	private void resetDeleteModeBtn() {
		for (FileDownloadHolder fileDownloadHolder : bufferVideoList) {
			VideoControlHolder viewControlHolder = fileDownloadHolder
					.getVideoControlHolder();
			if (viewControlHolder != null) {
				viewControlHolder.setVideoSelectDeleted(false);
			}
		}

		selectDeletedVideoCounts = 0;
		deletedVideoCounts = 0;
		setDeleteModeBtn(0);
	}

	/**
	 * Reports SDCARD when an external cache directory exists and ROM when only the internal cache
	 * does. Returns -1 when neither exists, in which case updateHeadView matches no location.
	 */
	private int getInitDownloadLocation() {
		File baseDir = null;

		// From FROYO on, the app-specific external cache directory is used; older releases fall
		// back to the external storage root, and only when it is mounted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			baseDir = attachActivity.getExternalCacheDir();
		} else if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			baseDir = Environment.getExternalStorageDirectory();
		}

		int location = -1;
		if (baseDir == null) {
			if (attachActivity.getCacheDir() != null) {
				location = VideoDownloadCacheDir.DOWNLOAD_LOCATION_ROM;
			}
		} else {
			location = VideoDownloadCacheDir.DOWNLOAD_LOCATION_SDCARD;
		}
		return location;
	}
}
