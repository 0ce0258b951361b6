/*
 * Lazy singleton that keeps one reusable Intent for starting and stopping FileDownloadService,
 * sends the cancel-notification broadcast that the service's receiver listens for, and checks
 * whether the service is running. startService overwrites the task id extra on the shared intent,
 * so each start command carries only the id passed in that call.
 */
package cn.bratatro.drabevia.video;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

public class FileDownloadServiceManager {

	private static final String SERVICE_INTENT_ACTION = "cn.bratatro.drabevia.video.FileDownloadService";
	private Intent intent;
	private static FileDownloadServiceManager downloadServiceManager;

	private FileDownloadServiceManager() {
		intent = new Intent(SERVICE_INTENT_ACTION);
	}

	public static FileDownloadServiceManager getInstance() {
		if (downloadServiceManager == null) {
			downloadServiceManager = new FileDownloadServiceManager();
		}
		return downloadServiceManager;
	}

	public void startService(Context context, String downloadTaskID) {
		if (intent != null) {
			intent.putExtra("download_task_id", downloadTaskID);
			intent.setClass(context, FileDownloadService.class);
			context.startService(intent);
		}
	}

	public void stopService(Context context) {
		if (intent != null) {
			context.stopService(intent);
		}
	}

	/**
	 * Uses the receiver's action and NOTIFICATION_CANCEL. The receiver ignores a notificationID of
	 * 0.
	 */
	public void cancelNotificationService(Context context, int notificationID) {
		Intent cancelIntent = new Intent(FileDownloadService.DownloadChangeReceiver.ACTION_NOTIFICATION_CHANGE);
		cancelIntent.putExtra(FileDownloadService.DownloadChangeReceiver.NOTIFICATION_CHANGE,
				FileDownloadService.DownloadChangeReceiver.NOTIFICATION_CANCEL);
		cancelIntent.putExtra(FileDownloadService.DownloadChangeReceiver.NOTIFICATION_ID, notificationID);
		context.sendBroadcast(cancelIntent);
	}

	public boolean isServiceRunning(Context context) {

		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			// SERVICE_INTENT_ACTION is exactly FileDownloadService's fully qualified class name,
			// which is why it can be compared with a running service's class name.
			if (SERVICE_INTENT_ACTION.equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

}
