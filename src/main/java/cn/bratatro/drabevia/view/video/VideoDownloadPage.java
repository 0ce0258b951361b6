/*
 * Shows one pull-to-refresh list of videos still downloading and videos already downloaded.
 * getDataList or a pull refresh leads to fetchDownloadVideoList, which fills two lists: download
 * holders from FileDownloaderManager's task queue, and completed rows from a content provider
 * whose files still exist on disk. showDownloadVideoList then builds or notifies the adapter,
 * switches between the list and the no-record text, clears the isRefreshing and isLoading flags
 * and stops the list's indicators. When the adapter reports a finished download, the list starts a
 * refresh so both lists are rebuilt. A scroll listener pops a back-to-top button in and out.
 */
package cn.bratatro.drabevia.view.video;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bratatro.common.component.AutoLoadMoreListView;
import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.drabevia.adapter.VideoDownloadAdapter;
import cn.bratatro.drabevia.video.FileDownloadHolder;
import cn.bratatro.drabevia.video.FileDownloader;
import cn.bratatro.drabevia.video.FileDownloaderManager;

import com.drabevia.android.app.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 
 * 
 * 监测下载视频列表
 * 
 * @Description
 * 
 * 
 */
public class VideoDownloadPage extends VideoBasePage {

	private View contentView;
	// 刷新标志位 当进行刷新操作的时候不允许再次刷新
	private boolean isRefreshing = false;
	// 加载标志位 当进行加载操作的时候不允许在此加载
	private boolean isLoading = false;

				/**
				 * Null or empty means fetchDownloadVideoList reloads it; onRefresh sets it to null
				 * to force that.
				 */
				private List<FileDownloadHolder> videoDownloadGoingList;
				/**
				 * One column-name to value map per completed provider row whose file exists.
				 */
				private List<Map<String, Object>> videoDownloadCompleteList;
			/**
			 * Built once by showDownloadVideoList and only notified after that; onRefresh nulls it
			 * so the next show builds a new adapter over the fresh lists.
			 */
			private VideoDownloadAdapter videoAdater;
	/**
	 * 内容区可下拉刷新ListView
	 */
	private AutoLoadMoreListView video_list_lv;
	/**
	 * 加载状态容器
	 */
	private RelativeLayout loading_container_rl;
	/**
	 * 无记录显示文本
	 */
	private TextView video_no_record_tv;

	public VideoDownloadPage(Context context) {
		super(context);
		// The views must exist before getDataList runs, because showDownloadVideoList uses all
		// three without null checks.
		initUI();
	}

	private void initUI() {
		contentView = LayoutInflater.from(getContext()).inflate(R.layout.view_video, null);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		this.addView(contentView, params);
		// 无记录显示文本
		video_no_record_tv = (TextView) contentView.findViewById(R.id.xlistview_main_no_record_tv);
		// 加载状态容器
		loading_container_rl = (RelativeLayout) contentView.findViewById(R.id.xlistview_main_loading_container_rl);
		// 内容列表
		video_list_lv = (AutoLoadMoreListView) ((RelativeLayout) contentView.findViewById(R.id.view_video_main))
				.findViewById(R.id.xlistview_main_list_xlv);
		video_list_lv.setDividerHeight(1);
		// 启动下拉刷新
		video_list_lv.setPullRefreshEnable(true);
		// 设置一个item的点击侦听器
		video_list_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
		// 下拉刷新与加载更多侦听器
		video_list_lv.setXListViewListener(new AutoLoadMoreListView.IAutoLoadMoreListViewListener() {

			@Override
			public void onRefresh() {
				// 判断当前是否在进行刷新操作
				if (isRefreshing) {
					return;
				}
				// 判断当前是否在进行加载操作
				if (isLoading) {
					return;
				}
				// Nulling the adapter and both lists makes fetchDownloadVideoList reload both from
				// their sources and showDownloadVideoList create a new adapter instead of
				// notifying the old one.
				isRefreshing = true;
					videoAdater = null;
					videoDownloadGoingList = null;
					videoDownloadCompleteList = null;
					fetchDownloadVideoList();
			}

			@Override
			public void onLoadMore() {
			}
		});
		final ImageButton video_scroll_to_top_ib = (ImageButton) contentView.findViewById(R.id.video_scroll_to_top_ib);

		video_scroll_to_top_ib.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				if (video_list_lv != null) {
					video_list_lv.setSelection(0);
				}
			}
		});
		// 弹入动画
		ObjectAnimator scaleXIn = ObjectAnimator.ofFloat(video_scroll_to_top_ib, "scaleX",
				new float[] { 0.0f, 1.1f, 0.9f, 1f });
		ObjectAnimator scaleYIn = ObjectAnimator.ofFloat(video_scroll_to_top_ib, "scaleY",
				new float[] { 0.0f, 1.1f, 0.9f, 1f });
		scaleXIn.setDuration(1000);
		scaleYIn.setDuration(1000);
		final AnimatorSet scaleIn = new AnimatorSet();
		scaleIn.playTogether(scaleXIn, scaleYIn);
		// 弹出动画
		ObjectAnimator scaleXOut = ObjectAnimator.ofFloat(video_scroll_to_top_ib, "scaleX", new float[] { 1.f, 0.0f });
		ObjectAnimator scaleYOut = ObjectAnimator.ofFloat(video_scroll_to_top_ib, "scaleY", new float[] { 1.f, 0.0f });
		scaleXOut.setDuration(500);
		scaleYOut.setDuration(500);
		final AnimatorSet scaleOut = new AnimatorSet();
		scaleOut.playTogether(scaleXOut, scaleYOut);
		// The tag records whether the button is shown, so each animation starts only when that
		// state changes, not on every onScroll call.
		video_scroll_to_top_ib.setTag(Boolean.valueOf(false));
		// 首个可见项达到该位置时显示回到顶部按钮
		final int countNum = 5;
		video_list_lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				boolean isShowing = TypeUtil.getBoolean(video_scroll_to_top_ib.getTag(), false);
				// With countNum 5, reaching first visible item 5 plays scaleIn once; scrolling
				// back to item 4 plays scaleOut once.
				if (firstVisibleItem >= countNum) {
					if (!isShowing) {
						video_scroll_to_top_ib.setVisibility(View.VISIBLE); 
						scaleIn.start();
						video_scroll_to_top_ib.setTag(Boolean.valueOf(true));
					}
				} else {
					if (isShowing) {
						scaleOut.start();
						video_scroll_to_top_ib.setTag(Boolean.valueOf(false));
					}
				}
			}
		});

	}

	@Override
	public void getDataList() {
		super.getDataList();
		fetchDownloadVideoList();
	}

	/**
	 * 获取下载的和已经下载的视频列表数据
	 */
	private void fetchDownloadVideoList() {
		// A list that already has items is reused; a null or empty one is loaded again on every
		// call.
		if (videoDownloadGoingList == null || videoDownloadGoingList.size() == 0)
			videoDownloadGoingList = loadDownloadGoingVideoList();
		if (videoDownloadCompleteList == null || videoDownloadCompleteList.size() == 0)
			videoDownloadCompleteList = loadDownloadCompleteVideoList();
		showDownloadVideoList();
	}

	/**
	 * 更新下载的和已经下载的视频列表数据
	 */
	private void updateDownloadVideoList() {
		// Unlike fetchDownloadVideoList, this reloads both lists without checking what they hold.
		videoDownloadGoingList = loadDownloadGoingVideoList();
		videoDownloadCompleteList = loadDownloadCompleteVideoList();
		showDownloadVideoList();
	}
	
	/**
	 * 获取正在下载列表
	 * @return
	 */
	private List<FileDownloadHolder> loadDownloadGoingVideoList() {
		LinkedList<FileDownloadHolder> tempVideoList = new LinkedList<FileDownloadHolder>();
		
		Map<String, FileDownloader> downloadTaskQueue = FileDownloaderManager.getInstance().getDownloadTaskQueue();
		// A null or empty queue yields an empty list rather than null, which showDownloadVideoList
		// treats as no downloads.
		if(downloadTaskQueue != null && downloadTaskQueue.size()>0){
			for(String key : downloadTaskQueue.keySet()){
				// The order follows the map's keySet iteration, so it depends on the map type the
				// manager returns.
				tempVideoList.addLast(downloadTaskQueue.get(key).getDownloadHolder());
			}
			return tempVideoList;
		}
		
		return tempVideoList;
	}
	
	/**
	 * 获取已经下载完成列表
	 * @return
	 */
	private List<Map<String, Object>> loadDownloadCompleteVideoList() {
		List<Map<String, Object>> allLocalVideoList = new ArrayList<Map<String, Object>>();
		ContentResolver contentResolver = getContext().getContentResolver();
		// Only rows whose download state column equals 2 are read.
		String selection = "video_download_state = 2";
		Cursor result = contentResolver.query(Uri.parse("content://cn.bratatro.drabevia.provider.UserVideoDatabaseProvider/offline/"), null, selection, null, null);
		// Read once, because every row of the cursor has the same columns.
		int columnCount = result.getColumnCount();
		while(result.moveToNext()){
			// 本地路径
			String vPath = result.getString(result.getColumnIndex("video_download_path"));
			File downloadFile = new File(vPath);
			// A row whose file no longer exists on disk is left out of the list.
			if(downloadFile == null || !downloadFile.exists()){
				continue;
			}
				Map<String, Object> listItem = new HashMap<String, Object>();
				for(int i = 0; i<columnCount; i++){
					// Only integer and string columns are copied; null, float and blob columns are
					// missing from the map, and integers are read as 32-bit values.
					switch (result.getType(i)) {
					case Cursor.FIELD_TYPE_INTEGER:
						listItem.put(result.getColumnName(i), result.getInt(i));
						break;

					case Cursor.FIELD_TYPE_STRING: 
						listItem.put(result.getColumnName(i), result.getString(i));
						break;
					}
				}
				
			allLocalVideoList.add(listItem);
		}
		result.close();
		return allLocalVideoList;
	}

	/**
	 * 视频列表显示
	 */
	private void showDownloadVideoList() {
			// Both lists empty or null shows the no-record text; otherwise the list is shown and
			// the loading container is hidden in either case.
			boolean isDownloadGoingListEnable = videoDownloadGoingList != null && videoDownloadGoingList.size() > 0;
			boolean isDownloadCompleteEnable = videoDownloadCompleteList != null && videoDownloadCompleteList.size() > 0;

			if (!isDownloadGoingListEnable && !isDownloadCompleteEnable ) {
				video_list_lv.setVisibility(View.GONE);
				video_no_record_tv .setVisibility(View.VISIBLE);
				loading_container_rl.setVisibility(View.GONE);
			} else {
				if (videoAdater == null) {
					videoAdater = new VideoDownloadAdapter(getContext(), videoDownloadGoingList, videoDownloadCompleteList);
					videoAdater.setVideoDownloadCallBack(new VideoDownloadAdapter.VideoDownloadCallBack() {
						
						@Override
						public void onVideoDownloadComplete() {
							if(video_list_lv != null){
								// A finished download starts the list's refresh, so both lists can
								// be reloaded from their sources.
								video_list_lv.startRefresh();
							}
						}
					});
					video_list_lv.setAdapter(videoAdater);
				} else {
					videoAdater.notifyDataSetChanged();
				}
				video_list_lv.setVisibility(View.VISIBLE);
				video_no_record_tv .setVisibility(View.GONE);
				loading_container_rl.setVisibility(View.GONE);
			}
			// Cleared in both branches, so the next pull refresh is accepted even when nothing was
			// found.
			isLoading = false;
			isRefreshing = false;
			video_list_lv.stopRefresh();
			video_list_lv.stopLoadMore();
			// Load-more is enabled only when the two lists hold more than 10 items in total.
			video_list_lv.setPullLoadEnable(isToBeContinue());
	}

	/**
	 * 获取是否有更多可以加载
	 * */
	private boolean isToBeContinue() {
			boolean isEnable = false;
			// For example, 4 downloading plus 7 completed gives 11, which is more than 10, so
			// true; exactly 10 gives false, and both lists null gives false.
			if(videoDownloadGoingList != null || videoDownloadCompleteList != null){
				int downloadGoingVideoCount = 0;
				if(videoDownloadGoingList != null)
					downloadGoingVideoCount = videoDownloadGoingList.size();
				int downloadCompleteVideoCount = 0;
				if(videoDownloadCompleteList != null)
					downloadCompleteVideoCount = videoDownloadCompleteList.size();
				if(downloadGoingVideoCount + downloadCompleteVideoCount > 10)
					isEnable = true;
			}
		return isEnable;
	}

}
