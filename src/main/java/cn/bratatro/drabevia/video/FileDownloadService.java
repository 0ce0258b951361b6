/*
 * Shows download progress in the status bar and reacts to cancel and connectivity broadcasts. Each
 * start command carries a task id. The service looks that task up in FileDownloaderManager, builds
 * a notification on the task's holder and adds a callback, so the task's start, progress and
 * completion events redraw the notification under the holder's id. The inner receiver, registered
 * in onCreate, cancels a notification by id on request, and pauses or resumes every download as
 * the network drops or returns. Binding is not supported, since onBind returns null.
 */
package cn.bratatro.drabevia.video;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import cn.bratatro.common.util.NetworkUtil;
import cn.bratatro.drabevia.activity.VideoPlayerActivity;

import com.drabevia.android.app.R;

import java.util.List;
import java.util.Random;

public class FileDownloadService extends Service{

	private NotificationManager notificationManager;
	private DownloadChangeReceiver changeReceiver;
	/**
	 * Seeded once per process and shared by every task that needs a notification id.
	 */
	private static final Random random = new Random(System.currentTimeMillis());
	/**
	 * The same id is used to create the channel and to build every notification, so they all land
	 * on that one channel.
	 */
	private static final String CHANNEL_ID = "download";
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Android 8.0 and later show only notifications posted to a channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		}

		// Registered once for the service's lifetime. The cancel request sent by
		// FileDownloadServiceManager and the connectivity broadcast both arrive at this one
		// receiver.
		changeReceiver = new DownloadChangeReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(DownloadChangeReceiver.ACTION_NOTIFICATION_CHANGE);
		filter.addAction(DownloadChangeReceiver.ACTION_CONNECTIVITY_CHANGE);
		registerReceiver(changeReceiver, filter);
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			String downloadTaskID = intent.getStringExtra("download_task_id");
			if (null != downloadTaskID) {				
				maybeOpenNoticication(downloadTaskID);				
				Log.i("dltrace", "Service = maybeOpenNoticication()");
			}
		}
		
		// Keeps Service's default return value, so restart behaviour is the platform default.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	/**
	 * Does nothing if the task is no longer registered, has notifications turned off, or has no
	 * holder. Each call registers a new anonymous callback. Since instances never compare equal, a
	 * repeated start for the same task adds another callback.
	 */
	private void maybeOpenNoticication(String downloadTaskID) {
		
		FileDownloader downloadTask = FileDownloaderManager.getInstance().getDownloadTask(downloadTaskID);
		
		if (downloadTask != null) {			

			if (!downloadTask.isOpenNotification()) {
				return;
			}
			
			final FileDownloadHolder f = downloadTask.getDownloadHolder();
			
			if (f != null) {
				
				// An id already on the holder is kept, so a repeated start for the same task
				// reuses its notification slot. Otherwise random ints are drawn until one is
				// non-zero; a draw of 0 is simply retried.
				int notifiID = f.getNotifiID();
				// If the current notifiID is invalid, apply a new one
				if (f.getNotifiID() == 0) {
					// Must ensure that the value of notifiID is not 0
					while((notifiID = random.nextInt()) == 0);
				}
				// To create notification
				Notification notification = newNotificationBuilder().build();
				// The icon and auto-cancel flag are set directly on the built object. contentView
				// is the custom layout that updateNotifi later swaps out.
				notification.icon = R.drawable.ic_launcher;
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				
				RemoteViews contentView = createRemoteView(f.getDownloadTitle());	
				
				notification.contentView = contentView;
				
				// Id and notification are stored on the holder because the callbacks below read
				// both from the holder they receive, not from these locals.
				f.setNotifiID(notifiID);		
				
				f.setNotification(notification);				
				
				//Increase external Callback
				downloadTask.addFileDownloadCallback(new FileDownloader.FileDownloadCallback() {
					
					@Override
					public void onStop(FileDownloadHolder f) {
					}
					
					@Override
					public void onStart(FileDownloadHolder f) {
						updateNotifi(f);
					}
					
					@Override
					public void onSpeedChange(FileDownloadHolder f) {
					}
					
					@Override
					public void onProgressChange(FileDownloadHolder f) {
						updateNotifi(f);
					}
					
					@Override
					public void onPause(FileDownloadHolder f) {
					}
					
					@Override
					public void onResume(FileDownloadHolder f) {
					}
					@Override
					public void onComplete(FileDownloadHolder f) {
						updateNotifi(f);
						// updateNotifi has just replaced contentView with a fresh view. These
						// edits apply to that view; the finished notification built below replaces it.
						String currentTime = DateFormat.format("kk:mm", System.currentTimeMillis()).toString();
						f.getNotification().contentView.setTextViewText(R.id.videoview_notification_time, currentTime);
						f.getNotification().contentView.setViewVisibility(R.id.videoview_notification_progress, View.INVISIBLE);
						// Obtain the content included in notification Intent
						Intent intent = null;
						// A caller-supplied intent takes priority; otherwise a click opens
						// VideoPlayerActivity with this download's id and title.
						if (f.getPendingIntent() != null) {
							intent = f.getPendingIntent();
						} else {
							intent = new Intent(FileDownloadService.this, VideoPlayerActivity.class);
							intent.putExtra("id", f.getDownloadID());
							intent.putExtra("title", f.getDownloadTitle());
							// NEW_TASK is set because the activity is launched from a notification
							// rather than from an activity; SINGLE_TOP reuses an instance already
							// on top.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						}
						// Provide PendingIntent, When clicked the notification, this intent can make reaction
						PendingIntent pd = PendingIntent.getActivity(FileDownloadService.this, f.getNotifiID(), 
								intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
						// Provide notification content information, include(Title, content description, PendingIntent)
						f.setNotification(newNotificationBuilder().setSmallIcon(R.drawable.ic_launcher).setAutoCancel(true)
								.setContentTitle(f.getDownloadTitle()).setContentText("下载完成").setContentIntent(pd).build());
						// Posting under the same id replaces the progress notification with the
						// finished one. That id was also the PendingIntent request code, which
						// keeps each download's click intent separate, so FLAG_UPDATE_CURRENT
						// refreshes only this download's extras.
						notificationManager.notify(f.getNotifiID(), f.getNotification());
					}
				});	
			}
		}		
	}	
	
	/**
	 * Builds a fresh custom view on every event, with the title, a bar whose max is totalByte and
	 * whose progress is curProgress, and the current kk:mm time, then reposts it under the
	 * holder's id. Does nothing until maybeOpenNoticication has stored a notification on the
	 * holder.
	 */
	private void updateNotifi(FileDownloadHolder f) {
		
		int totalByte = f.getTotalByte();
		int curProgress = f.getCurProgress();

		// Update remoteView
		RemoteViews viewBuf = createRemoteView(f.getDownloadTitle());		

		viewBuf.setProgressBar(R.id.videoview_notification_progress, totalByte, curProgress, false);
		
		String currentTime = DateFormat.format("kk:mm", System.currentTimeMillis()).toString();
		viewBuf.setTextViewText(R.id.videoview_notification_time, currentTime);
			
		// obtain Notification instance
		Notification noti = f.getNotification();
		if (noti != null) {
			
			// A new RemoteViews replaces the old one instead of editing it, so each post carries
			// only this update's view actions.
			noti.contentView = viewBuf;		
			
			notificationManager.notify(f.getNotifiID(), noti);
		}		
	}
	
	
	
	/**
	 * A builder on the download channel where the system has channels.
	 */
	private Notification.Builder newNotificationBuilder() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, CHANNEL_ID)
				: new Notification.Builder(this);
	}
	
	/**
	 * A null or empty title falls back to the app name, so the notification never shows a blank
	 * title.
	 */
	private RemoteViews createRemoteView(String downloadTitle) {
		
		String packageName = getPackageName();
		// Call the method to obtain RemoteViews
		RemoteViews contentView = new RemoteViews(packageName, R.layout.videoview_notification);
		CharSequence title = downloadTitle;
		if (TextUtils.isEmpty(title)) {
			title = getString(R.string.app_name);
		}
		contentView.setTextViewText(R.id.videoview_notification_title, title);
		return contentView;
	}
	
	/**
	 * Description : Cancel one specify notification 
	 * @param notifiID
	 */
	private void cancelNotification(int notifiID) {
		// Cancelling an id with nothing posted has no effect.
		if (notificationManager != null) {
			notificationManager.cancel(notifiID);
		}		
	}
	
	/**
	 * Description : cancel some notifications
	 * @param notifiIDList
	 */
	private void cancelNotification(List<Integer> notifiIDList) {
		// A null list is ignored; each id goes through the single-id overload.
		if (notifiIDList != null) {
			for (int notifiID : notifiIDList) {
				cancelNotification(notifiID);
			}
		}
	}
	
	
	
	/**
	 * A non-static inner class, so it can call the service's cancelNotification. Its constants are
	 * what FileDownloadServiceManager uses to build the cancel broadcast.
	 */
	public class DownloadChangeReceiver extends BroadcastReceiver{

		public static final String ACTION_NOTIFICATION_CHANGE = "android.drabevia.NOTIFICATION_CANCEL_ACTION";
		public static final String NOTIFICATION_CHANGE = "NOTIFICATION_CHANGE";
		public static final int NOTIFICATION_CANCEL = 1;
		public static final String NOTIFICATION_ID = "NOTIFICATION_ID";
		public static final String NOTIFICATION_ID_LIST = "NOTIFICATION_ID_LIST";
		
		public static final String ACTION_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
		
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (ACTION_NOTIFICATION_CHANGE.equals(action)) {
				// A missing extra gives -1, which falls to default and does nothing; only
				// NOTIFICATION_CANCEL (1) acts.
				int change = intent.getIntExtra(NOTIFICATION_CHANGE, -1);
				switch (change) {
				case NOTIFICATION_CANCEL:
					// Zero is both the missing-extra default and the holder's "no id yet" value,
					// so it is never cancelled.
					int notifiID = intent.getIntExtra(NOTIFICATION_ID, 0);					
					if (notifiID != 0) {
						cancelNotification(notifiID);
					}
					break;

				default:
					break;
				}
			} else if (ACTION_CONNECTIVITY_CHANGE.equals(action)) {
				// Every connectivity broadcast re-checks the network for all downloads at once:
				// with a network all of them resume, without one all of them pause.
				if (NetworkUtil.isNetworkAvaliable(context)) {
					FileDownloaderManager.getInstance().resumeAllDownload();
				} else {
					FileDownloaderManager.getInstance().pauseAllDownload();
				}
			}

		}
	}

}
