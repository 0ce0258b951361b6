/*
 * Lets a user who signed in through a third-party platform review their avatar, edit their
 * nickname and submit it to the third_logon API. setDate or update copies the platform id,
 * nickname, avatar URL and platform key from a holder. onCreateView builds the views, and
 * initAction renders those fields and wires the confirm button. onResponseAsyncTaskRender either
 * stores the logged-in user and finishes the activity, or marks the name as taken. onBackPressed
 * clears the state and switches back to the logon fragment.
 */
package cn.bratatro.drabevia.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bratatro.common.activity.BaseFragment;
import cn.bratatro.common.component.DefaultImageLoadingListener;
import cn.bratatro.common.conn.CommonRequest;
import cn.bratatro.common.util.NetworkUtil;
import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.drabevia.MyApplication;
import cn.bratatro.drabevia.activity.LogonAndRegisterActivity;

import com.drabevia.android.app.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.Map;

public class NicknameCheckFragment extends BaseFragment {
	private View rootView;
	private ProgressDialog progressDialog;
	/** 第三方登录返回的id、昵称、头像和平台 */
	private String uid = null;
	/**
	 * Starts as the platform nickname, and after a duplicate reply holds the rejected name. The
	 * click handler refuses to submit whatever name is stored here.
	 */
	private String nickname = "";
	private String userIconUrl = null;
	private String third_party = null;
	/**
	 * Name sent in the latest request; it is copied into nickname only when the server answers
	 * with status 1.
	 */
	private String submittedNickname = null;
	/**
	 * Set only after the views are inflated, so update never touches null views.
	 */
	private boolean isCreateView;
	
	private ImageView user_icon_iv;
	private EditText user_username_et;
	private Button user_confirm_btn;
	private TextView user_warning_tv;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		/** 加载layout布局文件 */
		rootView = inflater.inflate(R.layout.fragment_nickname_check, container, false);
		user_icon_iv = (ImageView) rootView.findViewById(R.id.third_party_user_icon_iv);
		user_username_et = (EditText) rootView.findViewById(R.id.third_party_username_et);
		user_confirm_btn = (Button) rootView.findViewById(R.id.third_party_confirm_btn);
		user_warning_tv = (TextView) rootView.findViewById(R.id.third_party_warning_tv);
		
		progressDialog = new ProgressDialog(getAttachActivity());
		progressDialog.setMessage("正在提交，请稍后......");
		progressDialog.setCancelable(true);
		
		isCreateView = true;
		initAction();
		
		return rootView;
	}
	
	/**
	 * Does nothing before onCreateView, so data passed in earlier is lost; use setDate then. A
	 * null holder just re-renders the current values.
	 */
	public void update(LogonFragment.ThirdLogonHolder holder) {
		if (isCreateView) {
			if (holder != null) {
				userIconUrl = holder.headIconUrl;
				nickname = holder.nickname;
				uid = holder.uid;
				third_party = holder.third_party;
			}
			initAction();
		}
	}
	
	private void initAction() {
		// A null avatar URL or a failed load shows the default head image. Images are cached on
		// disc and in memory.
		DisplayImageOptions imageDisplayImageOptions = new DisplayImageOptions.Builder()
		.cacheOnDisc()
		.cacheInMemory()
		.showImageForEmptyUri(R.drawable.default_user_head_phote)
		.showImageOnFail(R.drawable.default_user_head_phote)
		.imageScaleType(ImageScaleType.EXACTLY)
		.build();
		
		ImageLoader.getInstance().displayImage(userIconUrl,
				user_icon_iv, imageDisplayImageOptions,
				new DefaultImageLoadingListener(getAttachActivity(), user_icon_iv, true));
		String warningStr = "";
		// An unknown or empty platform key leaves the warning empty, which also clears text left
		// from an earlier call.
		if (!TextUtils.isEmpty(third_party)) {
			if ("weiboid".equals(third_party)) {
				warningStr = "备注：修改昵称并不影响你在微博的个人账户设置";
			} else if ("qq".equals(third_party)) {
				warningStr = "备注：修改昵称并不影响你在QQ的个人账户设置";
			} else if ("weixinid".equals(third_party)) {
				warningStr = "备注：修改昵称并不影响你在微信的个人账户设置";
			}
		}
		user_warning_tv.setText(warningStr);
		
		if (!TextUtils.isEmpty(nickname)) {
			user_username_et.setText(nickname);
			user_username_et.setSelection(nickname.length());
		}

		// Calling initAction again replaces the listener rather than stacking a second one.
		user_confirm_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (NetworkUtil.isNetworkAvaliable(getAttachActivity())) {
					// Input is trimmed first. For example, "  Tom " becomes "Tom"; if nickname is
					// "Tom", the local repeat toast appears and no request is sent.
					String username = user_username_et.getText().toString().trim();
					if (TextUtils.isEmpty(username)) {
						showToast("昵称不能为空");
					} else if (username.equals(nickname)) {
						showToast("昵称重复");
					} else {
						// Returns before submittedNickname is set, so a failed check leaves it
						// unchanged.
						if (TextUtils.isEmpty(third_party) || TextUtils.isEmpty(uid)) {
							showToast(getString(R.string.user_logon_fail));
							return;
						}
						// The nickname is stored only once the server reports a duplicate, so
						// resubmitting that same name is rejected locally as a repeat.
						submittedNickname = username;
						if (progressDialog != null && !progressDialog.isShowing()) {
							progressDialog.show();
						}
						CommonRequest logonRequest = new CommonRequest();
						logonRequest.setRequestApiName("/user/third_logon");// 第三方登录
						logonRequest.setRequestID("REQUEST_ID_USER_THIRD_LOGON");
						// The platform key is the parameter name, so a "qq" login sends qq=<uid>.
						logonRequest.addRequestParam(third_party, uid);
						logonRequest.addRequestParam("nickname", username);
						logonRequest.addRequestParam("head_photo_name", userIconUrl);
						addRequestAsyncTask(getView(), logonRequest, false);
					}
				} else {
					showToast(getString(R.string.offline_error));
				}
			}
		});
	}

	@Override
	protected void onResponseAsyncTaskRender(Map<String, Object> result, String requestID, View fragmentView) {
		if (requestID.equals("REQUEST_ID_USER_THIRD_LOGON")) {
			if (result == null) {
				return;
			}
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// [status, result]
			int status = TypeUtil.getInteger(result.get("status"), Integer.valueOf(-1));
			Map<String, Object> resultMap = TypeUtil.getMap(result.get("result"));
			// A success status without a user map does nothing further, and the user stays on this
			// screen.
			if (status == 0 && resultMap != null) {
				Map<String, Object> user = TypeUtil.getMap(resultMap.get("user"));
				
				if (user != null) {
					MyApplication.getInstance(getAttachActivity()).setLogonUser(user);
					((LogonAndRegisterActivity) getAttachActivity()).getLogonFragment().notifyLogon();
					// The result code is set before finish so the calling activity receives LogonFragment.UPDATE_DATA.
					getAttachActivity().setResult(LogonFragment.UPDATE_DATA);
					getAttachActivity().finish();
					showToast(getString(R.string.user_logon_success));
				}
			}else if (1 == status) {
				nickname = submittedNickname;
				showToast("昵称重复，请重新输入");
			}
		}

	}
	
	/**
	 * Only stores the values, so it can run before the views exist; initAction in onCreateView
	 * then shows them.
	 */
	public void setDate(LogonFragment.ThirdLogonHolder holder) {
		if (holder != null) {
			userIconUrl = holder.headIconUrl;
			nickname = holder.nickname;
			uid = holder.uid;
			third_party = holder.third_party;
		}
	}

	@Override
	public void onBackPressed() {
		// Clearing the fields keeps a later visit from showing the previous account's avatar,
		// nickname or platform warning.
		uid = null;
		nickname = "";
		userIconUrl = null;
		third_party = null;
		LogonFragment mLogonFragment = ((LogonAndRegisterActivity) getAttachActivity()).getLogonFragment();
		mLogonFragment.performFragmentChange(this, mLogonFragment);
	}
}
