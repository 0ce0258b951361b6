/*
 * Drives a list that shows in-progress downloads first and finished ones after, reading rows from
 * two caller-owned lists, either of which may be null. getItemViewType and getItem turn a flat
 * position into a place in one list: positions below the in-progress size index that list, and the
 * rest are offset into the finished list. getView inflates or reuses a row, keeps a type-specific
 * holder in its tag, and hands the holder to the matching bind method. In-progress holders
 * subscribe to the live downloader for their row and relay speed, progress and completion through
 * their own Handler. On completion the row hides its progress area and calls the registered
 * VideoDownloadCallBack.
 */
package cn.bratatro.drabevia.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.bratatro.common.util.StringUtils;
import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.drabevia.video.FileDownloadHolder;
import cn.bratatro.drabevia.video.FileDownloader;
import cn.bratatro.drabevia.video.FileDownloaderManager;

import com.drabevia.android.app.R;

import java.util.List;
import java.util.Map;

public class VideoDownloadAdapter extends KsBaseAdapter {
	/**
	 * Row type values returned by getItemViewType; each must stay below getViewTypeCount.
	 */
	private static final int TYPE_DOWNLOAD_GOING_ITEM = 1;
	private static final int TYPE_DOWNLOAD_COMPLETE_ITEM = 2;

	/**
	 * 视频下载结束时回调
	 */
	public interface VideoDownloadCallBack {
		public void onVideoDownloadComplete();
	}

	/**
	 * Rows shown first. Each holder's download ID is used to find its live downloader, and the
	 * list is held by reference, so caller changes appear after the next rebind.
	 */
	private List<FileDownloadHolder> videoDownloadGoingList;
	/**
	 * Finished rows, each read by the keys "thumbnail_poster_uri", "title" and "duration".
	 */
	private List<Map<String, Object>> videoDownloadCompleteList;
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Poster size shared by every row; it stays null when the context is not an Activity.
	 */
	private RelativeLayout.LayoutParams posterParams;
	/**
	 * Null until setVideoDownloadCallBack is called; completion is then reported to no one.
	 */
	private VideoDownloadCallBack callback;

	public VideoDownloadAdapter(Context context, List<FileDownloadHolder> videoDownloadGoingList,
			List<Map<String, Object>> videoDownloadCompleteList) {
		super(context);
		this.context = context;
		this.videoDownloadGoingList = videoDownloadGoingList;
		this.videoDownloadCompleteList = videoDownloadCompleteList;
		inflater = LayoutInflater.from(context);

		// Screen width can only be measured through an Activity's window manager.
		if (context != null && context instanceof Activity) {
			DisplayMetrics outMetrics = new DisplayMetrics();
			((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
			// A third of the screen width, with 16:9 height: a 1080-pixel screen gives 360 x 202
			// (360 * 9 = 3240, and 3240 / 16 truncates to 202).
			int videoListItemWidth = outMetrics.widthPixels / 3;
			int videoListItemHeight = videoListItemWidth * 9 / 16;

			posterParams = new RelativeLayout.LayoutParams(videoListItemWidth, videoListItemHeight);
			posterParams.addRule(RelativeLayout.CENTER_VERTICAL);
			// Keeps the poster to the right of the row's delete checkbox, using the id from the
			// row layout.
			posterParams.addRule(RelativeLayout.RIGHT_OF, R.id.item_offline_view_delete_cb);
		}
	}

	/**
	 * Covers every row type value, whatever the list sizes, so the count never changes while the
	 * adapter is attached.
	 */
	@Override
	public int getViewTypeCount() {
		return TYPE_DOWNLOAD_COMPLETE_ITEM + 1;
	}

	@Override
	public int getItemViewType(int position) {
		// Stays 0, a value neither constant uses, when only the finished list exists and position
		// is past its end.
		int type = 0;
		if (videoDownloadGoingList == null) {
			if (videoDownloadCompleteList == null) {
				type = -1;// 默认异常情况
			} else {
				if (position < videoDownloadCompleteList.size()) {
					type = TYPE_DOWNLOAD_COMPLETE_ITEM;
				}
			}
		} else {
			// With 2 in-progress and 3 finished rows, positions 0 and 1 are in-progress, 2 to 4
			// are finished, and 5 or more give -1.
			if (position < videoDownloadGoingList.size()) {
				type = TYPE_DOWNLOAD_GOING_ITEM;
			} else {
				if (videoDownloadCompleteList == null) {
					type = -1;
				} else {
					if (position < videoDownloadGoingList.size() + videoDownloadCompleteList.size()) {
						type = TYPE_DOWNLOAD_COMPLETE_ITEM;
					} else {
						type = -1;
					}
				}
			}
		}

		return type;
	}

	@Override
	public int getCount() {
		// A null list adds nothing, so two null lists give an empty adapter.
		int count = 0;
		if (videoDownloadGoingList != null) {
			count += videoDownloadGoingList.size();
		}
		if (videoDownloadCompleteList != null) {
			count += videoDownloadCompleteList.size();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		// Returns a FileDownloadHolder for an in-progress row and a Map for a finished row, or
		// null out of range, so callers must check the type before casting.
		Object offlineVideo = null;

		if (videoDownloadGoingList != null) {
			if (position < videoDownloadGoingList.size()) {
				offlineVideo = videoDownloadGoingList.get(position);
			} else {
				if (videoDownloadCompleteList == null) {
					offlineVideo = null;
				} else {
					if (position < videoDownloadGoingList.size() + videoDownloadCompleteList.size()) {
						offlineVideo = videoDownloadCompleteList.get(position - videoDownloadGoingList.size());
					} else {
						offlineVideo = null;
					}
				}
			}
		} else {
			if (videoDownloadCompleteList == null) {
				offlineVideo = null;
			} else {
				if (position < videoDownloadCompleteList.size()) {
					offlineVideo = videoDownloadCompleteList.get(position);
				} else {
					offlineVideo = null;
				}
			}
		}

		return offlineVideo;
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so it changes whenever rows above are added or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The type chooses both the holder to build and the bind method to call; any other value
		// leaves a new row's convertView null.
		int itemType = getItemViewType(position);
		if (convertView == null) {
			switch (itemType) {
			case TYPE_DOWNLOAD_GOING_ITEM: {
				// Both row types share one layout. Reuse works because the list only passes back a
				// convertView built for the same view type, so the tag cast below matches.
				convertView = inflater.inflate(R.layout.item_offline_view_list, null);

				DownloadGoingVideoHolder goingVideoHolder = new DownloadGoingVideoHolder();
				goingVideoHolder.item_video_post_iv = (ImageView) convertView
						.findViewById(R.id.item_offline_view_post_iv);
				goingVideoHolder.item_video_title_tv = (TextView) convertView
						.findViewById(R.id.item_offline_view_list_title_tv);
				goingVideoHolder.item_video_duration_tv = (TextView) convertView
						.findViewById(R.id.item_offline_view_list_video_duration_tv);
				goingVideoHolder.item_video_download_speed_tv = (TextView) convertView
						.findViewById(R.id.item_offline_view_list_download_speed_tv);

				goingVideoHolder.item_video_download_progress_pb = (ProgressBar) convertView
						.findViewById(R.id.item_offline_view_list_download_progress_pb);
				goingVideoHolder.item_video_deleted_cb = (CheckBox) convertView
						.findViewById(R.id.item_offline_view_delete_cb);
				goingVideoHolder.item_video_download_progress_container_rl = (RelativeLayout) convertView
						.findViewById(R.id.item_offline_view_list_download_progress_container_rl);
				convertView.setTag(goingVideoHolder);

				// In-progress rows come first, so the position is already their list index.
				bindGoingVideoView(position, goingVideoHolder);
			}
				break;

			case TYPE_DOWNLOAD_COMPLETE_ITEM: {
				convertView = inflater.inflate(R.layout.item_offline_view_list, null);

				DownloadCompleteVideoHolder completeVideoHolder = new DownloadCompleteVideoHolder();
				completeVideoHolder.item_video_post_iv = (ImageView) convertView
						.findViewById(R.id.item_offline_view_post_iv);
				completeVideoHolder.item_video_title_tv = (TextView) convertView
						.findViewById(R.id.item_offline_view_list_title_tv);
				completeVideoHolder.item_video_duration_tv = (TextView) convertView
						.findViewById(R.id.item_offline_view_list_video_duration_tv);
				completeVideoHolder.item_video_deleted_cb = (CheckBox) convertView
						.findViewById(R.id.item_offline_view_delete_cb);
				completeVideoHolder.item_video_download_progress_container_rl = (RelativeLayout) convertView
						.findViewById(R.id.item_offline_view_list_download_progress_container_rl);
				convertView.setTag(completeVideoHolder);
				// When both lists have rows, finished rows come after in-progress ones. With 3
				// in-progress rows, position 5 is finished index 2. With no in-progress list, position
				// is already the finished index.
				int mPosition = 0;
				if (videoDownloadGoingList != null) {
					mPosition = position - videoDownloadGoingList.size();
				} else {
					mPosition = position;
				}
				bindCompleteVideoView(mPosition, completeVideoHolder);
			}
				break;
			default:
				break;
			}
		} else {
			// Reused row: it keeps its holder, and binding overwrites the text and images left by
			// the row it last showed.
			switch (itemType) {
			case TYPE_DOWNLOAD_GOING_ITEM: {
				DownloadGoingVideoHolder goingVideoHolder = (DownloadGoingVideoHolder) convertView.getTag();
				bindGoingVideoView(position, goingVideoHolder);
			}
				break;

			case TYPE_DOWNLOAD_COMPLETE_ITEM: {
				DownloadCompleteVideoHolder completeVideoHolder = (DownloadCompleteVideoHolder) convertView.getTag();
				int mPosition = 0;
				if (videoDownloadGoingList != null) {
					mPosition = position - videoDownloadGoingList.size();
				} else {
					mPosition = position;
				}
				bindCompleteVideoView(mPosition, completeVideoHolder);
			}
				break;
			default:
				break;
			}

		}

		return convertView;
	}

	/**
	 * Takes an index into the finished list, not a list position. Missing keys fall back to the
	 * loading drawable, an empty title and a duration of 0. Any exception is printed and
	 * swallowed, so the row keeps whatever it showed before.
	 */
	private void bindCompleteVideoView(int position, DownloadCompleteVideoHolder completeVideoHolder) {

		try {
			if (videoDownloadCompleteList != null) {
				Map<String, Object> videoMap = TypeUtil.getMap(videoDownloadCompleteList.get(position), null);
				if (videoMap != null) {
					completeVideoHolder.item_video_deleted_cb.setVisibility(View.GONE);

					String vPosterThumbUri = TypeUtil.getString(videoMap.get("thumbnail_poster_uri"),
							"drawable://" + Integer.toString(R.drawable.bg_video_poster_loading));
					setImageView(completeVideoHolder.item_video_post_iv, vPosterThumbUri,
							R.drawable.bg_video_poster_loading);
					completeVideoHolder.item_video_post_iv.setLayoutParams(posterParams);

					String vVideoTitle = TypeUtil.getString(videoMap.get("title"), "");
					completeVideoHolder.item_video_title_tv.setText(vVideoTitle);

					int vVideoDuration = TypeUtil.getInteger(videoMap.get("duration"), 0);
					completeVideoHolder.item_video_duration_tv.setText(StringUtils.generateTime(vVideoDuration));

					completeVideoHolder.item_video_download_progress_container_rl.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Poster and duration come from the holder's additional argument map, and the title from the
	 * holder itself. Binding ends by attaching the row to its live download, and exceptions are
	 * printed and swallowed.
	 */
	private void bindGoingVideoView(int position, DownloadGoingVideoHolder goingVideoHolder) {

		try {
			if (videoDownloadGoingList != null) {
				FileDownloadHolder fileHolder = videoDownloadGoingList.get(position);
				Map<String, Object> additionalVideoMap = fileHolder.getAdditionalArgsMap();
				if (fileHolder != null) {
					goingVideoHolder.item_video_deleted_cb.setVisibility(View.GONE);

					String vPosterThumbUri = TypeUtil.getString(additionalVideoMap.get("thumbnail_poster_uri"),
							"drawable://" + Integer.toString(R.drawable.bg_video_poster_loading));
					setImageView(goingVideoHolder.item_video_post_iv, vPosterThumbUri,
							R.drawable.bg_video_poster_loading);
					goingVideoHolder.item_video_post_iv.setLayoutParams(posterParams);

					String vVideoTitle = fileHolder.getDownloadTitle();
					goingVideoHolder.item_video_title_tv.setText(vVideoTitle);

					int vVideoDuration = TypeUtil.getInteger(additionalVideoMap.get("duration"), 0);
					goingVideoHolder.item_video_duration_tv.setText(StringUtils.generateTime(vVideoDuration));

					// Runs on every bind, so a recycled row is moved from its old download to this
					// one.
					goingVideoHolder.initDownloadVideoProgress(fileHolder);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Holder for one in-progress row view. It remembers which downloader it listens to, so a
	 * recycled view stops getting updates meant for its previous row.
	 */
	class DownloadGoingVideoHolder {
		/**
		 * Message codes sent by the download callback and handled by the Handler below.
		 */
		public static final int MSG_DOWNLOAD_COMPLETE = 2;
		public static final int MSG_SPEED_CHANGE_VIDEO_DOWNLOAD = 1;
		public static final int MSG_PROGRESS_CHANGE_DOWNLOAD = 0;
		ImageView item_video_post_iv;
		TextView item_video_title_tv;
		TextView item_video_duration_tv;
		TextView item_video_download_speed_tv;
		ProgressBar item_video_download_progress_pb;
		/**
		 * Callback currently registered on currentDownloader; the two are always replaced together
		 * in initDownloadVideoProgress.
		 */
		private FileDownloader.FileDownloadCallback currentCallback;
		private FileDownloader currentDownloader;
		CheckBox item_video_deleted_cb;
		RelativeLayout item_video_download_progress_container_rl;

		@SuppressLint("HandlerLeak")
		private Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_PROGRESS_CHANGE_DOWNLOAD:
					Bundle bundle = (Bundle) msg.obj;
					// Keys match those written in onProgressChange; a missing key reads as 0.
					int progress = bundle.getInt("progress", 0);
					int maxProgress = bundle.getInt("max_progress", 0);

					// Max is set before progress because ProgressBar clamps progress to the
					// current max: with an old max of 100, a new progress of 3000 out of 5000
					// would show as 100.
					item_video_download_progress_pb.setMax(maxProgress);
					item_video_download_progress_pb.setProgress(progress);
					break;
				case MSG_SPEED_CHANGE_VIDEO_DOWNLOAD:
					String speed = (String) msg.obj;
					item_video_download_speed_tv.setText(speed);
					break;

				case MSG_DOWNLOAD_COMPLETE:

					item_video_download_progress_container_rl.setVisibility(View.GONE);
					// Tells the adapter's owner first, then shows a short success message.
					performOnVideoDownloadComplete();
					Toast.makeText(context, context.getString(R.string.offline_view_buffer_download_success),
							Toast.LENGTH_SHORT).show();
					break;
				}
			};
		};

		/**
		 * Shows the progress area and looks up the live downloader by download ID. If the lookup
		 * finds nothing, no listener is attached and the bar keeps its last values.
		 */
		public void initDownloadVideoProgress(FileDownloadHolder downloadHolder) {
			item_video_download_progress_container_rl.setVisibility(View.VISIBLE);

			FileDownloader goingDownloader = FileDownloaderManager.getInstance()
					.getDownloadTask(downloadHolder.getDownloadID());
			// Same downloader already carrying this holder's callback: nothing to do, and
			// registering again would duplicate every update.
			if (goingDownloader != null && goingDownloader == currentDownloader && currentCallback != null) {
				return;
			}
			if (currentDownloader != null) {
				// currentCallback is non-null whenever currentDownloader is, since both are set in
				// this method.
				currentDownloader.removeFileDownloadCallback(currentCallback);
			}
			currentDownloader = goingDownloader;
			// Cleared so a missing downloader never pairs with the old callback.
			currentCallback = null;
			if (goingDownloader != null) {
				currentCallback = new FileDownloader.FileDownloadCallback() {

					@Override
					public void onStop(FileDownloadHolder data) {
					}

					@Override
					public void onStart(FileDownloadHolder data) {

					}

					@Override
					public void onSpeedChange(FileDownloadHolder data) {
						// Message.obtain takes a message from the shared pool instead of
						// allocating.
						Message msg = Message.obtain();
						msg.what = MSG_SPEED_CHANGE_VIDEO_DOWNLOAD;
						msg.obj = data.getCurDownloadSpeed();
						handler.sendMessage(msg);
					}

					@Override
					public void onProgressChange(FileDownloadHolder data) {
						Message msg = Message.obtain();
						msg.what = MSG_PROGRESS_CHANGE_DOWNLOAD;
						Bundle bundle = new Bundle();
						bundle.putInt("progress", data.getCurProgress());
						bundle.putInt("max_progress", data.getTotalByte());
						msg.obj = bundle;
						handler.sendMessage(msg);
					}

					@Override
					public void onPause(FileDownloadHolder data) {
						Message msg = Message.obtain();
						msg.what = MSG_SPEED_CHANGE_VIDEO_DOWNLOAD;
						// Pause and resume write a fixed status text into the speed field, which
						// the next speed update overwrites.
						msg.obj = "已暂停";
						handler.sendMessage(msg);
					}

					@Override
					public void onResume(FileDownloadHolder data) {
						Message msg = Message.obtain();
						msg.what = MSG_SPEED_CHANGE_VIDEO_DOWNLOAD;
						msg.obj = "下载中";
						handler.sendMessage(msg);
					}

					@Override
					public void onComplete(FileDownloadHolder data) {
						// Completion sends only the code; the Handler hides the progress area and
						// notifies the owner.
						handler.sendEmptyMessage(MSG_DOWNLOAD_COMPLETE);
				}
			};
				// Registered only after currentCallback is assigned, so the stored pair matches
				// what the downloader holds.
				goingDownloader.addFileDownloadCallback(currentCallback);
			}
		}
	}

	/**
	 * Holder for finished rows; they have no progress and no listener.
	 */
	class DownloadCompleteVideoHolder {
		ImageView item_video_post_iv;
		TextView item_video_title_tv;
		TextView item_video_duration_tv;
		CheckBox item_video_deleted_cb;
		RelativeLayout item_video_download_progress_container_rl;
	}

	/**
	 * Replaces any earlier callback; passing null turns notification off.
	 */
	public void setVideoDownloadCallBack(VideoDownloadCallBack callback) {
		this.callback = callback;
	}

	/**
	 * 视频下载完成时调用
	 */
	private void performOnVideoDownloadComplete() {
		if (callback != null) {
			callback.onVideoDownloadComplete();
		}
	}
}
