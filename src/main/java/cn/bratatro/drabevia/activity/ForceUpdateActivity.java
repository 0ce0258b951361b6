/*
 * Shows an update dialog that does not close on back or outside touches: the user must choose to
 * update or exit. Intent extras supply the version details and message, and onNewIntent refreshes
 * them. Both buttons clear the application's activity queue and turn the update dialog flag back
 * on. Exit ends the process unless a download is running, in which case it only finishes. Update
 * starts an AppUpdater download when none is running and a download URI exists, shows a toast
 * otherwise, then finishes. Pausing also turns the flag back on.
 */
package cn.bratatro.drabevia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.bratatro.common.version.AppUpdater;
import cn.bratatro.drabevia.MyApplication;

import com.drabevia.android.app.R;

public class ForceUpdateActivity extends Activity {
	private String versionName;
	private int versionCode = 0;
	private String latestVersionUri;
	private String message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.basic_dialog);

		setData(getIntent());

		// Only logged here; the buttons re-read the flag when clicked, so they see its value at
		// click time.
		boolean isUpdateDownloading = MyApplication.getInstance(this)
				.isUpdateDownloading();
		Log.i("cth", "isUpdateDownloading = " + isUpdateDownloading);

		View btn_top_line = findViewById(R.id.btn_top_line);
		View btn_middle_line = findViewById(R.id.btn_middle_line);
		btn_top_line.setVisibility(View.VISIBLE);
		btn_middle_line.setVisibility(View.VISIBLE);

		TextView title = (TextView) findViewById(R.id.title);
		title.setText("版本升级");

		Button negativeButton = (Button) findViewById(R.id.negativeButton);
		negativeButton.setText("退出");
		negativeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean isUpdateDownloading = MyApplication.getInstance(
						ForceUpdateActivity.this).isUpdateDownloading();
				/**
				 * 清空应用程序Activity堆栈
				 * */
				MyApplication.getInstance(ForceUpdateActivity.this)
						.clearActivityQueue();
				/**
				 * 恢复版本更新标识
				 * */
				MyApplication.getInstance(ForceUpdateActivity.this)
						.setShowUpdateDialogEnabled(true);
				// While a download is running, the process is kept alive and only this screen
				// closes.
				if (!isUpdateDownloading) {
					System.exit(0);
				}else {
					finish();
				}
			}
		});

		Button positiveButton = (Button) findViewById(R.id.positiveButton);
		positiveButton.setText("更新");
		positiveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean isUpdateDownloading = MyApplication.getInstance(
						ForceUpdateActivity.this).isUpdateDownloading();
				/**
				 * 清空应用程序Activity堆栈
				 * */
				MyApplication.getInstance(ForceUpdateActivity.this)
						.clearActivityQueue();
				/**
				 * 恢复版本更新标识
				 * */
				MyApplication.getInstance(ForceUpdateActivity.this)
						.setShowUpdateDialogEnabled(true);
				if (!isUpdateDownloading) {
					// With no download URI the download is not attempted, and the user sees a
					// network failure toast instead.
					if (!TextUtils.isEmpty(latestVersionUri)) {
						AppUpdater updater = new AppUpdater(
								getApplicationContext());
						updater.startUpdateDownload(
								getString(R.string.app_name),
								String.valueOf(versionCode), versionName,
								latestVersionUri);
					} else {
						Toast update_failure_toast = Toast.makeText(
								getApplicationContext(), "更新失败，请检查网络设置。",
								Toast.LENGTH_SHORT);
						update_failure_toast.setGravity(Gravity.CENTER, 0, 0);
						update_failure_toast.show();
					}
				} else {
					Toast downloading_toast = Toast.makeText(
							getApplicationContext(), "新版本下载中，请稍后",
							Toast.LENGTH_SHORT);
					downloading_toast.setGravity(Gravity.CENTER, 0, 0);
					downloading_toast.show();
				}
				finish();
			}
		});
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setData(intent);
	}

	/**
	 * Fills the fields and the message view from intent extras; with no extras the strings are
	 * null and versionCode is 0.
	 */
	private void setData(Intent intent) {
		latestVersionUri = intent.getStringExtra("latestVersionUri");
		versionName = intent.getStringExtra("versionName");
		message = intent.getStringExtra("message");
		// The version code travels as a string, defaults to 0 when absent and is passed to the
		// updater as a string.
		String versionCodeStr = intent.getStringExtra("versionCode");
		versionCode = TextUtils.isEmpty(versionCodeStr) ? 0 : Integer.parseInt(versionCodeStr);
		
		TextView messageTv = (TextView) findViewById(R.id.message);
		messageTv.setText(message);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MyApplication.getInstance(this).setShowUpdateDialogEnabled(true);
	}
	
	/**
	 * Consuming every touch event that reaches the activity keeps outside taps from doing
	 * anything.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}
	
	/**
	 * Consuming every key, back included, leaves the two buttons as the only way out.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return true;
	}
	
}
