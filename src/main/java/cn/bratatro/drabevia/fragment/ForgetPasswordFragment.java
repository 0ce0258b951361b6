/*
 * Collects a mobile number and asks the server to send a new password, then returns to the logon
 * screen. Typing limits the field to 11 characters and enables the confirm button 100 ms later if
 * the text is non-empty. On click, the network is checked, the number is validated, and requests
 * are spaced at least one minute apart using a timestamp kept on the application object. A
 * successful reply records that timestamp, so failed requests do not start the wait. Both success
 * and back press hand control to LogonFragment through the host LogonAndRegisterActivity.
 */
package cn.bratatro.drabevia.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.bratatro.common.activity.BaseFragment;
import cn.bratatro.common.conn.CommonRequest;
import cn.bratatro.common.util.NetworkUtil;
import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.common.util.Validator;
import cn.bratatro.drabevia.MyApplication;
import cn.bratatro.drabevia.activity.LogonAndRegisterActivity;
import cn.bratatro.drabevia.util.EditTextUtil;

import com.drabevia.android.app.R;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

public class ForgetPasswordFragment extends BaseFragment {
	private View rootView;
	private EditText user_mobile_phone_et;
	private Button user_confirm_btn;
	/**
	 * One minute in milliseconds (1 × 60 × 1000 = 60000), the least time allowed between two
	 * successful reset requests.
	 */
	public static final long NEW_PASSWORD_PER_REQUEST_TIME = 1 * 60 * 1000;
	/**
	 * Written at each text change and read by the delayed runnable, which applies the value
	 * current when it runs.
	 */
	private boolean isConfirmBtnEnable;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Log.i("testYJ", "onCreateView");
		rootView = inflater.inflate(R.layout.fragment_forget_password, container, false);
		init();

		return rootView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		MobclickAgent.onPageStart("忘记密码"); //统计页面
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("忘记密码");

	}

	private void init() {
		initUI();
	}

	private void initUI() {
		user_mobile_phone_et = (EditText)rootView.findViewById(R.id.forget_password_mobile_phone_et);
		user_confirm_btn = (Button)rootView.findViewById(R.id.forget_password_confirm_btn);

		user_mobile_phone_et.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				// 11 is the length of a mobile number here; longer input is cut by EditTextUtil.
				long maxLength = 1 * 11;
				
				EditTextUtil.doInputLimit(user_mobile_phone_et, maxLength);
			}

			@Override
			public void afterTextChanged(Editable s) {
				setConfirmBtnAbility();
			}
		});

		// Disabled until afterTextChanged sees non-empty text.
		user_confirm_btn.setClickable(false);//默认为false
		user_confirm_btn.setEnabled(false);//默认为false

		user_confirm_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if(!NetworkUtil.isNetworkAvaliable(getAttachActivity())) {
					Toast toast = Toast.makeText(getAttachActivity(), getString(R.string.user_logon_offline), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER | Gravity.CENTER, 0, 0);
					toast.show();
				}
				else {
					String mobilePhoneNumber = user_mobile_phone_et.getText().toString().trim();

					if(isValidMobilePhoneNumber(mobilePhoneNumber)) {
						/* 获取上一次请求新密码的时间，如果当前时间与上一次请求时间相差小于1分钟，就提示请求过于频繁 */
						long PreNewPasswordRequestTime = MyApplication.getInstance(getAttachActivity()).getPreNewPasswordRequestTime();
						long curNewPasswordRequestTime = System.currentTimeMillis();
						
						/*PreNewPasswordRequestTime == 0代表是第一次请求*/
						if(PreNewPasswordRequestTime != 0 && curNewPasswordRequestTime - PreNewPasswordRequestTime < NEW_PASSWORD_PER_REQUEST_TIME) {
							Toast.makeText(getAttachActivity(), getString(R.string.user_forget_password_get_new_password_frequently), Toast.LENGTH_SHORT).show();
						}
						else {
							CommonRequest resetCommonRequest = new CommonRequest();
							resetCommonRequest.setRequestApiName("/user/reset_password");
							resetCommonRequest.setRequestID("REQUEST_ID_USER_RESET_PASSWORD");
							resetCommonRequest.addRequestParam("mobile", mobilePhoneNumber);

							// Uses getView, which is the rootView returned from onCreateView.
							addRequestAsyncTask(getView(), resetCommonRequest, false);
						}
					}
				}
			}
		});
	}

	@Override
	protected void onResponseAsyncTaskRender(Map<String, Object> result, String requestID, View fragmentView) {
		if("REQUEST_ID_USER_RESET_PASSWORD".equals(requestID)) {
            /*result != null代表请求数据获取成功但不代表已经重置成功*/
			if(result != null) {
				int status = TypeUtil.getInteger(result.get("status"), -1);
				String message = TypeUtil.getString(result.get("message"));
				
				if(status == 0) {
					/* 记录重置密码请求时间 */
					long preNewPasswordRequestTime = System.currentTimeMillis();
					// Recorded only on status 0, so the one-minute wait starts from a reset the
					// server accepted.
					MyApplication.getInstance(getAttachActivity()).setPreNewPasswordRequestTime(preNewPasswordRequestTime);
					
					showToast(getString(R.string.user_reset_password_get_new_password_success));
					LogonFragment mLogonFragment = ((LogonAndRegisterActivity)getAttachActivity()).getLogonFragment();
					mLogonFragment.performFragmentChange(this, mLogonFragment);
				}
				else {
					// The server's message is shown as is; it may be empty if the field is
					// missing.
					showToast(message);
				}
			}
			else {
				String mobilePhoneNumber = user_mobile_phone_et.getText().toString().trim();
				// Runs the validation again for its toast side effect, so an empty or badly formed
				// number is reported; a valid number shows nothing.
				isValidMobilePhoneNumber(mobilePhoneNumber);
			}
		}
	}
	
	/**
	 * 判断手机号码是否有效,有效返回true，无效返回false
	 */
	private boolean isValidMobilePhoneNumber(String mobilePhoneNumber) {
		// Format is checked up front, but emptiness is tested first so an empty field gets its own
		// message.
		boolean isMobilePhoneNumber = Validator.isMobilePhoneNumber(mobilePhoneNumber);
		boolean isValid = true;
		
		if(TextUtils.isEmpty(mobilePhoneNumber)) {
			isValid = false;
			showToast(getString(R.string.user_register_mobile_phone_number_is_empty_error));
		}
		else if(isMobilePhoneNumber == false) {
			isValid = false;
			showToast(getString(R.string.user_register_mobile_phone_number_format_error));
		}
		
		return isValid;
	}
	
	private void setConfirmBtnAbility() {
		String mobilePhoneNumber = user_mobile_phone_et.getText().toString().trim();

		if(!TextUtils.isEmpty(mobilePhoneNumber)) {
			isConfirmBtnEnable = true;
		}
		else {
			isConfirmBtnEnable = false;
		}

		// The handler binds to the thread calling it, the UI thread from the text watcher, so the
		// button is updated there.
		Handler setConfirmBtnHandler = new Handler();
		setConfirmBtnHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				user_confirm_btn.setClickable(isConfirmBtnEnable);
				user_confirm_btn.setEnabled(isConfirmBtnEnable);
			}
		}, 100);
	}
	
	@Override
	public void onBackPressed() {
		// Clears the field so the screen starts empty next time, and disables the button to match.
		user_mobile_phone_et.setText("");
		user_confirm_btn.setClickable(false);//默认为false
		user_confirm_btn.setEnabled(false);//默认为false
		
		((LogonAndRegisterActivity)getAttachActivity()).setFlag(false);

		LogonFragment mLogonFragment = ((LogonAndRegisterActivity)getAttachActivity()).getLogonFragment();
		// Switches to the logon screen before calling the base handler.
		mLogonFragment.performFragmentChange(this, mLogonFragment);
		
		super.onBackPressed();
	}
}
