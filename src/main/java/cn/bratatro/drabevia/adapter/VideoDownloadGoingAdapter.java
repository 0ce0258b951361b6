/*
 * Backs a list of in-progress video downloads, building each row from a FileDownloadHolder and
 * linking that row to the live FileDownloader found by download ID in FileDownloaderManager.
 * getView recycles rows through ViewHolder, and bindView fills the title, poster, duration and
 * optional delete checkbox. The holder then registers a fresh download callback. Callbacks post
 * Messages to the holder's Handler, which updates progress and speed on the thread that built it
 * and forwards completion and stop events to the registered VideoDownloadCallBack. Delete mode is
 * a flag read at bind time, so it takes effect on the next redraw.
 */
package cn.bratatro.drabevia.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bratatro.common.util.StringUtils;
import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.drabevia.video.FileDownloadHolder;
import cn.bratatro.drabevia.video.FileDownloader;
import cn.bratatro.drabevia.video.FileDownloaderManager;
import cn.bratatro.drabevia.video.VideoControlHolder;

import com.drabevia.android.app.R;

import java.util.List;
import java.util.Map;

public class VideoDownloadGoingAdapter extends KsBaseAdapter {
	private Context  context;
	private List<FileDownloadHolder> videoList;        //下载列表
	private RelativeLayout.LayoutParams   posterParams; //海报图片的参数
	private boolean isDeleteMode ;                                       //是否为删除模式
	private VideoDownloadCallBack   callback ;         //视频下载接口
	
	public VideoDownloadGoingAdapter(Context context, List<FileDownloadHolder> videoList) {
		super(context);
		this.context = context;
		
		this.videoList = videoList;
		isDeleteMode = false;
		
		// Poster sizing needs window metrics, so it only happens for an Activity context;
		// otherwise posterParams stays null.
		if( context != null  &&  context instanceof  Activity ){
			DisplayMetrics   outMetrics = new DisplayMetrics();
			((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
			
			//设置宽视频海报宽度，高自适应
			int videoListItemWidth = outMetrics.widthPixels/3;
			// Height follows a 16:9 ratio with integer division: a 1080-pixel-wide screen gives a
			// width of 360 and a height of 360*9/16 = 202.
			int videoListItemHeight = videoListItemWidth*9/16;
			posterParams =  new RelativeLayout.LayoutParams(videoListItemWidth, videoListItemHeight);
			posterParams.addRule(RelativeLayout.CENTER_VERTICAL);
			// Places the poster to the right of the delete checkbox and centres it vertically;
			// this one params object is shared by every row.
			posterParams.addRule(RelativeLayout.RIGHT_OF, R.id.item_offline_view_delete_cb);		
			
		}
	}

	@Override
	public int getCount() {
		// Returns 0 while the list is null, so an adapter built without data shows an empty list.
		int    count = 0;
		if( videoList != null ){
			count = videoList.size();
		}
		return count;
	}

	@Override
	public FileDownloadHolder getItem(int position) {
		return videoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they do not stay with an item when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder     holder = null;
		
		// Views are inflated and looked up once; recycled rows reuse the ViewHolder stored in the
		// tag, including its Handler and current download callback.
		if( convertView == null ){
			convertView = View.inflate(context, R.layout.item_offline_view_list, null);
			holder = new ViewHolder();
			
			holder.item_video_post_iv = (ImageView)convertView.findViewById(R.id.item_offline_view_post_iv);
			holder.item_video_title_tv = (TextView)convertView.findViewById(R.id.item_offline_view_list_title_tv);
			holder.item_video_duration_tv = (TextView)convertView.findViewById(R.id.item_offline_view_list_video_duration_tv);
			holder.item_video_download_speed_tv = (TextView)convertView.findViewById(R.id.item_offline_view_list_download_speed_tv);
			holder.item_video_download_progress_pb = (ProgressBar)convertView.findViewById(R.id.item_offline_view_list_download_progress_pb);
			holder.item_video_deleted_cb = (CheckBox)convertView.findViewById(R.id.item_offline_view_delete_cb);
			holder.item_video_download_progress_container_rl = (RelativeLayout)convertView.findViewById(R.id.item_offline_view_list_download_progress_container_rl);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		// Binding runs for both new and recycled rows, and this is what moves a recycled row's
		// callback to the download at the new position.
		bindView(position, holder);
		return convertView;
	}

	
	private void bindView(int position, ViewHolder   holder){
		FileDownloadHolder fileHolder = videoList.get(position);  
		Map<String , Object> additionalVideoMap = fileHolder.getAdditionalArgsMap();  //附加视频信息
		
		// In delete mode the checkbox mirrors the selection kept on the item's VideoControlHolder,
		// so checks survive scrolling; outside delete mode the checkbox takes no space.
		if( isDeleteMode ){
			VideoControlHolder   controlHolder = fileHolder.getVideoControlHolder();
			if( controlHolder != null ){
				boolean   isDeleteModeTmp = controlHolder.isVideoSelectDeleted();
				holder.item_video_deleted_cb.setChecked(isDeleteModeTmp );
				holder.item_video_deleted_cb.setVisibility(View.VISIBLE);
			}
			
		}else{
			holder.item_video_deleted_cb.setVisibility(View.GONE);
		}
		
		String   vPosterThumbUri = TypeUtil.getString(additionalVideoMap.get("thumbnail_poster_uri"),  "drawable://"+ Integer.toString(R.drawable.bg_video_poster_loading));		
		setImageView( holder.item_video_post_iv , vPosterThumbUri, R.drawable.bg_video_poster_loading);	
		holder.item_video_post_iv.setLayoutParams(posterParams);
		
		
		String  vVideoTitle = fileHolder.getDownloadTitle();
		holder.item_video_title_tv.setText(vVideoTitle);	
		
		// 0 is the fallback handed to TypeUtil.getInteger when the extra-info map gives no usable
		// duration.
		int   vVideoDuration = TypeUtil.getInteger(additionalVideoMap.get("duration"), 0);
		holder.item_video_duration_tv.setText(StringUtils.generateTime(vVideoDuration));	
		
		// Re-registers this row's progress listener on the download at this position; see
		// ViewHolder.initDownloadVideoProgress.
		holder.initDownloadVideoProgress(videoList.get(position));
	}
	
	
	public boolean isDeleteMode(){
		return isDeleteMode;
	}
	
	/**
	 * Only stores the flag; rows reflect it after the list calls getView again, for example after
	 * notifyDataSetChanged.
	 */
	public void setDeleteMode(boolean  isDeleteMode){
		this.isDeleteMode = isDeleteMode;
	}
	
	
	/**
	 * Holds a row's views plus the Handler and callback that feed live download state into them;
	 * one instance stays with its recycled row view for that view's whole life.
	 */
	public class ViewHolder{
		ImageView item_video_post_iv;                         //视频海报
		TextView  item_video_title_tv;                          //视频标题
		TextView  item_video_duration_tv;                    //视频时长
		TextView  item_video_download_speed_tv;         //视频下载速度
		
		CheckBox   item_video_deleted_cb;                 //视频是否选中删除(多选)
		ProgressBar item_video_download_progress_pb;  //下载进度
		RelativeLayout item_video_download_progress_container_rl;      //下载进度 + 速度
		
		/**
		 * Message codes shared by the download callbacks and the handler below;
		 * MSG_SPEED_CHANGE_VIDEO_DOWNLOAD also carries the pause and resume status text.
		 */
		public static final  int MSG_PROGRESS_CHANGE_DOWNLOAD  = 0;
		public static final  int MSG_SPEED_CHANGE_VIDEO_DOWNLOAD = 1;
		public static final   int  MSG_DOWNLOAD_COMPLETE   = 2;
		public static final   int  MSG_DOWNLOAD_STOP   = 3;
		
		/**
		 * The one callback still allowed to update this row. It is volatile so a callback running
		 * on another thread sees the value set by initDownloadVideoProgress.
		 */
		private volatile FileDownloader.FileDownloadCallback activeCallback;   //当前行绑定的下载回调
		
		@SuppressLint("HandlerLeak")
		private Handler handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case MSG_PROGRESS_CHANGE_DOWNLOAD:
					//下载进度发生变化
					Bundle  bundle = (Bundle)msg.obj;
					int progress =  bundle.getInt("progress" , 0);
					int maxProgress = bundle.getInt("max_progress",0);
					
					// Max is set before progress because ProgressBar clamps progress to the
					// current max: with an old max of 100, setting 500 of 1000 first would show
					// 100.
					item_video_download_progress_pb.setMax(maxProgress);
					item_video_download_progress_pb.setProgress(progress);
					break;
				case MSG_SPEED_CHANGE_VIDEO_DOWNLOAD:
					//下载速度发生变化
					String   speed = (String)msg.obj;
					item_video_download_speed_tv.setText(speed);
					break;
				case MSG_DOWNLOAD_COMPLETE:
					//下载完成
					if( msg.arg1 == 1 ){
						item_video_download_progress_container_rl.setVisibility(View.GONE);
					}
					performOnVideoDownloadComplete();
					showToast(context.getString(R.string.offline_view_buffer_download_success));
					break;
				case MSG_DOWNLOAD_STOP:
					String   videoId = (String)msg.obj;
					performOnVideoDownloadStop(videoId);
					break;
				}
			}
		};
		
		public void  initDownloadVideoProgress( FileDownloadHolder  downloadHolder ){
			item_video_download_progress_container_rl.setVisibility(View.VISIBLE);
			// Cleared first so that, if no task exists for this ID, callbacks registered earlier
			// by this row are ignored from now on.
			activeCallback = null;
			FileDownloader  downloader = FileDownloaderManager.getInstance().getDownloadTask(
							downloadHolder.getDownloadID());
			if( downloader != null ){
				// The assignment inside the argument makes this new callback the active one before
				// the downloader receives it.
				downloader.setFileDownloadCallback(activeCallback = new  FileDownloader.FileDownloadCallback() {

					@Override
					public void onStart(FileDownloadHolder downloadHolder) {
						
					}


					@Override
					public void onSpeedChange(FileDownloadHolder downloadHolder) {
						// Drops updates from a callback this row has since replaced, so an earlier
						// download's speed cannot overwrite a recycled row.
						if( this != activeCallback ) return;
						Message   msg = Message.obtain();
						msg.what = MSG_SPEED_CHANGE_VIDEO_DOWNLOAD;
						msg.obj = downloadHolder.getCurDownloadSpeed();
						handler.sendMessage(msg);
					}
					
					@Override
					public void onStop(FileDownloadHolder downloadHolder) {
						// Stop has no ownership check: the download ID is forwarded to the
						// adapter's listener even if this row now shows another item.
						Message   msg = Message.obtain();
						msg.what = MSG_DOWNLOAD_STOP;
						msg.obj = downloadHolder.getDownloadID();
						handler.sendMessage(msg);
					}
					
					@Override
					public void onProgressChange(FileDownloadHolder downloadHolder) {
						if( this != activeCallback ) return;
						//进度发生变化，大小byte为单位。
						Message   msg = Message.obtain();
						msg.what = MSG_PROGRESS_CHANGE_DOWNLOAD;
						Bundle    bundle =  new Bundle();
						bundle.putInt("progress", downloadHolder.getCurProgress());
						// Both values come straight from the holder in bytes, and the handler uses
						// them as the bar's max and progress as they are.
						bundle.putInt("max_progress", downloadHolder.getTotalByte());
						msg.obj = bundle;
						handler.sendMessage(msg);
						
					}
					
					@Override
					public void onPause(FileDownloadHolder downloadHolder) {
						 Log.i("zsl", "onPause()");
						 if( this != activeCallback ) return;
						 	Message   msg = Message.obtain();
							msg.what = MSG_SPEED_CHANGE_VIDEO_DOWNLOAD;
							// Pause and resume reuse the speed message, so their status text
							// replaces the speed in the same TextView until the next speed update.
							msg.obj = "已暂停";
							handler.sendMessage(msg);
					}
					
					@Override
					public void onResume(FileDownloadHolder downloadHolder) {
						 Log.i("zsl", "onResume()");
						 if( this != activeCallback ) return;
						    Message   msg = Message.obtain();
							msg.what = MSG_SPEED_CHANGE_VIDEO_DOWNLOAD;
							msg.obj = "下载中";
							handler.sendMessage(msg);
					}
					
					@Override
					public void onComplete(FileDownloadHolder downloadHolder) {
						    Message   msg = Message.obtain();
						    msg.what = MSG_DOWNLOAD_COMPLETE;
						    msg.arg1 = ( this == activeCallback ) ? 1 : 0;
						    handler.sendMessage(msg);
					}
				});
			}	
		}
	}

	
   // ---------------------------- 接口相关方法  ----------------------------
	public  interface   VideoDownloadCallBack{
		public void  onVideoDownloadComplete();
		public void  onVideoDownloadStop(String videoId);
	}
	
	/**
	 * Receives completion and stop events from every row; until a callback is set, the perform
	 * methods below drop those events.
	 */
	public void    setVideoDownloadCallBack( VideoDownloadCallBack   callback ){
		this.callback = callback;
	}
	 
	private void   performOnVideoDownloadStop(String videoId){
		if( callback != null ){
			callback.onVideoDownloadStop(videoId);
		}
	}
	
	private void  performOnVideoDownloadComplete(){
		if( callback != null){
			callback.onVideoDownloadComplete();
		}
	}
}
