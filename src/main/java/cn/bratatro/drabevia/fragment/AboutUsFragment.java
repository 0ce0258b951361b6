/*
 * Shows the app's version and about text, opens the official weibo page in a web view, and checks
 * the server for a newer release. The update button calls checkUpdate, which shows the progress
 * dialog and queues a request. onResponseAsyncTaskRender reads the reply, passes the newest
 * version record to AppUpdater, and dismisses that same dialog. fitScreen sizes the top container
 * to the visible window height, so the about text starts just below the first screen.
 */
package cn.bratatro.drabevia.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.bratatro.common.activity.BaseFragment;
import cn.bratatro.common.activity.SimpleWebViewActivity;
import cn.bratatro.common.conn.CommonRequest;
import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.common.version.AppUpdater;
import cn.bratatro.drabevia.MyApplication;
import cn.bratatro.drabevia.activity.HomeActivity;

import com.drabevia.android.app.R;
import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.Map;

public class AboutUsFragment extends BaseFragment {
	/**
	 * Kept so checkUpdate can pass it to addRequestAsyncTask as the view the response is rendered
	 * against.
	 */
	private View fragmentView;
	private TextView about_us_info_tv;
	private ProgressDialog progressDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

		fragmentView = inflater.inflate(R.layout.fragment_about_us, null);

		// Created once per view, shown by checkUpdate and dismissed at the end of
		// onResponseAsyncTaskRender; cancelable so the user can close it before a reply arrives.
		progressDialog = new ProgressDialog(getAttachActivity());
		progressDialog.setCancelable(true);
		progressDialog.setMessage(getString(R.string.about_us_checking));

		/* 设置 app version name */
		TextView app_version_name_tv = (TextView)fragmentView.findViewById(R.id.about_us_app_version_name_tv);
		// Null when the package lookup fails, in which case the label keeps its layout text.
		String versionName = getVersionName();

		if(versionName != null) {
			app_version_name_tv.setText(versionName);
		}

		Button about_us_check_update_btn = (Button)fragmentView.findViewById(R.id.about_us_check_update_btn);
		about_us_check_update_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The download flag lives on the application object, so it holds across screens; a
				// second check is refused while an update is downloading.
				boolean isUpdateDownloading = MyApplication.getInstance(getAttachActivity()).isUpdateDownloading();

				if(isUpdateDownloading) {
					showToast(getString(R.string.about_us_is_update_downloading));
				}
				else {
					checkUpdate();
				}

			}
		});

		/* 计算屏幕尺寸 */
		final ScrollView about_us_sv = (ScrollView)fragmentView.findViewById(R.id.about_us_sv);
		final RelativeLayout about_us_normal_container_rl = (RelativeLayout)fragmentView.findViewById(R.id.about_us_normal_container_rl);
		about_us_info_tv = (TextView)fragmentView.findViewById(R.id.about_us_info_tv);
		TextView about_us_show_info_tv = (TextView)fragmentView.findViewById(R.id.about_us_show_info_tv);
		TextView our_weibo_tv = (TextView)fragmentView.findViewById(R.id.our_weibo_tv);
		
		fitScreen(about_us_normal_container_rl);
		
		/* 属性设置 */
		about_us_info_tv.setVisibility(View.GONE);
		about_us_info_tv.setTag(false);

		/* 事件绑定 */
		about_us_show_info_tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The toggle state is kept as a Boolean tag on the clicked view; a view with no
				// tag yet reads as false, so the first click shows the text.
				boolean isRulesShowing = TypeUtil.getBoolean(v.getTag(), false);
				
				if(isRulesShowing == false) {
					isRulesShowing = true;
					about_us_info_tv.setVisibility(View.VISIBLE);

					// Posting defers the scroll until after the view is laid out as VISIBLE, so
					// getTop returns its real position rather than that of a GONE view.
					Handler handler = new Handler();
					handler.post(new Runnable() {

						@Override
						public void run() {
							// Scrolls so the text's top sits 20 pixels below the top edge of the
							// scroll view.
							about_us_sv.smoothScrollBy(0, about_us_info_tv.getTop()-20);
						}

					});
				}
				else {
					isRulesShowing = false;
					about_us_info_tv.setVisibility(View.GONE);
				}
				
				v.setTag(isRulesShowing);
			}
		});
		
		our_weibo_tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The URL and title travel as extras under string keys that SimpleWebViewActivity
				// reads.
				Intent intent = new Intent(getAttachActivity(), SimpleWebViewActivity.class);
				intent.putExtra("WEB_URL_KEY", "http://weibo.com/sampleaccount?wvr=5");
				intent.putExtra("ACTION_BAR_TITLE_KEY", getString(R.string.drawer_menu_about_us));
				getAttachActivity().startActivity(intent);
			}
		});

		return fragmentView;
	}
	
	/**
	 * Sets the container height to the screen height minus the action bar and status bar, e.g.
	 * 1920 - 168 - 75 = 1677 pixels, so it fills exactly one visible screen.
	 */
	private void fitScreen(RelativeLayout about_us_normal_container_rl) {
		DisplayMetrics metrics = new DisplayMetrics();
		getAttachActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int screenHeight = metrics.heightPixels;
		ActionBar actionBar = getAttachActivity().getSupportActionBar();
		int actionHeight = actionBar.getHeight();

		/* 获取状态栏高度 */
		Rect rect = new Rect();
		Window win = getAttachActivity().getWindow();
		win.getDecorView().getWindowVisibleDisplayFrame(rect);
		// The top of the decor view's visible frame equals the status bar height when the status
		// bar is shown.
		int statusBarHeight = rect.top;

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				screenHeight - actionHeight - statusBarHeight);

		about_us_normal_container_rl.setLayoutParams(layoutParams);
	}

	/**
	 * Asks the package manager for this app's own package info; NameNotFoundException is logged
	 * and null is returned.
	 */
	private String getVersionName() {
		String versionName = null;

		try {
			PackageInfo packageInfo = getAttachActivity().getPackageManager().getPackageInfo(getAttachActivity().getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();

		}

		return versionName;
	}

	@Override
	public void onAttach(Activity activity) {
		// The host must be a HomeActivity; any other activity throws ClassCastException here.
		super.onAttach(activity);
		((HomeActivity) activity).onSectionAttached(getString(R.string.drawer_menu_about_us));
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Paired with onPageEnd in onPause, so each visit is counted from start to pause.
		MobclickAgent.onPageStart("关于我们"); //统计页面
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("关于我们"); 
	}
	
	/**
	 * Requests one record (offset 0, page size 1) sorted by created_at descending, so the single
	 * result is the newest published version of this package.
	 */
	private void checkUpdate() {
		progressDialog.show();

		CommonRequest checkVersionRequest = new CommonRequest();
		checkVersionRequest.setRequestApiName("/version/fetch");
		checkVersionRequest.setRequestID("REQUEST_ID_VERSION_FETCH");
		checkVersionRequest.addRequestParam("package_name", getAttachActivity().getPackageName());
		checkVersionRequest.addRequestParam("offset", 0);
		checkVersionRequest.addRequestParam("page_size", 1);
		checkVersionRequest.addRequestParam("sort_types", "desc");
		checkVersionRequest.addRequestParam("sort_fields", "created_at");

		addRequestAsyncTask(fragmentView, checkVersionRequest, false);
	}
	
	@Override
	protected void onResponseAsyncTaskRender(Map<String, Object> result, String requestID, View fragmentView) {
		if(result != null) {
			if("REQUEST_ID_VERSION_FETCH".equals(requestID)) {
				// Defaults to -1 when status is missing, so only an explicit 0 counts as success.
				int status = TypeUtil.getInteger(result.get("status"), -1);
				Map<String, Object> resultMap = TypeUtil.getMap(result.get("result"));
				Map<String, Object> versionMap = null;
				
				if(resultMap != null) {
					List<Map<String, Object>> versionList = TypeUtil.getList(resultMap.get("versions"));
					
					if(versionList != null && !versionList.isEmpty()) {
						// Only the first list entry is used, matching the page size of 1 in the
						// request.
						versionMap = versionList.get(0);
					}
				}
				
				if(status == 0 && versionMap != null) {
					AppUpdater appUpdater = new AppUpdater(getAttachActivity());

					int versionCode = TypeUtil.getInteger(versionMap.get("version_code"), 0);
					String versionName = TypeUtil.getString(versionMap.get("version_name"));
					String packageName = TypeUtil.getString(versionMap.get("package_name"));
					String downloadUri = TypeUtil.getString(versionMap.get("uri"));
					String appName = TypeUtil.getString(versionMap.get("name"), getString(R.string.app_name));
					String versionDesc = TypeUtil.getString(versionMap.get("version_desc"));

					boolean isHasNewVersion = false;

					// Without a positive version code, a package name and a download URI, no
					// update is attempted and the "newest" toast is shown.
					if(versionCode > 0 && !TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(downloadUri)) {
						try {
							// AppUpdater.update returns true when it treats the server version as
							// newer; if the named package is not installed, the exception leaves
							// the flag false.
							isHasNewVersion = appUpdater.update(getAttachActivity().getPackageManager().getPackageInfo(packageName, 0), 
                                    appName, String.valueOf(versionCode), 
                                    versionName, versionDesc, 
                                    downloadUri);
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
					}

					if(isHasNewVersion == false) {
						showToast(getString(R.string.about_us_is_newest));
					}
				}
				else {
					showToast(getString(R.string.about_us_check_fail));
				}

			}
		}

		// Runs for every response, including a null result or another request ID, so the dialog
		// does not stay on screen.
		if(progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
}
