/*
 * Drives a two-step logon screen. Step one shows the logo with register and forgot-password links.
 * Focusing either input box switches to step two, which shows the confirm button. Back, or the
 * keyboard closing, returns to step one and keeps what was typed. On confirm, the inputs are
 * checked locally and a logon request goes through the base fragment's async task.
 * onResponseAsyncTaskRender then stores the user, broadcasts refreshes through notifyLogon and
 * finishes the activity with UPDATE_DATA. Weibo and QQ sign-in launch an auth activity;
 * onActivityResult fetches the profile, and requestThirdLogon posts it and either logs on the same
 * way or hands over to the nickname check fragment. The hosting activity must be a
 * LogonAndRegisterActivity, since its flag and fragment getters are cast to throughout.
 */
package cn.bratatro.drabevia.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.bratatro.common.activity.BaseFragment;
import cn.bratatro.common.conn.CommonAsyncConnector;
import cn.bratatro.common.conn.CommonRequest;
import cn.bratatro.common.conn.IConnectorToRenderListener;
import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.common.util.Validator;
import cn.bratatro.drabevia.MyApplication;
import cn.bratatro.drabevia.activity.LogonAndRegisterActivity;
import cn.bratatro.drabevia.entity.DataCacheEntity;
import cn.bratatro.drabevia.util.EditTextUtil;
import cn.bratatro.drabevia.util.NetworkUtil;
import cn.bratatro.drabevia.view.kscircle.KSCircleBasePage;

import com.drabevia.android.app.R;
import com.sina.weibo.sdk.AccessTokenKeeper;
import com.sina.weibo.sdk.User;
import com.sina.weibo.sdk.WBAuthActivity;
import com.sina.weibo.sdk.WBUserAPI;
import com.tencent.qq.sdk.AccountInfo;
import com.tencent.qq.sdk.QQAccountAPI;
import com.tencent.qq.sdk.QQAuthActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class LogonFragment extends BaseFragment {

	/**
	 * 登录成功后作为结果码返回，通知调用方刷新数据
	 */
	public static final int UPDATE_DATA = 100;

	/**
	 * Set in onAttach before super runs; only the partner preload callback reads this field
	 * directly, while every other path goes through getAttachActivity.
	 */
	private Activity attachActivity;
	private View rootView;
	private RelativeLayout logon_and_register_container_ll;
	private ImageView logon_and_register_iv;
	private Button user_confirm_btn;
	private EditText user_username_et;
	private EditText user_password_et;
	private TextView user_is_password_forgotten_tv2;
	private LinearLayout regiser_and_forget_psw_ll;
	/**
	 * Trimmed password read on each confirm tap; it is overwritten on every tap and kept after the
	 * request is sent.
	 */
	private String password;
	/**
	 * The two values mLogonStep takes: MyFoucsChangeListener moves ONE to TWO, and backToPreStep
	 * moves TWO back to ONE.
	 */
	private static final int LOGON_STEP_ONE = 0;
	private static final int LOGON_STEP_TWO = 1;
	/**
	 * 标识当前步骤 当mLogonStep = LOGON_STEP_ONE 时就是登陆界面 mLogonStep =LOGON_STEP_TWO
	 * 时为输入账号密码状态
	 */
	private int mLogonStep = LOGON_STEP_ONE;
	/**
	 * 用于存储录入的用户名,如果再次进行登陆输入时就填充
	 */
	private String userNameInput = null;
	/**
	 * 用于存储录入的密码，如果再次进行登陆输入时就填充
	 */
	private String userPasswordInput = null;
	/**
	 * Written by setConfirmBtnAbility and read by its delayed runnable, so the runnable applies
	 * the value current when it runs, not when it was posted.
	 */
	private boolean isConfirmBtnEnable = false;
	/**
	 * Request codes given to startActivityForResult and matched in onActivityResult to pick the
	 * provider's profile lookup.
	 */
	private static final int QQ_LOGON_REQUEST = 11;
	private static final int WEIXIN_LOGON_REQUEST = 12;
	private static final int WEIBO_LOGON_REQUEST = 10;
	/**
	 * One dialog shared by password logon and third-party logon; it is shown before a request and
	 * cancelled when a response or a profile failure comes back.
	 */
	private ProgressDialog dialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without attaching because the fragment manager adds the returned view; init
		// must come after, since every lookup reads rootView.
		rootView = inflater.inflate(R.layout.fragment_logon, container, false);
		init();
		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		attachActivity = activity;
		super.onAttach(activity);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Page tracking starts here and ends in onPause, so the page time is counted from start to
		// pause.
		MobclickAgent.onPageStart("登录");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("登录");
	}

	/**
	 * 初始化组件
	 */
	private void init() {
		// The dialog is built before the UI so it already exists when a confirm tap or an auth
		// result tries to show it.
		initProgressDialog();
		initUI();
	}

	private void initProgressDialog() {
		dialog = new ProgressDialog(getAttachActivity());
		dialog.setMessage(getString(R.string.user_logon_logoning_progress_message));
		dialog.setIndeterminate(false);
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
			}

		});
	}

	private void initUI() {

		logon_and_register_container_ll = (RelativeLayout) rootView
				.findViewById(R.id.logon_and_register_container_ll);
		user_username_et = (EditText) rootView
				.findViewById(R.id.logon_username_et);
		user_password_et = (EditText) rootView
				.findViewById(R.id.logon_password_et);
		user_confirm_btn = (Button) rootView.findViewById(R.id.logon_confirm_btn);
		logon_and_register_iv = (ImageView) rootView.findViewById(R.id.logon_and_register_iv);
		user_is_password_forgotten_tv2 = (TextView) rootView.findViewById(R.id.logon_is_password_forgotten_tv2);
		EditText user_hide_cursor_et = (EditText) rootView
				.findViewById(R.id.logon_hide_cursor_et);
		regiser_and_forget_psw_ll = (LinearLayout) rootView.findViewById(R.id.regiser_and_forget_psw_ll);
		TextView logon_and_register_register_tv = (TextView) rootView.findViewById(R.id.logon_and_register_register_tv);
		TextView user_is_password_forgotten_tv1 = (TextView) rootView.findViewById(R.id.user_is_password_forgotten_tv1);
		//点击去注册按钮的点击事件处理
		logon_and_register_register_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The register and forgot-password fragments come from the hosting activity, and
				// the cast throws ClassCastException if the host is not LogonAndRegisterActivity.
				RegisterFirstStepFragment registerFirstStepFragment = ((LogonAndRegisterActivity) getAttachActivity()).getFirstStepRegisterFragment();
				registerFirstStepFragment.performFragmentChange(LogonFragment.this,registerFirstStepFragment);
			}
		});
		//判断键盘的收起和弹出
		logon_and_register_container_ll.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right,
									   int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {


				// h is the change in this container's height, since top - bottom is minus the
				// height; e.g. top 0 and bottom 1200 both before and after gives -1200 - (-1200) =
				// 0, meaning the container kept its size.
				int h = top - bottom - (oldTop - oldBottom);
				Rect r = new Rect();
				// 获取当前界面可视部分
				getAttachActivity().getWindow().getDecorView()
						.getWindowVisibleDisplayFrame(r);
				// 获取屏幕的高度
				int screenHeight = getAttachActivity().getWindow().getDecorView()
						.getRootView().getHeight();
				// 此处就是用来获取键盘的高度的， 在键盘没有弹出的时候 此高度为0
				// 键盘弹出的时候为一个正数
				int heightDifference = screenHeight - (r.bottom - r.top);
				// A set flag means the keyboard was seen open in step two. While it is set, a pass
				// with no keyboard height and an unchanged container is taken as the keyboard
				// closing, so the screen returns to step one and the flag is cleared.
				if (((LogonAndRegisterActivity)getAttachActivity()).getFlag()) {
					if (user_confirm_btn.getVisibility() == View.VISIBLE && heightDifference == 0
							&& h == 0) {
						// Posted 50 ms later rather than called directly, so the view changes in
						// backToPreStep happen outside this layout callback.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								backToPreStep();
							}
						}, 50);
						((LogonAndRegisterActivity)getAttachActivity()).setFlag(false);
					}
				} else {
					// Without the flag, a visible confirm button plus a positive keyboard height
					// arms the close check above by setting the flag.
					if (user_confirm_btn.getVisibility() == View.VISIBLE
							&& heightDifference > 0 && h == 0) {
						((LogonAndRegisterActivity)getAttachActivity()).setFlag(true);
					}
				}

			}
		});
		user_is_password_forgotten_tv1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ForgetPasswordFragment mForgetPasswordFragment = ((LogonAndRegisterActivity)getAttachActivity()).getForgetPasswordFragment();
				mForgetPasswordFragment.performFragmentChange(LogonFragment.this,mForgetPasswordFragment);
			}
		});
		user_is_password_forgotten_tv2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ForgetPasswordFragment mForgetPasswordFragment = ((LogonAndRegisterActivity)getAttachActivity()).getForgetPasswordFragment();
				mForgetPasswordFragment.performFragmentChange(LogonFragment.this,mForgetPasswordFragment);
				((LogonAndRegisterActivity)getAttachActivity()).setFlag(false);
			}
		});
		// Third-party sign-in; the result comes back to onActivityResult.
		rootView.findViewById(R.id.logon_weibo_tv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(getAttachActivity(), WBAuthActivity.class), WEIBO_LOGON_REQUEST);
			}
		});
		rootView.findViewById(R.id.logon_qq_tv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(getAttachActivity(), QQAuthActivity.class), QQ_LOGON_REQUEST);
			}
		});

		//用户名输入框获取焦点之后的处理
		user_username_et.clearFocus();
		// The shared focus listener switches to step two on the first focus gain in step one,
		// whichever box receives it.
		user_username_et.setOnFocusChangeListener(new MyFoucsChangeListener());
		user_username_et.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				// The pattern also matches an empty string, so a cleared box gets the 11 limit;
				// e.g. "138" keeps 11, while "abc1" switches to 14.
				String mobilePhoneRegex = "^[0-9]*$";
				// 获取输入的内容
				String userName = s.toString().trim();
				// 匹配规则
				if (Pattern.matches(mobilePhoneRegex, userName)) {
					// 如果用户的内容全部为数字,且只能为0-9的数字,那么就限制其只能输入的长度为11位
					long maxLength = 11;
					// Reapplied on every change, so the cap follows the current content as it
					// moves between digits-only and mixed text.
					EditTextUtil.doInputLimit(user_username_et, maxLength);
				} else {
					// 否则限制长度为14位
					long maxLength = 14;
					EditTextUtil.doInputLimit(user_username_et, maxLength);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every edit of either box, keeping the confirm button in step with
				// whether both boxes hold text.
				setConfirmBtnAbility();
			}
		});

		//密码输入框获取焦点之后的处理
		user_password_et.clearFocus();
		user_password_et
				.setOnFocusChangeListener(new MyFoucsChangeListener());
		user_password_et.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// 密码或者输入最大长度为16位
				int maxLength = 16;
				// The 16 cap matches the upper bound enforced in isValidPassword.
				EditTextUtil.doInputLimit(user_password_et, maxLength);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				setConfirmBtnAbility();
			}
		});
		// Hidden and disabled in step one; MyFoucsChangeListener shows it, and
		// setConfirmBtnAbility enables it once both boxes are filled.
		user_confirm_btn.setVisibility(View.GONE);
		user_confirm_btn.setFocusable(false);
		user_confirm_btn.setEnabled(false);
		user_confirm_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The network check comes first, so no validation toasts appear while offline.
				if (!NetworkUtil.isNetworkAvaliable(getAttachActivity())) {
					Toast toast = Toast.makeText(getAttachActivity(), getString(R.string.user_logon_offline), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {
					String userName = user_username_et.getText().toString()
							.trim();
					password = user_password_et.getText().toString().trim();
					//判断手机号或用户名是否合法
					boolean isUserNameValid = isValidUserName(userName);

					if (isUserNameValid) {
						//判断密码是否合理
						boolean isPasswordValid = isValidPassword(password);
						// Each validator shows its own toast on failure, so a failed check simply
						// ends here with no request and the dialog still hidden.
						if (isPasswordValid && isUserNameValid
								&& isPasswordValid) {
							if (dialog != null && !dialog.isShowing()) {
								dialog.show();
							}
							CommonRequest logonRequest = new CommonRequest();
							logonRequest
									.setRequestID("REQUEST_ID_USER_LOGON");
							logonRequest
									.setRequestApiName("/user/logon");
							logonRequest.addRequestParam(
									"username", userName);
							logonRequest.addRequestParam("password",
									password);
							// The caller view is getView(), which onResponseAsyncTaskRender
							// compares against before handling the reply under this request ID.
							addRequestAsyncTask(getView(), logonRequest, false);
						}
					}
				}
			}
		});
		//强制Et获取焦点
		user_hide_cursor_et.setFocusable(true);
		user_hide_cursor_et.setFocusableInTouchMode(true);

	}

	/**
	 * 用于根据输入框是否为空设置确认按钮是否可用
	 */
	private void setConfirmBtnAbility() {
		// Both values are trimmed, so input made only of spaces counts as empty and keeps the
		// button disabled.
		String userName = user_username_et.getText().toString().trim();
		String password = user_password_et.getText().toString().trim();
		if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password)) {
			isConfirmBtnEnable = true;
		} else {
			isConfirmBtnEnable = false;
		}

		// Every edit posts another runnable on a new main-thread Handler; each one applies the
		// field as it stands 100 ms later, so the last one leaves the final state.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				user_confirm_btn.setClickable(isConfirmBtnEnable);
				user_confirm_btn.setEnabled(isConfirmBtnEnable);

			}
		}, 100);

	}
	/**
	 * Accepts text that Validator judges to be either a username or a mobile number. It returns
	 * false and shows its own toast for empty or unmatched input, so callers add no message. Both
	 * Validator checks run before the emptiness test, so they are also called with empty input.
	 */
	public boolean isValidUserName(String userName) {

		boolean isUserName = Validator.isUserName(userName)
				|| Validator.isMobilePhoneNumber(userName);
		boolean isValid;

		if (TextUtils.isEmpty(userName)) {
			isValid = false;
			showToast(getString(R.string.user_logon_username_is_empty_error));
		} else {

			if (!isUserName) {
				// 如果不是用户名也不是手机号,那么就提示格式错误
				isValid = false;
				showToast(getString(R.string.user_logon_username_format_error));
			} else {
				isValid = true;
			}
		}

		return isValid;
	}

	// 验证密码格式是否正确,返回true表示正确，返回false表示不正确
	private boolean isValidPassword(String password) {
		boolean isValid;
		// The length flags are computed before the empty test; the caller passes trimmed text, so
		// password is never null. E.g. "abc" fails as too short and 17 characters fail as too
		// long; only 6 to 16 characters reach Validator.isPassword.
		boolean isPasswordTooShort = (password.length() < 6) ? true : false;
		boolean isPasswordTooLong = (password.length() > 16) ? true : false;
		if (TextUtils.isEmpty(password)) {
			isValid = false;
			showToast(getString(R.string.user_logon_password_is_empty_error));
		} else {
			if (isPasswordTooShort) {
				// 短于6位直接提示输入过短
				isValid = false;
				showToast(getString(R.string.user_logon_password_short_input_error));
			} else if (isPasswordTooLong) {
				// 长于16位直接提示过长
				isValid = false;
				showToast(getString(R.string.user_logon_password_long_input_error));
			} else {
				// 长度符合要求再去判断格式是否正确
				if (Validator.isPassword(password)) {
					isValid = true;

				} else {
					// 如果格式不符合则提示密码格式不对
					isValid = false;
					showToast(getString(R.string.user_logon_password_format_error));
				}
			}
		}
		return isValid;
	}

	/** 重写基类方法,不用super基类 */
	@Override
	protected void onResponseAsyncTaskRender(
			Map<String, Object> responseResultMap, String requestID, View callerView) {
		// Only replies whose caller view is this fragment's own view are handled, and within those
		// only the logon request ID; the third-party and partner requests use their own listeners.
		if (getView() == callerView) {
			if ("REQUEST_ID_USER_LOGON"==requestID) {
				if (responseResultMap != null) {
					// status defaults to -1 when missing, so a reply without it takes the error
					// branch and shows the returned message.
					int status = TypeUtil.getInteger(
							responseResultMap.get("status"), -1);
					String message = TypeUtil.getString(
							responseResultMap.get("message"), "");
					if (status == 0) {
						Map<String, Object> resultMap = TypeUtil
								.getMap(responseResultMap.get("result"));
						if (resultMap != null) {
							Map<String, Object> user = TypeUtil.getMap(resultMap.get("user"));
							if (user != null) {
								// The user must be stored before notifyLogon, because
								// preLoadMyPartnerList reads the logon state and user id back from
								// MyApplication.
								MyApplication.getInstance(getAttachActivity()).setLogonUser(user);
								notifyLogon();
								//返回结果码，通知调用方刷新数据
								getAttachActivity().setResult(UPDATE_DATA);
								getAttachActivity().finish();
								showToast(getString(R.string.user_logon_success));

							}
						}

					} else {
						showToast(message);
					}
				} else {
					showToast(getString(R.string.user_logon_fail));
				}
				// 不管请求成功不成功都要关闭对话框
				if (dialog != null && dialog.isShowing()) {
					dialog.cancel();
				}
			}

		}


	}

	/**
	 * Tells the open lists that the user has logged on and preloads the user's partners; every
	 * logon and register success calls it.
	 */
	public void notifyLogon() {
		// 登录成功后广播通知我的视频列表刷新
		Intent refreshMyVideoIntent = new Intent();
		refreshMyVideoIntent.setAction("ACTION_REFRESH_MY_VIDEO_LIST");
		getAttachActivity().sendBroadcast(refreshMyVideoIntent);
		//登陆成功，刷新合作伙伴
		Intent refreshMyPartnerIntent = new Intent();
		refreshMyPartnerIntent.setAction("REFRESH_FOLLOW_PARTNER_ACTION");
		getAttachActivity().sendBroadcast(refreshMyPartnerIntent);
		//发送广播登陆成功，刷新我的圈
		Intent refreshMyKSCircleIntent  = new Intent();
		// The circle broadcast carries TYPE_SELF_PAGE under TYPE_PAGE, so it targets the user's
		// own circle page; the other two broadcasts carry only their action.
		refreshMyKSCircleIntent.setAction("android.drabevia.ACTION_UPDATE_KSCIRCLE_PAGE");
		refreshMyKSCircleIntent.putExtra(KSCircleBasePage.TYPE_PAGE, KSCircleBasePage.TYPE_SELF_PAGE);
		getAttachActivity().sendBroadcast(refreshMyKSCircleIntent);
		//为合作伙估列表进行预缓存数据
		preLoadMyPartnerList();
	}

	/**
	 * 用于预缓存用户的合作伙伴列表
	 */
	private void preLoadMyPartnerList() {
		// Skipped when MyApplication reports no logon user, so the fetch only goes out after
		// setLogonUser has run.
		boolean isLogon = MyApplication.getInstance(getAttachActivity()).isLogon();
		if (isLogon) {
			String userId = MyApplication.getInstance(getAttachActivity()).getUserId_2();
			CommonRequest fetchPartnerRequest = new CommonRequest();
			fetchPartnerRequest.setRequestApiName("/partner_follow/fetch");
			fetchPartnerRequest.setRequestID("REQUEST_ID_PARTNER_FOLLOW_FETCH");
			// Asks for the first 100 follows, newest created_at first; the reply's to_be_continued
			// flag, defaulting to 0, is cached together with the list.
			fetchPartnerRequest.addRequestParam("offset", 0);
			fetchPartnerRequest.addRequestParam("page_size", 100);
			fetchPartnerRequest.addRequestParam("sort_types", "desc");
			fetchPartnerRequest.addRequestParam("sort_fields", "created_at");
			fetchPartnerRequest.addRequestParam("user_id", userId);
			// 按合作伙伴状态过滤
			fetchPartnerRequest.addRequestParam("partner_status", 2);
			CommonAsyncConnector myAsyncConnector = new CommonAsyncConnector(getAttachActivity(),
					new IConnectorToRenderListener() {

						@Override
						public void toRender(Map<String, Object> responseData) {
							int status = TypeUtil.getInteger(responseData.get("status"), -1);
							if (status == 0) {
								Map<String, Object> result = TypeUtil.getMap(responseData.get("result"));
								if (result != null) {
									int toBeContinued = TypeUtil.getInteger(result.get("to_be_continued"), 0);
									List<Map<String, Object>> partnerFollowTmpList = TypeUtil.getList(result.get("partner_follows"));
									if (partnerFollowTmpList != null) {
										List<Map<String, Object>> partnerFollowList = new ArrayList<>();
										//提取合作伙伴数据
										for (Map<String, Object> map : partnerFollowTmpList) {
											Map<String, Object> partnerMap = TypeUtil.getMap(map.get("partner"));
											if (partnerMap != null) {
												String partnerId = TypeUtil.getString(partnerMap.get("id"),"");
												//如果合作伙伴id是合法的
												if(Validator.isIdValid(partnerId)){
													MyApplication.getInstance(attachActivity).setPartnerHasFollow(partnerId, true);
												}
												partnerFollowList.add(partnerMap);
											}
										}
										//将获取到的合作伙伴列表进行缓存
										DataCacheEntity.getInstance().setMyPartnerList(toBeContinued, partnerFollowList);
									}
								}
							}
						}
					});
			// Runs on its own connector rather than the base fragment's task, so its reply never
			// reaches onResponseAsyncTaskRender.
			myAsyncConnector.execute(fetchPartnerRequest);
		}
	}
	/**
	 * Back from step one closes the activity. Back from step two hides the keyboard, saves and
	 * clears both boxes, and restores the step-one layout.
	 */
	private void backToPreStep(){

		switch (mLogonStep) {
			case LOGON_STEP_ONE:
				getAttachActivity().finish();
				break;

			case LOGON_STEP_TWO:
				mLogonStep = LOGON_STEP_ONE;
				InputMethodManager manager = (InputMethodManager) getAttachActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				manager.hideSoftInputFromWindow(
						user_username_et.getWindowToken(), 0);

				// Saved before clearing so MyFoucsChangeListener can refill them; the setText
				// calls below also fire the text watchers, which disable the confirm button.
				userNameInput = user_username_et.getText().toString().trim();
				userPasswordInput = user_password_et.getText().toString()
						.trim();
				user_username_et.setText("");
				user_password_et.setText("");
				user_confirm_btn.setVisibility(View.GONE);
				// Focus is cleared so the next tap on a box is a fresh focus gain that switches
				// back to step two.
				user_username_et.clearFocus();
				user_password_et.clearFocus();
				logon_and_register_iv
						.setVisibility(View.VISIBLE);
				user_is_password_forgotten_tv2.setVisibility(View.GONE);
				regiser_and_forget_psw_ll.setVisibility(View.VISIBLE);
				((LogonAndRegisterActivity)getAttachActivity()).setFlag(false);
				break;
			default:
				break;
		}
	}
	@Override
	public void onBackPressed(){
		Log.i("testYJ","onBackPressed()");
		// Both steps of back handling go through backToPreStep, the same path the keyboard-close
		// detection uses.
		backToPreStep();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful auth result continues; a cancelled auth leaves the dialog hidden and
		// the screen unchanged.
		if (resultCode == Activity.RESULT_OK) {
			// Shown before the profile lookup; it is cancelled either by a failed lookup below or
			// by the reply handled in requestThirdLogon.
			if (dialog != null && !dialog.isShowing()) {
				dialog.show();
			}
			switch (requestCode) {
				case WEIBO_LOGON_REQUEST:
					// 微博授权返回回来后进行第三方授权登陆
					WBUserAPI mWbUserAPI = new WBUserAPI(getAttachActivity());
					mWbUserAPI.requestUserData(new WBUserAPI.WBUserCallback() {

						@Override
						public void onWBUserResponse(User user) {
							if (user != null) {
								// 如果获取成功,那么就将相关的信息提交到服务器进行第三方授权登陆
								ThirdLogonHolder holder = new ThirdLogonHolder();
								// The uid comes from the stored Weibo access token, while the
								// nickname and avatar come from the fetched profile.
								holder.uid = AccessTokenKeeper
										.readAccessToken(getAttachActivity())
										.getUid();
								holder.nickname = user.screen_name;
								holder.headIconUrl = user.profile_image_url;
								// third_party is also the request parameter name under which
								// requestThirdLogon sends the uid.
								holder.third_party = "weiboid";
								requestThirdLogon(holder);
							} else {
								if (dialog != null && dialog.isShowing()) {
									dialog.cancel();
								}
								showToast("获取用户信息失败");
							}
						}
					});

					break;
				case QQ_LOGON_REQUEST:
					// QQ授权登陆返回回来后进行第三方登录
					QQAccountAPI qqAccountAPI = new QQAccountAPI(getAttachActivity());
					qqAccountAPI.requestAccountInfo(new QQAccountAPI.QQAccountCallback() {
						@Override
						public void onAccountInfo(AccountInfo account) {
							if (account != null) {
								ThirdLogonHolder holder = new ThirdLogonHolder();
								// The uid is the open id read from the static mTencent held by
								// QQAuthActivity.
								holder.uid = QQAuthActivity.mTencent.getOpenId();
								holder.nickname = account.nickname;
								holder.headIconUrl = account.figureurl_qq_2;
								holder.third_party = "qq";
								requestThirdLogon(holder);
							} else {
								if (dialog != null && dialog.isShowing()) {
									dialog.cancel();
								}
								showToast("获取用户信息失败");
							}
						}

					});
					break;
				default:
					break;
			}
		}
	}

	/**
	 * 用于请求第三方授权登录
	 *
	 * @param holder
	 *            第三方授权登录要用到的字段
	 */
	private void requestThirdLogon(final ThirdLogonHolder holder) {
		// Returns without sending anything when the holder is null or its uid is null or empty.
		if (holder != null) {
			if (holder.uid != null && !TextUtils.isEmpty(holder.uid)) {
				CommonRequest thirdLogonRequest = new CommonRequest();
				thirdLogonRequest.setRequestApiName("/user/third_logon");
				thirdLogonRequest.setRequestID("REQUEST_ID_USER_THIRD_LOGON");
				// The uid goes under the provider's key, e.g. weiboid=uid or qq=uid, with the
				// nickname and avatar URL sent beside it.
				thirdLogonRequest.addRequestParam(holder.third_party,
						holder.uid);
				thirdLogonRequest.addRequestParam("nickname", holder.nickname);
				thirdLogonRequest.addRequestParam("head_photo_name",
						holder.headIconUrl);

				CommonAsyncConnector commonAsyncConnector = new CommonAsyncConnector(
						getAttachActivity(), new IConnectorToRenderListener() {

					@Override
					public void toRender(Map<String, Object> result) {
						// Cancelled first so the dialog closes on every reply, whatever its
						// status.
						if (dialog != null && dialog.isShowing()) {
							dialog.cancel();
						}
						int status = TypeUtil.getInteger(
								result.get("status"), -1);
						Map<String, Object> resultMap = TypeUtil
								.getMap(result.get("result"));
						if (status == 0) {
							if (resultMap != null) {
								Map<String, Object> user = TypeUtil
										.getMap(resultMap.get("user"));
								if (user != null) {
									MyApplication.getInstance(getAttachActivity())
											.setLogonUser(user);
									notifyLogon();
									//返回结果码，通知调用方刷新数据
									getAttachActivity().setResult(UPDATE_DATA);
									getAttachActivity().finish();
									showToast(getString(R.string.user_logon_success));
								}
							}
						} else if (1 == status && holder != null) {
							// 状态为1时进入昵称确认页面
							NicknameCheckFragment mNicknameCheckFragment = ((LogonAndRegisterActivity)getAttachActivity()).getNicknameCheckFragment();
							mNicknameCheckFragment.setDate(holder);
							mNicknameCheckFragment.performFragmentChange(LogonFragment.this,mNicknameCheckFragment);
							mNicknameCheckFragment.update(holder);
						}
					}
				});
				commonAsyncConnector.execute(thirdLogonRequest);
			}
		}
	}

	/**
	 * Acts only on the first focus gain in step one; focus moving between the boxes in step two
	 * does nothing. Saved input is restored only when both values exist, which backToPreStep
	 * always saves together, and each cursor is placed at the end of its text.
	 */
	private class MyFoucsChangeListener implements View.OnFocusChangeListener {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus && mLogonStep == LOGON_STEP_ONE) {
				mLogonStep = LOGON_STEP_TWO;
				if (userNameInput != null && userPasswordInput != null) {
					user_username_et.setText(userNameInput);
					user_password_et.setText(userPasswordInput);
					user_username_et.setSelection(userNameInput.length());
					user_password_et
							.setSelection(userPasswordInput.length());
				}
				user_confirm_btn.setVisibility(View.VISIBLE);
				user_is_password_forgotten_tv2.setVisibility(View.VISIBLE);
				logon_and_register_iv.setVisibility(View.GONE);
				regiser_and_forget_psw_ll.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * Carries the provider profile built in onActivityResult to requestThirdLogon and on to the
	 * nickname check fragment; its fields are package-private.
	 */
	public class ThirdLogonHolder {
		String uid;
		String nickname;
		String headIconUrl;
		String third_party;

	}
}
