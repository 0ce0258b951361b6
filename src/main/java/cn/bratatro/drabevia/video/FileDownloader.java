/*
 * Drives one file download. It wraps a FileDownloadUtil2 thread, passes its events to one main
 * callback plus a list of added callbacks, and keeps an offline record in the content provider up
 * to date. The constructor runs prepare(), which starts the notification service for the task,
 * creates the thread paused, sets the holder's local path and queues the file, so start() is still
 * needed before data flows. pause, resume and stop notify callbacks themselves, while the thread's
 * listener forwards start, speed, progress and completion. Completion and stop both remove the
 * task from FileDownloaderManager.
 */
package cn.bratatro.drabevia.video;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import cn.bratatro.common.component.ImageLoaderFileNameGenerator;
import cn.bratatro.common.util.NetworkUtil;
import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.drabevia.MyApplication;
import cn.bratatro.drabevia.util.FileDownloadUtil2;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Abstract  : Handles the download of a single file
 */
public class FileDownloader {
	
	
	
	private Context context;
	private FileDownloadHolder downloadHolder;
	 /**
     * Description : external FileGoingCallback
     */
    private FileDownloadCallback mVideoDownloadGoingCallback;
	/**
	 * Description : download thread
	 */
	private FileDownloadUtil2 downloadThread;
	/**
	 * Description : whether open an notification
	 */
	private boolean isOpenNotification = true;
	/**
	 * Description : whether ready of downloader (whether complete initialization)
	 */
	private boolean isReady = false;
	
	 /**
     * Description : whether network is normal 
     */
    private boolean isNetworkReady = true;
	
	/**
	 * Description : Callbacks downloads callback connection
	 */
	private List<FileDownloadCallback> callbackList;

	
	/**
	 * Both arguments must be non-null for prepare() to do anything; otherwise isReady stays false
	 * and start() does nothing.
	 */
	public FileDownloader(Context context, FileDownloadHolder downloadHolder) {
		this.context = context;
		this.downloadHolder = downloadHolder;
		prepare();
	}
	
	/**
	 * Also called by resume() after a pause while offline. That replaces downloadThread with a new
	 * one and sends the service start again.
	 */
	private void prepare() {
		// Create the download thread in paused state
		if (context != null && downloadHolder != null) {
			//  To begin service
			FileDownloadServiceManager.getInstance().startService(context, downloadHolder.getDownloadID());
			
			downloadThread = new FileDownloadUtil2(context, downloadHolder);
			downloadThread.pauseDownload();
			downloadThread.setOnDownLoadListener(new MyOnDownloadListener());
			// The path is set on the holder before downloadFile, and recordToLocal later stores
			// the same value.
			downloadHolder.setFileDownloadPath(getLocalFilePath(downloadHolder.getFileDownloadUrl()));
			downloadThread.downloadFile(downloadHolder.getFileDownloadUrl(), downloadHolder.getFileDownloadPath());	
			// Set last, so the listener's onStart reports only once every step above has run.
			isReady = true;
		}	
	}
	
	public void start() {
		 if (isReady) {
			 downloadThread.resumeDownload();
		 }
	}
	
	/**
	 * The network is checked first so resume() can tell whether this pause happened offline.
	 * Example: pausing with no network sets isNetworkReady to false, and the next resume()
	 * rebuilds the thread through prepare().
	 */
	public void pause() {
		if (!NetworkUtil.isNetworkAvaliable(context)) {
			isNetworkReady = false;
		} else {
			isNetworkReady = true;
		}
		downloadThread.pauseDownload();
		if (mVideoDownloadGoingCallback != null) {
			mVideoDownloadGoingCallback.onPause(downloadHolder);
		}
		
		// Both the main callback and every added one hear onPause here; the thread listener's own
		// onPause does nothing.
		if (callbackList != null) {
			for (FileDownloadCallback callback : callbackList) {
				if (downloadHolder != null && callback != null) {
					callback.onPause(downloadHolder);					
				}
			}
		}
	}
	
	/**
	 * Description : prepares the download again if the network was unavailable at the last pause
	 */
	public void resume() {
		if (!isNetworkReady) {
			isNetworkReady = !isNetworkReady;
			prepare();
		}
		// When prepare() has just run, this resumes the newly created thread.
		downloadThread.resumeDownload();
		if (mVideoDownloadGoingCallback != null) {
			mVideoDownloadGoingCallback.onResume(downloadHolder);
		}
		
		if (callbackList != null) {
			for (FileDownloadCallback callback : callbackList) {
				if (downloadHolder != null && callback != null) {
					callback.onResume(downloadHolder);					
				}
			}
		}
	}
	
	/**
	 * After notifying callbacks, asks the service to cancel this download's notification and
	 * removes the task from FileDownloaderManager.
	 */
	public void stop() {
		downloadThread.stopDownload();
		if (mVideoDownloadGoingCallback != null) {
			mVideoDownloadGoingCallback.onStop(downloadHolder);
		}
		
		if (callbackList != null) {
			for (FileDownloadCallback callback : callbackList) {
				if (downloadHolder != null && callback != null) {
					callback.onStop(downloadHolder);					
				}
			}
		}
		
		// An id of 0, meaning none was assigned, is ignored by the receiver.
		FileDownloadServiceManager.getInstance().cancelNotificationService(context, downloadHolder.getNotifiID());
		FileDownloaderManager.getInstance().removeTask(downloadHolder.getDownloadID());
	}
	
	public boolean isOpenNotification() {
		return isOpenNotification;
	}
	
	public void setOpenNotification(boolean isOpenNotification) {
		this.isOpenNotification = isOpenNotification;
	}
	
	public FileDownloadHolder getDownloadHolder() {
		return downloadHolder;
	}
	
	public void setDownloadHolder(FileDownloadHolder downloadHolder) {
		this.downloadHolder = downloadHolder;
	}
	
    public void setFileDownloadCallback(FileDownloadCallback videoDownloadGoingCallback) {
		this.mVideoDownloadGoingCallback = videoDownloadGoingCallback;
		
	}
	
	
	/**
	 * Null is ignored, and a callback already present by equals() is not added a second time.
	 */
	public void addFileDownloadCallback(FileDownloadCallback callback) {
		if (callbackList == null) {
			callbackList = new ArrayList<FileDownloader.FileDownloadCallback>();
		}
		if (!callbackList.contains(callback) && callback != null) {			
			callbackList.add(callback);		
		}
		
	}
	
	/**
	 * Returns true only when the callback was in the list and has been removed.
	 */
	public boolean removeFileDownloadCallback(FileDownloadCallback callback) {
		boolean isRemoveSuccessed = false;
		if (callbackList != null && callback != null) {
			if (callbackList.contains(callback)) {
				callbackList.remove(callback);
				isRemoveSuccessed = true;
			} 
		}
		return isRemoveSuccessed;
	}
	
	public int getFileDownloadCallbackSize() {
		int size = 0;
		if (callbackList != null) {
			size = callbackList.size();
		}
		return size;
	}


	
	/**
	 * Description : callback when file change
	 *
	 */
	public interface FileDownloadCallback{
		public void onStart(FileDownloadHolder f);
		public void onProgressChange(FileDownloadHolder f);
		public void onSpeedChange(FileDownloadHolder f);
		public void onPause(FileDownloadHolder f);
		public void onStop(FileDownloadHolder f);
		public void onComplete(FileDownloadHolder f);
		public void onResume(FileDownloadHolder f);
	}
	
	
	/**
	 * Description : builds the local file path for the given url in the configured download directory
	 * @param url
	 * @return the local path, or null if url is empty or no download location is set
	 */
	private String getLocalFilePath(String url) {		
		// An empty url gives a null path, and prepare() stores that null on the holder.
		if (null == url || TextUtils.isEmpty(url)) {
			return null;
		}
		
		// obtain download setting
		final int downloadLocation = MyApplication.getInstance(context).getVideoDownloadLocation(); 
		// A negative setting means no location is configured.
		if (downloadLocation < 0) {
			Log.e("FileDownloadManager", "error　：download location is null");
			return null;
		}
		// Use specify directory
		File cacheDir = VideoDownloadCacheDir.getCacheDir(context, "Download", downloadLocation);
		// The fallback location (auto) is saved, so later calls use it directly.
		if (null == cacheDir || !cacheDir.exists()) {
			// Fall back to the default location
			final int downLocation = VideoDownloadCacheDir.DOWNLOAD_LOCATION_AUTO;
			cacheDir = VideoDownloadCacheDir.getCacheDir(context, "Download", downLocation);
			
			MyApplication.getInstance(context).setVideoDownloadLocation(downLocation);
		}
		
		// The file name is generated from the url, so the result is the directory plus one
		// segment, for example <cacheDir>/<generated name>.
		String md5Name = new ImageLoaderFileNameGenerator().generate(url);
		return cacheDir.toString() + "/" + md5Name;
	}
	
	/**
	 * Description : report to database (internal method)
	 */
	private void recordToLocal(FileDownloadHolder f) {
		//insert or update database
		ContentResolver contentResolver = context.getContentResolver();
	    // Insert or update keyed by download id: the query on offline/<id> decides which. An
	    // existing row gets only length, state, path and a new timestamp. A new row also gets
	    // title, posters and duration from the extra map, plus the notification id and total size.
	    ContentValues values = new ContentValues();
	    Cursor cursor = contentResolver.query(Uri.parse("content://cn.bratatro.drabevia.provider.UserVideoDatabaseProvider"
                + "/offline/" + f.getDownloadID()), new String[]{"id"}, null, null, null);
	    // A local time of 14 digits, from year down to seconds, written on both update and insert.
	    values.put("create_record_time", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
	    if (cursor.getCount() > 0) { // exits record, udpate operation
	        values.put("video_download_length", f.getCurReadByte());
	        values.put("video_download_state", f.getDownloadState());
	        values.put("video_download_path", f.getFileDownloadPath());
	        contentResolver.update(Uri.parse("content://cn.bratatro.drabevia.provider.UserVideoDatabaseProvider"
	                + "/offline/" + f.getDownloadID()), values, null, null);
	    } else { // Not exists record, insert operation
	    	String title = "";
	    	String thumbnailPosterUri = "";
	    	String middlePosterUri = "";
	    	int duration = 0;
	    	
			if (f.getAdditionalArgsMap() != null) {
				title =  TypeUtil.getString(f.getAdditionalArgsMap().get("title"), "");
				thumbnailPosterUri =  TypeUtil.getString(f.getAdditionalArgsMap().get("thumbnail_poster_uri"), "");
				middlePosterUri =  TypeUtil.getString(f.getAdditionalArgsMap().get("middle_poster_uri"), "");
				duration =  TypeUtil.getInteger(f.getAdditionalArgsMap().get("duration"), Integer.valueOf(0));
			}
	    	
			values.put("id", f.getDownloadID());
			values.put("title", title);
			values.put("thumbnail_poster_uri", thumbnailPosterUri);
			values.put("middle_poster_uri", middlePosterUri);
			values.put("duration", duration);
			values.put("video_download_path", f.getFileDownloadPath());
	        values.put("video_download_length", f.getCurReadByte());
	        values.put("video_download_state", f.getDownloadState());
	        values.put("video_download_notification_id", f.getNotifiID());
	        values.put("video_size", f.getTotalByte());
	        contentResolver.insert(Uri.parse("content://cn.bratatro.drabevia.provider.UserVideoDatabaseProvider/offline/"), values);
	    }
	    // Placed after the if/else, so the cursor is closed on both branches.
	    cursor.close();
	}
	
	
	/**
	 * Description :  FileDownloaderHolder callback class processing, to handle some operations when asynchronous callback
	 */
	private class MyOnDownloadListener implements FileDownloadUtil2.OnDownLoadListener{
		
		@Override
		public void onStart(FileDownloadHolder f) {
			
			 // Only notify once the downloader has been prepared
			 if (isReady) {
				 if (mVideoDownloadGoingCallback != null) {
					 mVideoDownloadGoingCallback.onStart(f);
				 }
				 
				 if (null != callbackList) {
					 for (FileDownloadCallback callback : callbackList) {
						 if (callback != null) {
							 callback.onStart(f);
						 }
					 }					 
				 }
				 // Written after the callbacks. The first start inserts the row and later starts
				 // update it.
				 recordToLocal(f);
			 }
		}
		
		@Override
		public void onSpeedChange(FileDownloadHolder f) {
			// Speed and progress events are only forwarded to callbacks; they do not write to the
			// database.
			if (mVideoDownloadGoingCallback != null) {
				mVideoDownloadGoingCallback.onSpeedChange(f);
			}
			if (null != callbackList) {
				for (FileDownloadCallback callback : callbackList) {
					if (callback != null) {
						callback.onSpeedChange(f);
					}
				}				
			}
			
		}
		
		@Override
		public void onProgressChange(FileDownloadHolder f) {
			if (mVideoDownloadGoingCallback != null) {
				mVideoDownloadGoingCallback.onProgressChange(f);
			} 
			if (null != callbackList) {							
				for (FileDownloadCallback callback : callbackList) {
					if (callback != null) {
						callback.onProgressChange(f);
					}
				}
			}
			
		}
		
		/**
		 * Empty because FileDownloader.pause() and stop() notify callbacks directly.
		 */
		@Override
		public void onPause(FileDownloadHolder f) {
		}
		
		@Override
		public void onStop(FileDownloadHolder f) {
		}
		
		@Override
		public void onComplete(FileDownloadHolder f) {
			
			// Unregisters before recording and notifying; the service's callback then replaces the
			// progress notification (same id) with the finished one.
			FileDownloaderManager.getInstance().removeTask(f.getDownloadID());
			
			// Written before callbacks run, so the stored length and state are current when
			// listeners are told.
			recordToLocal(f);
			
			if (mVideoDownloadGoingCallback != null) {
				mVideoDownloadGoingCallback.onComplete(f);
			}
			
			if (callbackList != null) {
				for (FileDownloadCallback callback : callbackList) {
					if (callback != null) {
						callback.onComplete(f);					
					}
				}
			}
			
		}
		@Override
		public void onError(FileDownloadHolder f, String error_info) {
			
			// A failed download stops as a paused one: the callbacks show it paused, and a resume
			// tries again from the bytes on disk.
			Log.e("dltrace", "error_info : " + error_info);
			pause();
			
		}
		
	}
	
	
	
}
