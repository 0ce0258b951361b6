/*
 * Gives video pages empty hooks, which subclasses override, for refreshing their video lists with
 * or without a request and for video info updates.
 */
package cn.bratatro.drabevia.view.video;

import android.content.Context;
import android.os.Bundle;

import cn.bratatro.drabevia.view.BasePage;

/**
 * 视频相关的页面基类
 */
public class VideoBasePage extends BasePage {

	public VideoBasePage(Context context) {
		super(context);
	}

	/**
	 * 更新视频列表
	 */
	public void refreshVideoList() {

	}

	/**
	 * 更新视频列表且不请求接口
	 */
	public void refreshVideoListWithouRequest() {

	}

	public void onVideoInfoUpdate(Bundle videoBundle) {
		
	}
	
}
