package cn.bratatro.drabevia.entity;

import android.os.Handler;

import java.util.Map;

/**
 * @ClassName: DownloadVideoEntity
 * @Description: 下载对象实体
 * 
 */
public class DownloadVideoEntity {
	/** 初始化下载进度 */
	private int initProgress = 0;
	
	/** 初始化下载任务最大进度 */
	private int initMaxProgress = 100;
	
	/** 初始化下载速度 */
	private String initDownloadSpeed = "已暂停";
	
	/** 下载任务handler */
	public Handler handler;
	
	/** 视频内容 */
	private Map<String, Object> videoMap;
	
	/**
	 * @return the handler
	 */
	public Handler getHandler() {
		// The field is public too, so it may be read or replaced without this accessor.
		return handler;
	}
	
	/**
	 * @param handler the handler to set
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	/**
	 * @return the videoMap
	 */
	public Map<String, Object> getVideoMap() {
		return videoMap;
	}
	
	/**
	 * @param videoMap the videoMap to set
	 */
	public void setVideoMap(Map<String, Object> videoMap) {
		// Kept by reference; the caller's map is not copied.
		this.videoMap = videoMap;
	}
	
	/**
	 * @return the initProgress
	 */
	public int getInitProgress() {
		return initProgress;
	}
	
	/**
	 * @param initProgress the initProgress to set
	 */
	public void setInitProgress(int initProgress) {
		this.initProgress = initProgress;
	}
	
	/**
	 * @return the initDownloadSpeed
	 */
	public String getInitDownloadSpeed() {
		return initDownloadSpeed;
	}
	
	/**
	 * @param initDownloadSpeed the initDownloadSpeed to set
	 */
	public void setInitDownloadSpeed(String initDownloadSpeed) {
		// Holds the paused text until a speed is set.
		this.initDownloadSpeed = initDownloadSpeed;
	}

	/**
	 * @return the initMaxProgress
	 */
	public int getInitMaxProgress() {
		return initMaxProgress;
	}

	/**
	 * @param initMaxProgress the initMaxProgress to set
	 */
	public void setInitMaxProgress(int initMaxProgress) {
		// Defaults to 100 alongside a starting progress of 0, so an untouched entity reads as 0 of
		// 100.
		this.initMaxProgress = initMaxProgress;
	}
}
