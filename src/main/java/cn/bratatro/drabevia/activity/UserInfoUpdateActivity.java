/*
 * Lets the user edit one account field and submit it to the server. The caller passes a bundle in
 * the Intent under UPDATE_USER_INFO. If the bundle has a "password" entry, the single field
 * becomes an old-password input and the new-password rows are shown. Focus listeners recolour each
 * field's label and underline, and text watchers cap input lengths. The confirm menu item checks
 * the network and validates input, then shows the progress dialog and queues a CommonRequest.
 * onResponseAsyncTaskRender handles the reply by request ID, updates the stored logon user or
 * reports the error, and closes the dialog.
 */
package cn.bratatro.drabevia.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.bratatro.common.activity.BaseActivity;
import cn.bratatro.common.conn.CommonRequest;
import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.common.util.Validator;
import cn.bratatro.drabevia.MyApplication;
import cn.bratatro.drabevia.util.EditTextUtil;
import cn.bratatro.drabevia.util.NetworkUtil;

import com.drabevia.android.app.R;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

/**
 * 修改用户信息页面
 * */
public class UserInfoUpdateActivity extends BaseActivity {

	/**
	 * The first field holds the nickname or real name, or the old password in password mode. The
	 * other two hold the new password and its confirmation.
	 */
	private EditText user_update_info_et,user_update_info_new_password_et,user_update_info_new_password_ensure_et;
	/**
	 * Holds the new-password and confirmation rows. initUI makes it visible only in password mode.
	 */
	private LinearLayout user_new_password_container_ll;
	
	/**
	 * Intent extra key for the bundle that initUI reads. The caller must supply this bundle,
	 * because initUI calls containsKey on it without a null check.
	 */
	public static final String UPDATE_USER_INFO = "UPDATE_USER_INFO";
	public static final int UPDATE_USER_NICKNAME = 0;
	public static final int UPDATE_USER_REALNAME = 1;
	public static final int UPDATE_USER_PASSWORD = 2;
	
	/**
	 * userInfoKey picks the submit branch and the length cap. The name validators fill
	 * userUpdateInfo just before it is sent. title starts empty, so setTitle gets a non-null
	 * string when no mode is set.
	 */
	private String userInfoKey,title = "",userUpdateInfo,userId;
	
	/**
	 * Created once in init. It is shown before each request and cancelled at the end of every
	 * response.
	 */
	private ProgressDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be inflated before init runs, or every findViewById in initUI returns
		// null.
		setContentView(R.layout.activity_user_info_update);
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowTitleEnabled(true);
		ab.setDisplayUseLogoEnabled(false);
		init();
	}
	
	private void init() {
		initProgressDialog();
		initUI();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause, so the analytics page time covers only the period when
		// the screen is in the foreground.
		MobclickAgent.onPageStart("账户信息设置");  
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPageEnd("账户信息设置");
		super.onPause();
	}

	private void initProgressDialog() {
		dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.user_info_update_submit));
		dialog.setIndeterminate(false);
		// The user can cancel the dialog, but the cancel listener is empty. Cancelling only hides
		// it; nothing here stops a pending request.
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
	}

	private void initUI() {
		user_new_password_container_ll = (LinearLayout)findViewById(R.id.user_setting_new_password_container_ll);
		final TextView user_update_info_tv = (TextView)findViewById(R.id.user_update_info_tv);
		final TextView user_update_new_password_tv = (TextView)findViewById(R.id.user_update_new_password_tv);
		final TextView user_update_new_password_ensure_tv = (TextView)findViewById(R.id.user_update_new_password_ensure_tv);
		final View user_update_info_line = findViewById(R.id.user_update_info_line);
		final View user_update_new_password_line = findViewById(R.id.user_update_new_password_line);
		final View user_update_new_password_ensure_line = findViewById(R.id.user_update_new_password_ensure_line);
		user_update_info_et = (EditText)findViewById(R.id.user_update_info_et);
		user_update_info_new_password_et = (EditText)findViewById(R.id.user_update_new_password_et);
		user_update_info_new_password_ensure_et = (EditText)findViewById(R.id.user_update_new_password_ensure_et);
	
		// On focus, the label and underline take the theme colour and the text darkens. Losing
		// focus restores the grey colours. The next two listeners do the same for the password
		// fields.
		user_update_info_et.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					user_update_info_tv.setTextColor(getResources().getColor(R.color.default_theme));
					user_update_info_line.setBackgroundColor(getResources().getColor(R.color.default_theme));
					user_update_info_et.setTextColor(getResources().getColor(R.color.deep_dark_gray));
				} else {
					user_update_info_tv.setTextColor(getResources().getColor(R.color.light_gray));
					user_update_info_line.setBackgroundColor(getResources().getColor(R.color.linecolor));
					user_update_info_et.setTextColor(getResources().getColor(R.color.dark_gray));
				}
			}
		});
		user_update_info_new_password_et.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					user_update_new_password_tv.setTextColor(getResources().getColor(R.color.default_theme));
					user_update_new_password_line.setBackgroundColor(getResources().getColor(R.color.default_theme));
					user_update_info_new_password_et.setTextColor(getResources().getColor(R.color.deep_dark_gray));
				} else {
					user_update_new_password_tv.setTextColor(getResources().getColor(R.color.light_gray));
					user_update_new_password_line.setBackgroundColor(getResources().getColor(R.color.linecolor));
					user_update_info_new_password_et.setTextColor(getResources().getColor(R.color.dark_gray));
				}
			}
		});
		user_update_info_new_password_ensure_et.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					user_update_new_password_ensure_tv.setTextColor(getResources().getColor(R.color.default_theme));
					user_update_new_password_ensure_line.setBackgroundColor(getResources().getColor(R.color.default_theme));
					user_update_info_new_password_ensure_et.setTextColor(getResources().getColor(R.color.deep_dark_gray));
				} else {
					user_update_new_password_ensure_tv.setTextColor(getResources().getColor(R.color.light_gray));
					user_update_new_password_ensure_line.setBackgroundColor(getResources().getColor(R.color.linecolor));
					user_update_info_new_password_ensure_et.setTextColor(getResources().getColor(R.color.dark_gray));
				}
			}
		});
		
		// Only a "password" entry changes the mode. In that case userInfoKey, userUpdateInfo and
		// userId are all taken from the bundle.
		Bundle bundle = getIntent().getBundleExtra(UPDATE_USER_INFO);
		if(bundle.containsKey("password")){
			title = getString(R.string.user_setting_change_password);
			userInfoKey = "password";
			userUpdateInfo = bundle.getString(userInfoKey);
			userId = bundle.getString("id");
			// The password variation masks the characters typed into the reused field.
			user_update_info_et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			user_update_info_et.setHint(getString(R.string.user_info_old_password_hint_et));
			// Clears the field so the user must type the old password. The value from the bundle
			// stays in userUpdateInfo.
			user_update_info_et.setText("");
			user_new_password_container_ll.setVisibility(View.VISIBLE);
		}
		// The watchers are attached after setText, so clearing the field above does not trigger
		// them.
		user_update_info_et.addTextChangedListener(new MyTextWatcher(R.id.user_update_info_et));
		user_update_info_new_password_et.addTextChangedListener(new MyTextWatcher(R.id.user_update_new_password_et));
		user_update_info_new_password_ensure_et.addTextChangedListener(new MyTextWatcher(R.id.user_update_new_password_ensure_et));
		setTitle(title);
	}
	
	/**
	 * Each instance remembers the view ID of the field it watches. After every change it passes
	 * that field and a length cap to EditTextUtil.doInputLimit.
	 */
	private class MyTextWatcher implements TextWatcher{
		
		private int id;
		
		public MyTextWatcher(int i) {
			id = i;
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The cap is 16 for any password field and 14 for a name. For example, in password
			// mode the first field gets 16. In name mode it gets 14.
			int max = 14;
			switch (id) {
			case R.id.user_update_info_et:
				if (userInfoKey == "password") {
					max = 16;
				} else {
					max = 14;
				}
				EditTextUtil.doInputLimit(user_update_info_et, max);
				break;
			case R.id.user_update_new_password_et:
			case R.id.user_update_new_password_ensure_et:
				max = 16;
				// One case serves both new-password fields. The ternary picks the EditText whose
				// ID this watcher was built with.
				EditTextUtil.doInputLimit(id == R.id.user_update_new_password_et
						? user_update_info_new_password_et : user_update_info_new_password_ensure_et, max);
				break;
				
			default:
				break;
			}

		}
		@Override
		public void afterTextChanged(Editable s) {
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_user_info_update, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			finish();
			break;
		case R.id.menu_user_info_update_ensure:
			// When offline, a centred toast is shown and break skips every submit branch.
			if(NetworkUtil.isNetworkAvaliable(this) != true){
				Toast t = Toast.makeText(this, getString(R.string.user_info_offline), Toast.LENGTH_SHORT);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
				break;
			}
			if(userInfoKey == "nickname"){
				// isValidNickName stores the trimmed text in userUpdateInfo, so it must run before
				// the request parameters are added. Because && short-circuits, userId is checked
				// only after the name passes.
				if(isValidNickName() && Validator.isIdValid(userId)) {
					// Showing the dialog only when it is not already visible avoids a second show
					// on repeated taps.
					if(null != dialog && !dialog.isShowing()) {
						dialog.show();
					}
					CommonRequest updateRequest = new CommonRequest();
					updateRequest.setRequestApiName("/user/update");
					updateRequest.setRequestID("REQUEST_ID_USER_UPDATE");
					updateRequest.addRequestParam("id", userId);
					updateRequest.addRequestParam("nickname", userUpdateInfo);
					addRequestAsyncTask(updateRequest);
				}
			}else if(userInfoKey == "name"){
				if(isValidRealName() && Validator.isIdValid(userId)) {
					if(null != dialog && !dialog.isShowing()){
						dialog.show();
					}
					CommonRequest updateRequest = new CommonRequest();
					updateRequest.setRequestApiName("/user/update");
					updateRequest.setRequestID("REQUEST_ID_USER_UPDATE");
					updateRequest.addRequestParam("id", userId);
					updateRequest.addRequestParam("name", userUpdateInfo);
					addRequestAsyncTask(updateRequest);
				}
			}else if(userInfoKey == "password"){
				// The three password checks are chained. Each failing isValidPassword shows its
				// own toast, and the chain stops at the first failure. So a single tap shows at
				// most one validation toast.
				String oldPassword = user_update_info_et.getText().toString().trim();
				if(isValidPassword(oldPassword)){
					String newPassword = user_update_info_new_password_et.getText().toString().trim();
					String newEnsurePassword = user_update_info_new_password_ensure_et.getText().toString().trim();
					if(isValidPassword(newPassword) && isValidPassword(newEnsurePassword)){
						// A mismatch and an invalid userId both lead to the same new-password
						// error toast. For example, "abc123" against "abc124" lands there.
						if(newPassword.equals(newEnsurePassword) && Validator.isIdValid(userId))
						{
							if(null != dialog && !dialog.isShowing())
							{
								dialog.show();
							}
							CommonRequest updateRequest = new CommonRequest();
							updateRequest.setRequestApiName("/user/update_password");
							updateRequest.setRequestID("REQUEST_ID_USER_UPDATE_PASSWORD");
							updateRequest.addRequestParam("id", userId);
							updateRequest.addRequestParam("old_password", oldPassword);
							updateRequest.addRequestParam("password", newPassword);
							addRequestAsyncTask(updateRequest);
						}else{
							showToast(getString(R.string.user_info_new_password_error));
						}
						
					}
				}
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		// Handled items also fall through to the superclass result, just like unknown items in the
		// default case.
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Reads and trims the field into userUpdateInfo as a side effect. The empty check comes first,
	 * so blank input gets the "empty" message rather than the format message.
	 */
	public  boolean isValidRealName(){
		userUpdateInfo = user_update_info_et.getText().toString().trim();
		boolean isValid = Validator.isRealName(userUpdateInfo);
		
		if (TextUtils.isEmpty(userUpdateInfo)) {
			isValid = false;
			this.showToast(getString(R.string.user_register_real_name_is_empty_error));
			
		} else if (!isValid) {
			isValid = false;
			this.showToast(getString(R.string.user_register_realname_format_error));
		}
		return isValid;
	}

	/**
	 * Same flow as isValidRealName, but using Validator.isUserName and the nickname messages.
	 */
	public boolean isValidNickName() {
		userUpdateInfo = user_update_info_et.getText().toString().trim();
		boolean isValid = Validator.isUserName(userUpdateInfo);
		if (TextUtils.isEmpty(userUpdateInfo)) {
			isValid = false;
			this.showToast(getString(R.string.user_register_nick_name_is_empty_error));
		} else if (!isValid) {
			isValid = false;
			this.showToast(getString(R.string.user_register_nickname_format_error));
		}
		return isValid;
	}
	/**
	 * Checks run in order: empty, shorter than 6, longer than 16, then Validator.isPassword. Only
	 * the first failure shows a toast. For example, "abc" gets the short message, and a
	 * 17-character string gets the long one even if its format is valid.
	 */
	private boolean isValidPassword(String password) {
		boolean isShortPassword = password.length() < 6 ? true : false;
		boolean isLongPassword = password.length() > 16 ? true : false;
		boolean isValid = Validator.isPassword(password);
		
		if (android.text.TextUtils.isEmpty(password)) {
			isValid = false;
			this.showToast(getString(R.string.user_logon_password_is_empty_error));
		} else if (isShortPassword) {
			isValid = false;
			this.showToast(getString(R.string.user_logon_password_short_input_error));
		} else if (isLongPassword) {
			isValid = false;
			this.showToast(getString(R.string.user_logon_password_long_input_error));
		} else if (!isValid) {
			isValid = false;
			this.showToast(getString(R.string.user_logon_password_format_error));
		}
		return isValid;
	}
	/**
	 * A missing status defaults to -1, which counts as failure. After a profile update with status
	 * 0, the activity finishes only if result.user is a map; it replaces the stored logon user. If
	 * that map is absent, nothing is shown and the screen stays open.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void onResponseAsyncTaskRender(Map<String, Object> result,
			String requestID) {
		if("REQUEST_ID_USER_UPDATE".equals(requestID)){
			if(null != result){
				int status = TypeUtil.getInteger(result.get("status"),-1);
				String message = TypeUtil.getString(result.get("message"));
				if(0 == status){
					Map<String, Object> resultMap = TypeUtil.getMap(result.get("result"));
					if(null != resultMap){
						Map<String, Object> user = TypeUtil.getMap(resultMap.get("user"));
						if(null != user){
							MyApplication.getInstance(this).setLogonUser(user);
							this.finish();
							showToast(getString(R.string.user_info_update_success));
						}
					}
				}else{
					showToast(message);
				}
			}else{
				showToast(getString(R.string.user_info_update_fail));
			}
		}else if("REQUEST_ID_USER_UPDATE_PASSWORD".equals(requestID)){
			if(null != result){
				int status = TypeUtil.getInteger(result.get("status"),-1);
				if(0 == status){
					this.finish();
					showToast(getString(R.string.user_info_update_success));
				}else{
					showToast(getString(R.string.user_info_update_fail_old_password_is_wrong));
				}
			}else{
				showToast(getString(R.string.user_info_update_fail));
			}
		}
		// This runs for every request ID, so the dialog closes even for replies this method does
		// not match.
		if(null != dialog && dialog.isShowing()){
			dialog.cancel();
		}
	}

}
