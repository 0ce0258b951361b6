/*
 * Holds the mutable state of one download, shared by reference: FileDownloader hands the same
 * holder to its FileDownloadUtil2 thread, so values set there reach its callbacks, the
 * notification service and the offline record. It carries the task's identity (id, title, url and
 * local path), its byte and progress counters, its state and speed, its notification and click
 * intent, and extra metadata that is stored when the offline record is first written.
 */
package cn.bratatro.drabevia.video;

import android.app.Notification;
import android.content.Intent;

import java.util.Map;

public class FileDownloadHolder {
	
	private String downloadID;
	private String downloadTitle;
	private String fileDownloadUrl;
	private String fileDownloadPath;
	
	/**
	 * Zero means no notification id yet. The service then draws a random non-zero id, and the
	 * cancel receiver ignores zero, so zero is never a real id.
	 */
	private int notifiID;
	/**
	 * Stored as video_size when the offline record is first inserted, and used by the service as
	 * the progress bar maximum.
	 */
	private int totalByte;
	/**
	 * Bytes received so far, written as video_download_length on every insert or update of the
	 * offline record.
	 */
	private int curReadByte;
	private int curProgress;
	private int downloadState;
	private String curDownloadSpeed;	
	
	/**
	 * Despite its name this is a plain Intent: when set, the finished-download notification wraps
	 * it in a PendingIntent instead of opening the video player.
	 */
	private Intent pendingIntent;
	private Notification notification;
	
	/**
	 * Read only when the offline record is first inserted, under the keys title,
	 * thumbnail_poster_uri, middle_poster_uri and duration. A null map or a missing key stores an
	 * empty string or zero.
	 */
	private Map<String, Object> additionalArgsMap;
	
	/**
	 * Description : created lazily by getVideoControlHolder()
	 */
	private VideoControlHolder controlHolder;

	public String getDownloadID() {
		return downloadID;
	}

	public void setDownloadID(String downloadID) {
		this.downloadID = downloadID;
	}	
	
	public String getDownloadTitle() {
		return downloadTitle;
	}

	public void setDownloadTitle(String downloadTitle) {
		this.downloadTitle = downloadTitle;
	}

	public String getFileDownloadUrl() {
		return fileDownloadUrl;
	}

	public void setFileDownloadUrl(String fileDownloadUrl) {
		this.fileDownloadUrl = fileDownloadUrl;
	}

	public String getFileDownloadPath() {
		return fileDownloadPath;
	}

	public void setFileDownloadPath(String fileDownloadPath) {
		this.fileDownloadPath = fileDownloadPath;
	}

	public int getNotifiID() {
		return notifiID;
	}

	public void setNotifiID(int notifiID) {
		this.notifiID = notifiID;
	}

	public int getTotalByte() {
		return totalByte;
	}

	public void setTotalByte(int totalByte) {
		this.totalByte = totalByte;
	}

	public int getCurReadByte() {
		return curReadByte;
	}

	public void setCurReadByte(int curReadByte) {
		this.curReadByte = curReadByte;
	}

	public int getCurProgress() {
		return curProgress;
	}

	public void setCurProgress(int curProgress) {
		this.curProgress = curProgress;
	}

	public int getDownloadState() {
		return downloadState;
	}

	public void setDownloadState(int downloadState) {
		this.downloadState = downloadState;
	}

	public String getCurDownloadSpeed() {
		return curDownloadSpeed;
	}

	public void setCurDownloadSpeed(String curDownloadSpeed) {
		this.curDownloadSpeed = curDownloadSpeed;
	}

	public Intent getPendingIntent() {
		return pendingIntent;
	}

	public void setPendingIntent(Intent pendingIntent) {
		this.pendingIntent = pendingIntent;
	}	
	
	public Notification getNotification() {
		return notification;
	}

	public void setNotification(Notification notification) {
		this.notification = notification;
	}
	public VideoControlHolder getVideoControlHolder() {
		if (controlHolder == null) {
			controlHolder = new VideoControlHolder();
		}
		return controlHolder;
	}
	/**
	 * Passing null makes the next getVideoControlHolder() call create a new holder.
	 */
	public void setVideoControlHolder(VideoControlHolder controlHolder) {
		this.controlHolder = controlHolder;
	}

	public Map<String, Object> getAdditionalArgsMap() {
		return additionalArgsMap;
	}

	public void setAdditionalArgsMap(Map<String, Object> additionalArgsMap) {
		this.additionalArgsMap = additionalArgsMap;
	}
	
	
}
