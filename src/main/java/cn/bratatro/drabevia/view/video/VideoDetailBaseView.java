/*
 * Gives empty default bodies for the lifecycle, key and activity-result callbacks of
 * VideoDetailActivity.OverrideMethodCallBack, so a sliding page built on it overrides only the
 * hooks it needs.
 */
package cn.bratatro.drabevia.view.video;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import cn.bratatro.drabevia.activity.VideoDetailActivity;
import cn.bratatro.drabevia.view.BasePage;

/**
 * 
 * @Description 视频详情界面滑动视图基类
 *
 *
 */
public class VideoDetailBaseView extends BasePage implements VideoDetailActivity.OverrideMethodCallBack {

	public VideoDetailBaseView(Context context) {
		super(context);
		
	}
	
	@Override
	public void performOnConfigurationChanged(Configuration newConfig) {
		
	}

	@Override
	public void performOnStart() {
		
	}

	@Override
	public void performOnResume() {
		
	}

	@Override
	public void performOnPause() {
		
	}

	@Override
	public void performOnDestroy() {
		
	}

	@Override
	public boolean performOnKeyDown(int keyCode) {
		// Returning false leaves the key event unclaimed by this page.
		return false;
	}

	@Override
	public void performOnActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

}
