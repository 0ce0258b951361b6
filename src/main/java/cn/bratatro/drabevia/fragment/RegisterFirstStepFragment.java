/*
 * Runs the first registration screen as a small state machine on mRegisterStep. Focusing either
 * input moves it from the idle state to the request state. A successful code response moves it to
 * the verify state, and the back key walks it backwards. In the request state the button first
 * asks the server whether the number is already registered. The response handler then either
 * rejects the number, or requests a code, registers an SMS receiver and stores the returned code.
 * In the verify state the typed number and code must match the requested number and stored code
 * before the number passes to the second-step fragment; a timestamp kept in the application object
 * limits requests to one a minute.
 */
package cn.bratatro.drabevia.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.bratatro.common.activity.BaseFragment;
import cn.bratatro.common.activity.SimpleWebViewActivity;
import cn.bratatro.common.conn.CommonRequest;
import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.common.util.Validator;
import cn.bratatro.drabevia.MyApplication;
import cn.bratatro.drabevia.activity.LogonAndRegisterActivity;
import cn.bratatro.drabevia.util.EditTextUtil;
import cn.bratatro.drabevia.util.NetworkUtil;

import com.drabevia.android.app.R;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @Description 用户注册的第一步，请求验证码。
 */
public class RegisterFirstStepFragment extends BaseFragment {
	
	/**
	 * Assigned in onCreateView before initUI runs, because every view lookup in initUI goes
	 * through it.
	 */
	private View rootView;
	private EditText user_mobile_phone_et;
	private EditText user_auth_code_et;
	private Button user_confirm_btn;
	
	private TextView user_register_confirm_user_agreement_tv;
	private CheckBox user_agreement_selected_cb;
	
	private RelativeLayout user_confirm_and_agreement_container_rl;
	/**
	 * Focus is moved here when returning to the idle state, so neither real input keeps focus and
	 * the next tap on one fires MyFoucsChangeListener again.
	 */
	private EditText user_hide_cursor_et; 					//隐藏光标的EditText控件

	/**
	 * ONE keeps the button container hidden, TWO makes the button request a code, and THREE makes
	 * it check the typed code.
	 */
	private static final int REGISTER_STEP_ONE = 0;			//从登录页面过来走的逻辑
	private static final int REGISTER_STEP_TWO = 1;
	private static final int REGISTER_STEP_THREE = 2;
	
	private int mRegisterStep = REGISTER_STEP_ONE;
	
	/**
	 * Minimum gap in milliseconds between code requests: 60 * 1000 = 60000, compared in
	 * isGetAuthCodeFrequently.
	 */
	public static final long AUTH_CODE_PER_REQUEST_TIME = 60 * 1000;
	private static final String USER_AGREEMENT_URL = "file:///android_asset/user_agreement.html";
	
	//登录页点注册后跳出来，mobilePhoneInput 和 authCodeInput 都为 null；回退到第一步时，mobilePhoneInput 和 authCodeInput 存储已输入的电话号码和验证码
	private String mobilePhoneInput = null;
	/**
	 * The focus listener restores both values only when both are non-null, so a fresh screen
	 * starts with empty fields.
	 */
	private String authCodeInput = null;
	
	//用于标识确定按钮可用不可用
	private boolean isConfirmBtnEnable = false;
	
	//用于标识用户协议被选中
	private boolean isUserAgreementChecked = true;
	
	//用于存储请求验证码的手机号，在发送“判断用户手机号是否已注册”请求前记录
	private String preAuthMobilePhone;
	//当前的手机号
	private String currentAuthMobilePhone;
	
	//用于存储服务器返回的验证码
	private String authCode;
	
	//短信广播接收者，只注册一次
	private SmsReceiver mSmsReceiver;
	
	/**
	 * All listeners are attached during inflation, so the step logic is live as soon as the view
	 * is returned.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_first_step_register, container, false);
		
		initUI();
		
		return rootView;
	}
	
	/**
	 * @Title: onStart
	 * @Description: 友盟统计，页面统计开始
	 * @return void
	 */
	@Override
	public void onStart() {
		super.onStart();
		// The page label must match the one passed to onPageEnd in onPause for the two calls to
		// pair up.
		MobclickAgent.onPageStart("注册获取验证码");
	}
    
	/**
	 * @Title: onPause
	 * @Description: 友盟统计，页面统计结束
	 * @return void
	 */
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("注册获取验证码");
	}
	
	@Override
	public void onDestroy() {
		// The receiver exists only after a code was requested; nulling it after unregistering
		// prevents a second unregister.
		if (mSmsReceiver != null) {
			getAttachActivity().unregisterReceiver(mSmsReceiver);
			mSmsReceiver = null;
		}
		super.onDestroy();
	}
	
	/**
	 * @Title: initUI
	 * @Description: 初始化界面
	 * @return void
	 */
	private void initUI() {
		user_mobile_phone_et = (EditText) rootView.findViewById(R.id.register_mobile_phone_et);
		user_auth_code_et = (EditText) rootView.findViewById(R.id.register_auth_code_et);
		user_confirm_btn = (Button) rootView.findViewById(R.id.register_confirm_btn);
		
		user_register_confirm_user_agreement_tv = (TextView) rootView.findViewById(R.id.register_confirm_user_agreement_tv);
		user_agreement_selected_cb = (CheckBox) rootView.findViewById(R.id.register_user_agreement_selected_cb);
		user_confirm_and_agreement_container_rl = (RelativeLayout) rootView.findViewById(R.id.register_confirm_and_agreement_container_rl);
		user_hide_cursor_et = (EditText) rootView.findViewById(R.id.first_step_register_hide_cursor_et);
		
		// The container holding the button and agreement stays hidden until the focus listener
		// enters step TWO.
		user_confirm_and_agreement_container_rl.setVisibility(View.GONE);
		
		user_hide_cursor_et.clearFocus();
		
		user_mobile_phone_et.clearFocus();
		// Both inputs use the same focus listener, so focusing either one leaves the idle state.
		user_mobile_phone_et.setOnFocusChangeListener(new MyFoucsChangeListener());
		user_mobile_phone_et.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// An 11-character limit is passed to EditTextUtil on every change to the number.
				long maxLength = 11;
				EditTextUtil.doInputLimit(user_mobile_phone_et, maxLength);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Enablement is recomputed after every edit, since the rule depends on the current
				// step.
				setConfirmBtnAbility();
			}
		});
		
		user_auth_code_et.clearFocus();
		user_auth_code_et.setOnFocusChangeListener(new MyFoucsChangeListener());
		user_auth_code_et.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				setConfirmBtnAbility();
			}
		});
		
		user_agreement_selected_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The flag starts as true, so until the box is toggled, enablement assumes the
				// agreement is accepted.
				isUserAgreementChecked = isChecked;
				setConfirmBtnAbility();
			}
		});
		
		// Wrapping the agreement name in <u> makes Html.fromHtml render it underlined after the
		// lead-in text.
		String userAgreementHtml = getString(R.string.user_register_confirm_user_agreement) + "<u>" + getString(R.string.user_register_user_agreement) + "</u>";
		user_register_confirm_user_agreement_tv.setText(Html.fromHtml(userAgreementHtml));
		user_register_confirm_user_agreement_tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the bundled HTML agreement, passing the title and asset URL as extras
				// under these keys.
				Intent intent = new Intent(getAttachActivity(), SimpleWebViewActivity.class);
				intent.putExtra("ACTION_BAR_TITLE_KEY", getString(R.string.user_register_user_agreement));
				intent.putExtra("WEB_URL_KEY", USER_AGREEMENT_URL);
				startActivity(intent);
			}
		});
		
		// The button starts disabled with the get-code label; setConfirmBtnAbility later enables
		// it.
		user_confirm_btn.setFocusable(false);
		user_confirm_btn.setEnabled(false);
		user_confirm_btn.setText(getString(R.string.user_register_get_auth_code));
		user_confirm_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch (mRegisterStep) {
				// Nothing happens in the idle state, where the button's container is hidden
				// anyway.
				case REGISTER_STEP_ONE:
					break;
					
				case REGISTER_STEP_TWO:
					// Connectivity is checked before any request is built; when offline only a
					// centered toast appears.
					if (!NetworkUtil.isNetworkAvaliable(getAttachActivity())) {
						Toast toast = Toast.makeText(getAttachActivity(), getString(R.string.user_register_offline_get_get_auth_code), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						return;
					}
					
					String mobilePhoneNumber = user_mobile_phone_et.getText().toString().trim();
					
					// The validator shows its own toast on failure, so an invalid number just
					// falls through to break.
					if (isValidMobilePhoneNumber(mobilePhoneNumber)) {
						//先查询手机号是否已注册
						String requestId = "REQUEST_ID_USER_FETCH";
						String requestApiName = "/user/fetch";
						
						// When requests are too frequent, the helper has already shown a toast, so
						// nothing is sent.
						if (isGetAuthCodeFrequently()) {

						} else {
							CommonRequest request = new CommonRequest();
							request.setRequestID(requestId);
							request.setRequestApiName(requestApiName);
							
							// The queried number is recorded before sending; the response handler
							// requests the code for this exact number, and the verify step
							// compares against it.
							preAuthMobilePhone = mobilePhoneNumber;
							request.addRequestParam("mobile", preAuthMobilePhone);
							
							// The reply comes back through onResponseAsyncTaskRender, keyed by the
							// request id set above.
							addRequestAsyncTask(getView(), request, false);
						}
					}
					break;
							
				case REGISTER_STEP_THREE:
					if (!NetworkUtil.isNetworkAvaliable(getAttachActivity())) {
						Toast toast = Toast.makeText(getAttachActivity(), getString(R.string.user_register_offline_next), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						return;
					}
					
					mobilePhoneNumber = user_mobile_phone_et.getText().toString().trim();
					
					if (isValidMobilePhoneNumber(mobilePhoneNumber)) {
						// Kept for the comparison below with the number the code was requested
						// for.
						currentAuthMobilePhone = mobilePhoneNumber;
						
						String tempAuthCode = user_auth_code_et.getText().toString().trim();
						// Only checks that the code is non-empty; matching happens below.
						if (isValidAuthCode(tempAuthCode)) {
							//判断发送验证码时输入的手机号是否和当前输入的手机号一致和验证码是否一致
							if (preAuthMobilePhone.equals(currentAuthMobilePhone)) {
								// An empty stored code never matches, so a response without
								// identifying_code blocks progress.
								if (!TextUtils.isEmpty(authCode) && tempAuthCode.equals(authCode)) {
									// The host activity must be a LogonAndRegisterActivity for
									// this cast and lookup.
									RegisterSecondStepFragment mThirdStepFragment = ((LogonAndRegisterActivity)getAttachActivity()).getSecondStepRegisterFragment();
									mThirdStepFragment.setMobilePhoneNumber(currentAuthMobilePhone);
									
									mThirdStepFragment.performFragmentChange(RegisterFirstStepFragment.this, mThirdStepFragment);
									
									//切换Fragment后清空验证码，回到获取验证码的状态
									user_auth_code_et.setText("");
									// Resetting to step TWO means returning here shows the
									// get-code button again and a new code is needed.
									mRegisterStep = REGISTER_STEP_TWO;
									setConfirmBtnAbility();
									user_confirm_btn.setText(getString(R.string.user_register_get_auth_code));
									user_mobile_phone_et.clearFocus();
									user_auth_code_et.clearFocus();
									
								} else {
									showToast(getString(R.string.user_register_identify_fail));
								}
							} else {
								showToast(getString(R.string.user_register_identify_fail));
							}
						}
					}
					break;
				}
			}
		});
		
		// Made focusable so backToPreStep can park focus on it.
		user_hide_cursor_et.setFocusable(true);
		user_hide_cursor_et.setFocusableInTouchMode(true);
	}
	 
	/**
	 * @Title: setConfirmBtnAbility
	 * @Description: 设置下一步按钮是否可用
	 * @return void
	 */
	private void setConfirmBtnAbility() {
		// Both values are trimmed, so whitespace-only input counts as empty.
		String mobilePhoneTmp = user_mobile_phone_et.getText().toString().trim();
		String authCodeTmp = user_auth_code_et.getText().toString().trim();
		
		// In step ONE the previous isConfirmBtnEnable value is left unchanged.
		switch (mRegisterStep) {
		case REGISTER_STEP_ONE:
			break;
			
		case REGISTER_STEP_TWO:
			// Example: number "138" with the agreement checked enables the button; the number
			// format is checked only on click.
			if (!(TextUtils.isEmpty(mobilePhoneTmp)) && isUserAgreementChecked)
				isConfirmBtnEnable = true;
			else
				isConfirmBtnEnable = false;
			break;
				
		case REGISTER_STEP_THREE:
			if (!(TextUtils.isEmpty(mobilePhoneTmp)) && (!(TextUtils.isEmpty(authCodeTmp))) && isUserAgreementChecked)
				isConfirmBtnEnable = true;
			else
				isConfirmBtnEnable = false;
			break;
		}
		
		// Applied after 100 ms; the runnable reads the field when it runs, so after quick edits
		// every pending post applies the latest value.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				user_confirm_btn.setClickable(isConfirmBtnEnable);
				user_confirm_btn.setEnabled(isConfirmBtnEnable);
			}
		}, 100);
	}
	
	/**
	 * @Title: isGetAuthCodeFrequently
	 * @Description: 验证获取验证码间隔时间是否小于1分钟，小于则不能再次获取
	 * @return boolean
	 */
	private boolean isGetAuthCodeFrequently() {
		boolean isTooFrequently = false;
		
		// A stored value of 0 means no recent request, which skips the interval check.
		long preAuthCodeRequestTime = MyApplication.getInstance(getAttachActivity()).getPreAuthCodeRequstTime();
		long curAuthCodeRequestTime = System.currentTimeMillis();
		// Example: last request at t, now t + 45000; 45000 < 60000, so the request is refused with
		// a toast. At t + 60000 it is allowed.
		if (preAuthCodeRequestTime != 0 
				&& (curAuthCodeRequestTime - preAuthCodeRequestTime < AUTH_CODE_PER_REQUEST_TIME)) {
			isTooFrequently = true;
			Toast.makeText(getAttachActivity(), getString(R.string.user_register_get_auth_code_frequently), Toast.LENGTH_SHORT).show();
		}
		
		return isTooFrequently;
	}
	
	/**
	 * @Title: isValidMobilePhoneNumber
	 * @Description: 判断手机号码是否正确
	 * @param mobilePhoneNumber 待检测的手机号码
	 * @return boolean
	 */
	private boolean isValidMobilePhoneNumber(String mobilePhoneNumber) {
		boolean isValid = false;
		
		boolean isMobilePhoneNumber = Validator.isMobilePhoneNumber(mobilePhoneNumber);
		
		// Emptiness is tested before format, so an empty field gets its own message.
		if (TextUtils.isEmpty(mobilePhoneNumber)) {
			showToast(getString(R.string.user_register_mobile_phone_number_is_empty_error));
			isValid = false;
		} else if (!(isMobilePhoneNumber)) {
			showToast(getString(R.string.user_register_mobile_phone_number_format_error));
			isValid = false;
		} else
			isValid = true;
		
		return isValid;
	}
	
	/**
	 * @Title: isValidAuthCode
	 * @Description: 检测验证码是否为空
	 * @param authCode
	 * @return boolean
	 */
	private boolean isValidAuthCode(String authCode) {
		boolean isValid = false;
		
		if (TextUtils.isEmpty(authCode)) {
			showToast(getString(R.string.user_register_auth_code_is_empty_error));
			isValid = false;
		} else
			isValid = true;
		return isValid;
	}

	@Override
	protected void onResponseAsyncTaskRender(Map<String, Object> result,
			String requestID, View fragmentView) {
		// Comparing views ignores responses addressed to an earlier view of this fragment.
		if (getView() == fragmentView && "REQUEST_ID_USER_FETCH".equals(requestID)) {
			// A missing status defaults to -1, so the response is treated as failed; in this
			// branch a non-zero status does nothing.
			int status = TypeUtil.getInteger(result.get("status"),
					Integer.valueOf(-1));
			
			if (status == 0) {
				// A non-null result means the number already belongs to a user.
				Map<String, Object> userResult = TypeUtil.getMap(result.get("result"));
				
				if (userResult != null) {
					//如果手机号已注册，直接清除请求验证码时间记录
					MyApplication.getInstance(getAttachActivity()).setPreAuthCodeRequstTime(0);
					showToast(getString(R.string.user_register_mobile_phone_occupy_error));
				} else {
					//用户没注册发送请求验证码的请求
					String requestId = "REQUEST_ID_UTIL_REQUEST_IDENTIFYING_CODE";
					String requestApiName = "/util/request_identifying_code";
					
					CommonRequest request = new CommonRequest();
					request.setRequestID(requestId);
					request.setRequestApiName(requestApiName);
					
					// Uses the number that was queried, not whatever the field holds now.
					request.addRequestParam("mobile", preAuthMobilePhone);
					
					addRequestAsyncTask(getView(), request, false);
					
					//注册短信广播接收者
					if (mSmsReceiver == null) {
						IntentFilter filter = new IntentFilter();
						filter.addAction("android.provider.Telephony.SMS_RECEIVED");
						mSmsReceiver = new SmsReceiver();
						getAttachActivity().registerReceiver(mSmsReceiver, filter);
					}
					
					showToast(getString(R.string.user_register_send_auth_code_toast));
				}
			}
		} else if (getView() == fragmentView && "REQUEST_ID_UTIL_REQUEST_IDENTIFYING_CODE".equals(requestID)) {
			// A null result counts as failure; re-validating the typed number shows an empty or
			// format toast if that was the cause.
			if (result != null) {
				int status = TypeUtil.getInteger(result.get("status"),
						Integer.valueOf(-1));
				String message = TypeUtil.getString(result.get("message"));
			
				if (status == 0) {
					Map<String, Object> authResult = TypeUtil.getMap(result.get("result"));
					
					if (authResult != null) {
						//保存服务器返回的验证码
						authCode = TypeUtil.getString(authResult.get("identifying_code"), "");
					
						// Entering the verify state switches the button label to "next" and
						// requires both fields to enable it.
						mRegisterStep = REGISTER_STEP_THREE;
						setConfirmBtnAbility();
						user_confirm_btn.setText(getString(R.string.user_register_next));
						user_mobile_phone_et.clearFocus();
						user_auth_code_et.clearFocus();
						// Clearing both and then requesting focus on the code field moves the
						// cursor there for entry.
						user_auth_code_et.requestFocus();
					
						// The timestamp is stored only after a successful code response, so failed
						// requests do not start the one-minute wait.
						long preAuthCodeRequestTime = System.currentTimeMillis();
						MyApplication.getInstance(getAttachActivity()).setPreAuthCodeRequstTime(preAuthCodeRequestTime);
					}
				} else
					showToast(message);
			} else {
				String mobilePhoneNumber = user_mobile_phone_et.getText().toString().trim();
				
				//验证码发送过程中可能会出现错误，此处验证手机号码是否正确
				isValidMobilePhoneNumber(mobilePhoneNumber);
			}
		}
	}
	
	/**
	 * @Description 点击返回键时回退到上一步操作。
	 */
	private void backToPreStep() {
		switch (mRegisterStep) {
		case REGISTER_STEP_ONE:
			// From the idle state, back leaves registration for the login fragment.
			LogonFragment mLogonFragment = ((LogonAndRegisterActivity)getAttachActivity()).getLogonFragment();
			mLogonFragment.performFragmentChange(RegisterFirstStepFragment.this, mLogonFragment);
			break;
				
		case REGISTER_STEP_TWO:
			mRegisterStep = REGISTER_STEP_ONE;
			hideKeyboard();
			//记录用户输入
			mobilePhoneInput = user_mobile_phone_et.getText().toString().trim();
			authCodeInput = user_auth_code_et.getText().toString().trim();
			user_mobile_phone_et.setText("");
			user_auth_code_et.setText("");
			user_confirm_and_agreement_container_rl.setVisibility(View.GONE);
			// Hiding the container and focusing the hidden field returns the screen to its idle
			// look.
			user_hide_cursor_et.requestFocus();
			break;
					
		case REGISTER_STEP_THREE:
			// From verify back to request: the code is cleared, the number is kept, and the button
			// label is reset.
			mRegisterStep = REGISTER_STEP_TWO;
			//记录用户输入
			mobilePhoneInput = user_mobile_phone_et.getText().toString().trim();
			authCodeInput = user_auth_code_et.getText().toString().trim();
			
			user_confirm_btn.setText(getString(R.string.user_register_get_auth_code));
			
			user_mobile_phone_et.clearFocus();
			user_auth_code_et.clearFocus();
			user_auth_code_et.setText("");
			
			user_mobile_phone_et.setText(mobilePhoneInput);
			// Puts the caret after the restored number.
			user_mobile_phone_et.setSelection(mobilePhoneInput.length());
			user_mobile_phone_et.requestFocus();
			
			// Recomputes so the button is enabled only if the number is non-empty and the
			// agreement is checked.
			setConfirmBtnAbility();
			break;
		}
		
	}
	
	/**
	 * @Title: hideKeyboard
	 * @Description: 隐藏软键盘
	 * @return void
	 */
	private void hideKeyboard() {
		InputMethodManager mInputMethodManager = (InputMethodManager)getAttachActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The phone field's window token identifies the window whose soft keyboard is hidden.
		mInputMethodManager.hideSoftInputFromWindow(user_mobile_phone_et.getWindowToken(), 0);
	}
	
	@Override
	public void onBackPressed() {
		// Every back press moves exactly one step back through backToPreStep.
		backToPreStep();
	}

	/**
	 * @Description 手机号和验证码监听EditText是否获取焦点监听器。
	 */
	private class MyFoucsChangeListener implements View.OnFocusChangeListener {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Only the first focus in the idle state changes state; later focus changes are
			// ignored.
			if (hasFocus && mRegisterStep == REGISTER_STEP_ONE) {
				mRegisterStep = REGISTER_STEP_TWO;
				
				// Both values are non-null only after backing out from step TWO or THREE.
				if (mobilePhoneInput != null && authCodeInput != null) {
					//保持上次记录
					user_mobile_phone_et.setText(mobilePhoneInput);
					user_auth_code_et.setText(authCodeInput);
					
					user_mobile_phone_et.setSelection(mobilePhoneInput.length());
					user_auth_code_et.setSelection(authCodeInput.length());
				}
					
				user_confirm_and_agreement_container_rl.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * @Description 监听短信是否接收到
	 */
	private class SmsReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) {
				// The "pdus" extra holds the raw PDUs; each one is turned into an SmsMessage.
				Object[] pdus = (Object[])intent.getExtras().get("pdus");
				SmsMessage[] sms = new SmsMessage[pdus.length];
				
				for (int i = 0; i < pdus.length; i++) {
					sms[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
					String messageBody = sms[i].getMessageBody();
					String authCodeTmp = readAuthCodeFromSms(messageBody);
					// Each PDU overwrites the field, so the last one's result wins, and it may be
					// "" if nothing matched.
					user_auth_code_et.setText(authCodeTmp);
					// Called once per PDU inside the loop.
					abortBroadcast();
				}
			}
		}
		
		/**
		 * @Title: readAuthCodeFromSms
		 * @Description: 正则表达式获取短信验证码
		 * @param message
		 * @return String
		 */
		private String readAuthCodeFromSms(String message) {
			String authCodeTmp = "";
			
			if (message == null || TextUtils.isEmpty(message)) 
				return authCodeTmp;
			
			// Only messages containing the app name string are searched for a code.
			String flag = getString(R.string.app_name);
			if (message.contains(flag)) {
				String regex = "[0-9]{6}";
				Pattern pattern = Pattern.compile(regex);
				Matcher matcher = pattern.matcher(message);
				
				// The loop keeps the last six-digit match; for "code 123456, ref 654321" it
				// returns "654321", and a seven-digit run "1234567" yields "123456".
				while (matcher.find()) {
					authCodeTmp = matcher.group();
				}
			}
			
			return authCodeTmp;
		}
	}
}
