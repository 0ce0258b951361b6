/*
 * Shows the video list of one category and lets a logged-in user subscribe to it or unsubscribe.
 * onCreate reads the category ID, name and list position from the Intent, then sets a
 * BasicVideoListPage as the content. The first menu item's title reflects the subscription flag
 * kept by MyApplication. A tap sends a create or remove request. On success the handler broadcasts
 * ACTION_REFRESH_MY_VIDEO_LIST, flips the title and the stored flag, and moves the category's map
 * between the two cached lists in DataCacheEntity.
 */
package cn.bratatro.drabevia.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import cn.bratatro.common.activity.BaseActivity;
import cn.bratatro.common.conn.CommonRequest;
import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.drabevia.MyApplication;
import cn.bratatro.drabevia.entity.DataCacheEntity;
import cn.bratatro.drabevia.view.video.BasicVideoListPage;

import com.drabevia.android.app.R;
import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.Map;

public class VideoCategoryDetailActivity extends BaseActivity {

	/**
	 * Intent extra keys read in onCreate. Callers must use these names.
	 */
	public static final String KEY_CATEGORY_ID = "KEY_CATEGORY_ID";
	public static final String KEY_CATEGORY_NAME = "KEY_CATEGORY_NAME";
	public static final String KEY_CATEGORY_POSITION = "KEY_CATEGORY_POSITION";
	private String categoryId;
	/**
	 * Index of this category in a combined ordering where subscribed entries come first. If the
	 * extra is absent it is -1, and the cache lists are then left untouched.
	 */
	private int position;
	private String userId;
	private ProgressDialog progressDialog;
	/**
	 * Kept so the response handler can retitle item 0 after a successful request.
	 */
	private Menu myMenu ;
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("提交中，请稍候...");
		progressDialog.setCancelable(true);
		// Read once at creation and sent as user_id with every subscription request.
		userId = MyApplication.getInstance(this).getUserId_2();
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayShowTitleEnabled(true);
		}

		Intent intent = getIntent();
		categoryId = intent.getStringExtra(KEY_CATEGORY_ID);
		String categoryName = intent.getStringExtra(KEY_CATEGORY_NAME);
		position= intent.getIntExtra(KEY_CATEGORY_POSITION, -1);
		BasicVideoListPage categoryVideoPage = new BasicVideoListPage(this, null, categoryId);
		// Data loading starts before the page is set as the content view.
		categoryVideoPage.getDataList();

		if (!TextUtils.isEmpty(categoryName)) {
			this.setTitle(categoryName);
		}

		this.setContentView(categoryVideoPage);
	}

	@Override
	protected void onStart() {
		super.onStart();
		MobclickAgent.onPageStart("频道视频列表");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("频道视频列表");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.myMenu = menu;
		getMenuInflater().inflate(R.menu.menu_subscribe, menu);
		boolean isHasSubscribed = MyApplication.getInstance(this).isCategoryHasSubscribed(categoryId,false);
		if (isHasSubscribed) {
			menu.getItem(0).setTitle("退订");
		}else {
			menu.getItem(0).setTitle("订阅");
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every case falls through to the superclass result.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_video_subscribe:
			if (MyApplication.getInstance(this).isLogon()) {
				// The flag is re-read on each tap. Since the success handlers update it,
				// consecutive taps alternate between create and remove.
				boolean isHasSubscribed = MyApplication.getInstance(this).isCategoryHasSubscribed(categoryId,false);
				if(null!=progressDialog){
					progressDialog.show();
				}
				CommonRequest subscribeRequest = new CommonRequest();
				if (isHasSubscribed) {
					subscribeRequest.setRequestApiName("/category_subscribe/remove");
					subscribeRequest.setRequestID("REQUEST_ID_CATEGORY_SUBSCRIBE_REMOVE");
				 } else {
					 subscribeRequest.setRequestApiName("/category_subscribe/create");
					 subscribeRequest.setRequestID("REQUEST_ID_CATEGORY_SUBSCRIBE_CREATE");
				 }
				subscribeRequest.addRequestParam("category_id", categoryId);
				subscribeRequest.addRequestParam("user_id", userId);
				this.addRequestAsyncTask(subscribeRequest);
				
			} else {
				showToast("需要登录才能操作");
			}
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * A null result shows no toast; only the dialog is dismissed at the end.
	 */
	@Override
	protected void onResponseAsyncTaskRender(Map<String, Object> result, String requestID) {
		if(null!=result){
		if ("REQUEST_ID_CATEGORY_SUBSCRIBE_CREATE".equals(requestID)) {
			int status = TypeUtil.getInteger(result.get("status"), -1);
			if (status==0) {
				Intent refreshMyVideoIntent = new Intent();
				refreshMyVideoIntent.setAction("ACTION_REFRESH_MY_VIDEO_LIST");
				sendBroadcast(refreshMyVideoIntent);
				showToast("订阅成功");
				myMenu.getItem(0).setTitle("退订");
				MyApplication.getInstance(this).setCategoryHasSubscribed(categoryId,true);
				
				List<Map<String,Object>> categoryList = DataCacheEntity.getInstance().getVideoCategoryList();
				List<Map<String,Object>> subscribeList = DataCacheEntity.getInstance().getMyVideoSubscribeList();
				if (categoryList != null && subscribeList != null) {
					if (position>=0) {
						// The category list's index is the combined index minus the number of
						// subscribed entries. For example, with 3 subscribed and position 5, index
						// 2 is removed and inserted at the front of the subscribe list, so
						// position becomes 0.
						Map<String,Object> subscribeMap = categoryList.remove(position-subscribeList.size());
						subscribeList.add(0, subscribeMap);
						position = 0;
					}
				}
			}else {
				showToast("订阅失败");
			}
			
		}
		else if ("REQUEST_ID_CATEGORY_SUBSCRIBE_REMOVE".equals(requestID)) {
			int status = TypeUtil.getInteger(result.get("status"), -1);
			if (status==0) {
				 Intent refreshMyVideoIntent = new Intent();
				 refreshMyVideoIntent.setAction("ACTION_REFRESH_MY_VIDEO_LIST");
				 sendBroadcast(refreshMyVideoIntent);
				 showToast("退订成功");
				 myMenu.getItem(0).setTitle("订阅");
				 MyApplication.getInstance(this).setCategoryHasSubscribed(categoryId,false);
				 
				List<Map<String,Object>> categoryList = DataCacheEntity.getInstance().getVideoCategoryList();
				List<Map<String,Object>> subscribeList = DataCacheEntity.getInstance().getMyVideoSubscribeList();
				if (categoryList != null && subscribeList != null) {
					if (position>=0) {
						// The entry is taken out of the subscribe list and put at the front of the
						// category list. For example, with 4 subscribed and position 0, 3 remain,
						// so position becomes 3, the first category slot.
						Map<String,Object> cancelSubscribeMap = subscribeList.remove(position);
						categoryList.add(0, cancelSubscribeMap);
						position = subscribeList.size();
					}
				}
			}else {
				showToast("退订失败");
			}
		}
	   }
		// Runs for every response, including null ones, so the dialog shown on tap is always
		// closed.
		if(null!=progressDialog && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
}
}
