/*
 * Restarts unfinished video downloads when the device has a network connection. checkAutoDownload
 * reads the user's auto-download setting and the number of tasks already in FileDownloaderManager.
 * Existing tasks are resumed, while an empty registry is rebuilt by resumeDownload from offline
 * records held by a content provider. For each record it asks the server for current video
 * details, and in the async callback it builds a FileDownloadHolder and FileDownloader, registers
 * it, and starts it only when auto-download is on. isAutoDownload and downloadVideoSize are shared
 * between these steps, so checkAutoDownload is expected to set them before the callbacks read
 * them.
 */
package cn.bratatro.drabevia.video;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import cn.bratatro.common.conn.CommonAsyncConnector;
import cn.bratatro.common.conn.CommonRequest;
import cn.bratatro.common.conn.IConnectorToRenderListener;
import cn.bratatro.common.util.NetworkUtil;
import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.common.util.Validator;
import cn.bratatro.drabevia.MyApplication;
import cn.bratatro.drabevia.constant.APIKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 判断用户设置断点续传类
 *
 */
public class VideoAutoDownload {
    
    /**
     * Count passed to the toast. It is first the registry size in checkAutoDownload, then replaced
     * by the number of local records in resumeDownload.
     */
    private int downloadVideoSize;

	private Context context ;
    /**
     * Copied from the application setting in checkAutoDownload. It decides whether rebuilt tasks
     * start at once and which action state they get.
     */
    private boolean isAutoDownload;
    
    public VideoAutoDownload(Context context) {
    	this.context = context;
    }
    
    /**
     * Cases: auto on with 3 registered tasks resumes all 3 and shows the toast. Auto on with none
     * rebuilds from local data. Auto off with none still rebuilds but starts nothing. Auto off
     * with existing tasks leaves them untouched. Without network nothing happens.
     */
    public void checkAutoDownload(){
    	if(NetworkUtil.isNetworkAvaliable(context)) {
    		isAutoDownload = MyApplication.getInstance(context).isDownloadVideoAuto();
    		downloadVideoSize = FileDownloaderManager.getInstance().getDownloadTaskQueue().size();
			if (isAutoDownload) {
				if (downloadVideoSize > 0) {
					FileDownloaderManager.getInstance().resumeAllDownload();
					showAutoDownloadMessage(downloadVideoSize);
				} else {
					resumeDownload();
				}
			} else {
				if (downloadVideoSize <= 0) {
					resumeDownload();
				}
			}
	  	}
    }
    
    /**
     * Each valid record sends its own asynchronous request, so tasks are registered in the order
     * responses arrive. With auto-download on, a toast is posted once per started task.
     */
    public void resumeDownload(){
    	List<Map<String, Object>> list = readLocalDownloadData();
    	if(null != list){
    		downloadVideoSize = list.size();
    		for(Map<String, Object> map : list){
    			final Object videoId = map.get("id");
    			final String downloadPath  = TypeUtil.getString(map.get("video_download_path"));
    			// 0 is the fallback passed to TypeUtil when the notification ID column gives no
    			// usable integer.
    			final int notifiID = TypeUtil.getInteger(map.get("video_download_notification_id"), 0);
    			if (Validator.isIdValid(videoId)) {
			    	CommonRequest downloadRequest = new CommonRequest();
		        	downloadRequest.setRequestApiName("/video/fetch");
		        	downloadRequest.setRequestID("REQUEST_ID_VIDEO_FETCH");
		        	downloadRequest.addRequestParam("id", videoId);
		        	downloadRequest.addRequestParam("status", APIKey.VIDEO_AVAILABLE);
		        	CommonAsyncConnector commonAsyncConnector = new CommonAsyncConnector(context);
		        	commonAsyncConnector.setOnlineAvailable(true);
		        	commonAsyncConnector.setToRenderListener(new IConnectorToRenderListener() {

							@Override
							public void toRender(Map<String, Object> message) {
								int status = TypeUtil.getInteger(message.get("status"), -1);
								Map<String, Object> result = TypeUtil.getMap(message.get("result"));
								// Only a response with status 0, a result map and exactly one
								// entry in videos builds a task. Any other response leaves this
								// record without a downloader.
								if(null != result && status == 0){
									List<Map<String , Object>> tempVideoList = TypeUtil.getList(result.get("videos"));
									if (tempVideoList != null && 1 == tempVideoList.size()) {
										Map<String , Object> videoMap = tempVideoList.get(0);
										if (videoMap != null) {
											FileDownloadHolder holder = new FileDownloadHolder();
											holder.setDownloadID(videoId.toString());
				        					holder.setDownloadTitle(TypeUtil.getString(videoMap.get("title"),""));
				        					holder.setFileDownloadUrl(TypeUtil.getString(videoMap.get("original_uri"),""));
				        					holder.setFileDownloadPath(downloadPath);
				        					holder.setNotifiID(notifiID);
				        					holder.setAdditionalArgsMap(videoMap);
				        					
				        					// Auto-download tasks get ACTION_PAUSE and are started
				        					// just below. The others get ACTION_RESUME and are
				        					// only registered. Both kinds are marked as not
				        					// selected for deletion.
				        					VideoControlHolder videoState = holder.getVideoControlHolder();
				        					if(isAutoDownload){
				        						videoState.setVideoSelectDeleted(false);
				        						videoState.setVideoActionState(VideoControlHolder.ACTION_PAUSE);
				        					} else {
				        						videoState.setVideoSelectDeleted(false);
				        						videoState.setVideoActionState(VideoControlHolder.ACTION_RESUME);
				        					}
				        					
				        					FileDownloader downloader = new FileDownloader(context, holder);
				        					// Keyed by the video ID string, so a later record with
				        					// the same ID replaces the earlier downloader.
				        					FileDownloaderManager.getInstance().addTask(videoId.toString(), downloader);
				        					if(isAutoDownload){
				        						FileDownloaderManager.getInstance().startDownload(videoId.toString());
				        						showAutoDownloadMessage(downloadVideoSize);
				        					}
										}
									}
								}
							}
		        	});
		        	commonAsyncConnector.execute(downloadRequest);
		        }
    		}
    	}
    }
    
    /**
     * Reads rows whose video_download_state is 0 and turns each row into a map from column name to
     * value. Only integer and string columns are copied, so null, float and blob columns are
     * absent from the map. Returns null when the cursor has no columns, and an empty list when it
     * has columns but no rows.
     */
    public List<Map<String, Object>> readLocalDownloadData() {
       ContentResolver mResolver = context.getContentResolver();
    	List<Map<String, Object>> localData = null;
       String where = "video_download_state = 0";
       // The null projection returns all columns, and the where clause takes no selection
       // arguments.
       Cursor cursor = mResolver.query(Uri.parse("content://cn.bratatro.drabevia.provider.UserVideoDatabaseProvider/offline/"), null, where, null, null);
       int columnCount = cursor.getColumnCount();
       if(columnCount > 0){
      	 localData = new ArrayList<Map<String,Object>>();
    	 while (cursor.moveToNext()) {
    		 Map<String, Object> listItem = new HashMap<String, Object>();
    		 for (int index = 0; index < columnCount; index++) {
    			 switch (cursor.getType(index)) {
                     case Cursor.FIELD_TYPE_INTEGER:
                    	 listItem.put(cursor.getColumnName(index), cursor.getInt(index));
                         break;
                     case Cursor.FIELD_TYPE_STRING:
                    	 listItem.put(cursor.getColumnName(index), cursor.getString(index));
                         break;
                     default:         
                         break;  
                 }     		
    		 }
    		 localData.add(listItem);
         }
       }
       cursor.close();
       return localData;
    }
    
    
    /**
     * The toast appears 500 ms later on the looper of the thread that creates the Handler, and
     * only when the count is positive. The count itself is not part of the text.
     */
    private void showAutoDownloadMessage(final int downloadVideoSize){
    	if (downloadVideoSize > 0) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					Toast.makeText(context, "自动开启未完成的下载", Toast.LENGTH_SHORT).show();
				}
			}, 500);
		}
    }
    
    
}
