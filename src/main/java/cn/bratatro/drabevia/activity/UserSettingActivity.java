/*
 * Lets a logged-in user change their nickname and real name, replace their head photo, open the
 * password screen or log out. Editing either name field reveals a confirm menu item. Pressing it
 * validates both fields and sends a "/user/update" request holding only the changed fields. For a
 * photo, the camera or gallery result is passed on to a crop step, and the cropped bitmap is saved
 * to TEMP_PATH and uploaded. Name and photo updates share one request ID, so the isUpdateName and
 * isUpdatePhoto flags tell onResponseAsyncTaskRender which kind of reply it is handling. Logging
 * out clears the stored user, then broadcasts refreshes to other screens and clears cached data on
 * a background thread.
 */
package cn.bratatro.drabevia.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.bratatro.common.activity.BaseActivity;
import cn.bratatro.common.component.BasicDialog;
import cn.bratatro.common.component.DefaultImageLoadingListener;
import cn.bratatro.common.component.IImageOnLoadingCompleteListener;
import cn.bratatro.common.conn.CommonRequest;
import cn.bratatro.common.conn.ConnectorDatabank;
import cn.bratatro.common.util.FileUtil;
import cn.bratatro.common.util.ImageUtil;
import cn.bratatro.common.util.OpenFileUtil;
import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.common.util.Validator;
import cn.bratatro.drabevia.MyApplication;
import cn.bratatro.drabevia.entity.DataCacheEntity;
import cn.bratatro.drabevia.util.NetworkUtil;
import cn.bratatro.drabevia.util.UserImageUtil;
import cn.bratatro.drabevia.view.kscircle.KSCircleBasePage;

import com.drabevia.android.app.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Map;

/**
 * nickName and realName hold the values last accepted by the validators, and these are what the
 * update requests send.
 */
public class UserSettingActivity extends BaseActivity{

	/**
	 * Request codes for startActivityForResult. Camera (1) and gallery (2) results both lead on to
	 * a crop request (3), and only the crop result uploads anything.
	 */
	private final static int REQUESTCODE_TAKE_PHOTO = 1;
	private final static int REQUESTCODE_PICK_PHOTO = 2;
	private final static int REQUESTCODE_CROP_PHOTO = 3;

	private EditText user_setting_nick_name_et ;
	private EditText user_setting_real_name_et ;

	private TextView user_setting_title_user_nick_name_tv ;

	private String nickName;
	private String realName;

	/**
	 * Read once in initUI and never reassigned here, so after a successful update it still holds
	 * the map read at startup, while the application holds the new user.
	 */
	private Map<String, Object>logonUser;
	private ProgressDialog progressDialog;
	/**
	 * File that the camera writes to; the cropped bitmap is later saved over the same file before
	 * upload.
	 */
	private String TEMP_PATH;
	private final String TAG = "JNSTesting";
	/**
	 * 更新确认菜单项
	 */
	private MenuItem update_ensure;
	/**
	 * Set just before a request is sent and reset by the reply handler, because every update uses
	 * the same request ID.
	 */
	private boolean  isUpdatePhoto = false;
	private boolean  isUpdateName = false;
	/**
	 * Written by isValidNickName; the confirm handler reads it right after validation to skip
	 * sending when the nickname field is blank.
	 */
	private boolean isNickNameEmpty =true ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built before the layout and listeners exist, because the camera intent and the crop
		// handling both read this path.
		TEMP_PATH=FileUtil.getCacheDir(this, "UserHeadCache").getPath()+ "/temp_user_setting_head_img.jpg";
		// Pan mode shifts the window so the focused field stays visible when the keyboard opens,
		// instead of resizing the layout.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(R.layout.acitivity_user_setting);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		setTitle(getString(R.string.user_setting_update_titile));
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.user_info_update_submit));
		// Cancelable, so the user can dismiss the spinner with back while a request is still
		// running.
		progressDialog.setCancelable(true);
		initUI();
	}

	@Override
	protected void onResume() {
		// Forces onCreateOptionsMenu to run again, which hides the confirm item, for example after
		// returning from the password screen.
		invalidateOptionsMenu();
		super.onResume();
		// Analytics page start, paired with the page end in onPause under the same page name.
		MobclickAgent.onPageStart("账户信息设置");
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPageEnd("账户信息设置");
		super.onPause();
	}

	/**
	 * Finds the views, wires the focus, text and click listeners, and fills both fields and the
	 * title from the stored user.
	 */
	private void initUI(){
		
		final TextView user_setting_nick_name_tv = (TextView) this.findViewById(R.id.user_setting_nick_name_tv) ;
		final TextView user_setting_real_name_tv = (TextView) this.findViewById(R.id.user_setting_real_name_tv) ;
		user_setting_title_user_nick_name_tv = (TextView) this.findViewById(R.id.user_setting_title_user_nick_name_tv) ;
		final View user_setting_nick_name_line =  this.findViewById(R.id.user_setting_nick_name_line) ;
		final View user_setting_real_name_line =  this.findViewById(R.id.user_setting_real_name_line) ;
		ImageView user_setting_user_camera_ib = (ImageView) this.findViewById(R.id.user_setting_user_camera_ib);
		final ImageView user_icon_iv = (ImageView) this.findViewById(R.id.user_setting_user_icon_iv);
		user_setting_nick_name_et  = (EditText) this.findViewById(R.id.user_setting_nick_name_et) ;
		user_setting_real_name_et  = (EditText) this.findViewById(R.id.user_setting_real_name_et) ;
		
		RelativeLayout user_logout_rl = (RelativeLayout) this.findViewById(R.id.user_setting_logout_container_rl);
		RelativeLayout user_change_password_container_rl = (RelativeLayout) this.findViewById(R.id.user_setting_change_password_container_rl);
		
		// Recolours the label, the text and the underline together, so the field being edited
		// stands out.
		user_setting_nick_name_et.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					user_setting_nick_name_tv.setTextColor(getResources().getColor(R.color.default_theme));
					user_setting_nick_name_et.setTextColor(getResources().getColor(R.color.deep_dark_gray));
					user_setting_nick_name_line.setBackgroundColor(getResources().getColor(R.color.default_theme));
				}else{
					user_setting_nick_name_tv.setTextColor(getResources().getColor(R.color.light_gray));
					user_setting_nick_name_et.setTextColor(getResources().getColor(R.color.dark_gray));
					user_setting_nick_name_line.setBackgroundColor(getResources().getColor(R.color.linecolor));
				}
			}
		});
		//更新确定按钮开合
		user_setting_nick_name_et.addTextChangedListener(
			new TextWatcher(){
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {

				}
				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}
				@Override
				public void afterTextChanged(Editable s) {
					// Any edit reveals the confirm item, even if the text ends up equal to the
					// original; the validators later decide whether anything is sent.
					setUpdateEnsureAbility();
				}
			});

		user_setting_real_name_et.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					user_setting_real_name_tv.setTextColor(getResources().getColor(R.color.default_theme));
					user_setting_real_name_et.setTextColor(getResources().getColor(R.color.deep_dark_gray));
					user_setting_real_name_line.setBackgroundColor(getResources().getColor(R.color.default_theme));
				}else{
					user_setting_real_name_tv.setTextColor(getResources().getColor(R.color.light_gray));
					user_setting_real_name_et.setTextColor(getResources().getColor(R.color.dark_gray));
					user_setting_real_name_line.setBackgroundColor(getResources().getColor(R.color.linecolor));
				}
			}
		});
		//更新确定按钮开合
		user_setting_real_name_et.addTextChangedListener(
				new TextWatcher(){
					@Override
					public void onTextChanged(CharSequence s, int start, int before,
							int count) {

					}
					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}
					@Override
					public void afterTextChanged(Editable s) {
						setUpdateEnsureAbility();
					}
				});
		user_setting_user_camera_ib.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setHeadImg();
			}
		});

		//如果用户已登录，则显示用户头像和名字，没有登录，显示默认昵称
		logonUser = MyApplication.getInstance(this).getLogonUser(); 
		// Without a stored user, the fields show the default nickname and an empty real name, and
		// no image or title is set.
		if(logonUser != null){
			String userIconThumbUri = TypeUtil.getString(logonUser.get("head_photo_thumbnail_uri"));
			String userIconUri = TypeUtil.getString(logonUser.get("head_photo_uri"));
			if(userIconThumbUri!=null){
				;
			}else if(userIconUri!=null){
				userIconThumbUri = userIconUri;
			}else{
				userIconThumbUri = "drawable://"+Integer.toString(R.drawable.default_user_head_phote);
			}
			// Caches on disk and in memory and scales the image to the view's exact size; an empty
			// URI shows the default head drawable.
			ImageLoader.getInstance().displayImage(
					userIconThumbUri, 
					user_icon_iv,				
					new DisplayImageOptions.Builder()
					.cacheOnDisc()
					.cacheInMemory()
					.showImageForEmptyUri(R.drawable.default_user_head_phote)
					.imageScaleType(ImageScaleType.EXACTLY)
					.build(),
					new DefaultImageLoadingListener(this, user_icon_iv,true, 
							new IImageOnLoadingCompleteListener(){
								@Override
								public void onLoadingComplete(final ImageView imageView,
										Bitmap bitmap) {
									imageView.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {	
											v.setOnClickListener(new OnClickListener() {
												@Override
												public void onClick(View v) {
													OpenFileUtil.openFile(UserSettingActivity.this,TypeUtil.getString(logonUser.get("head_photo_thumbnail_uri")));    
												}
											});
										}
									});
								}
			}));
			// Reads the thumbnail URI from logonUser at tap time and hands it to OpenFileUtil.
			user_icon_iv.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					OpenFileUtil.openFile(UserSettingActivity.this,TypeUtil.getString(logonUser.get("head_photo_thumbnail_uri")));    
				}
			});
			// A missing nickname falls back to the default user name, and a missing real name
			// falls back to an empty string.
			nickName = TypeUtil.getString(logonUser.get("nickname"), this.getString(R.string.default_user_name));
			realName = TypeUtil.getString(logonUser.get("name"), "");
			user_setting_nick_name_et.setText(nickName);
			user_setting_real_name_et.setText(realName);
			// The title keeps the last confirmed nickname, and isValidNickName compares the edited
			// text against it to detect a change.
			user_setting_title_user_nick_name_tv.setText(nickName);
		}else{
			user_setting_nick_name_et.setText(this.getString(R.string.default_user_name));
			user_setting_real_name_et.setText("");
		}
		// Puts the cursor at the end of each prefilled field; an IndexOutOfBoundsException from
		// setSelection is only printed.
		try{
			user_setting_nick_name_et.setSelection(nickName.length());
			user_setting_nick_name_et.setInputType(InputType.TYPE_CLASS_TEXT);
			user_setting_real_name_et.setInputType(InputType.TYPE_CLASS_TEXT);
			user_setting_real_name_et.setSelection(realName.length());
		}catch(IndexOutOfBoundsException e){
			e.printStackTrace();
		}
		
		// Logging out needs confirmation in a dialog; cancelling only dismisses the dialog.
		user_logout_rl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				BasicDialog.Builder bBuilder = new BasicDialog.Builder(UserSettingActivity.this); 
				bBuilder.setTitle(getString(R.string.dialog_title)); 
				bBuilder.setMessage(getString(R.string.dialog_setting_logout)); 
				bBuilder.setPositiveButton(getString(R.string.dialog_btn_confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) { 
						// The stored user is cleared before the login screen starts, so that
						// screen sees no logged-in user; finish removes this screen from the back
						// stack.
						MyApplication.getInstance(UserSettingActivity.this).setLogonUser(null);
						dialog.dismiss();
						Intent intent = new Intent(UserSettingActivity.this,LogonAndRegisterActivity.class);
						startActivity(intent);
						finish();
						//离线视频模块的处理
						new Thread(new Runnable() {
							@Override
							public void run() {
								
								//我的视频页面刷新
								Intent refreshMyVideoIntent = new Intent();
								refreshMyVideoIntent.setAction("ACTION_REFRESH_MY_VIDEO_LIST");
								sendBroadcast(refreshMyVideoIntent);
								//我的订阅页面刷新
								Intent refreshMyPartnerIntent = new Intent();
								refreshMyPartnerIntent.setAction("REFRESH_FOLLOW_PARTNER_ACTION");
								sendBroadcast(refreshMyPartnerIntent);
								
								//通知我的课时圈，更换为本地的到课时圈
								Intent refreshMyKSCircleIntent = new Intent();
								refreshMyKSCircleIntent.setAction("android.drabevia.ACTION_UPDATE_KSCIRCLE_PAGE");
								// The extra tells the circle page to switch to its self page type.
								refreshMyKSCircleIntent.putExtra(KSCircleBasePage.TYPE_PAGE, KSCircleBasePage.TYPE_SELF_PAGE);
								sendBroadcast(refreshMyKSCircleIntent);
								
								// Clears the in-memory user data list, then deletes stored data
								// through ConnectorDatabank.
								DataCacheEntity dataCacheEntity = DataCacheEntity.getInstance();
								dataCacheEntity.clearUserDataList();
								
								Log.i("cth", "清除离线数据库");
								ConnectorDatabank connectorDatabank = new ConnectorDatabank(UserSettingActivity.this);
								connectorDatabank.deleteData();
								
								Log.i("cth", "清除观看记录");
							}
						}).start();
					} 
				}); 
				bBuilder.setNegativeButton(getString(R.string.dialog_btn_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) { 
						dialog.dismiss(); 
					} 
				}); 
				bBuilder.create().show();    
			}
		});
		//当用户点击修改密码时，获取用户ID，检验用户ID是否有效
		user_change_password_container_rl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Object userId = null;
				String userUpdateInfo = null;
				if(logonUser != null){
					userId = logonUser.get("id");
				}
				if(Validator.isIdValid(userId)){
					Bundle bundle = new Bundle();
					bundle.putString("id", userId.toString());
					bundle.putString("password", userUpdateInfo);
					Intent intent = new Intent(UserSettingActivity.this,UserInfoUpdateActivity.class);
					intent.putExtra("UPDATE_USER_INFO", bundle);
					startActivity(intent);
					setUpdateEnsureDisability();  
				}
			}
		});
	}
	
	/**
	 * 用户操作完用户名和昵称之后，允许用户更新
	 */
	protected void setUpdateEnsureAbility(){
		// The null check is needed because setText in initUI fires the text watchers during
		// onCreate, before onCreateOptionsMenu has created the item.
		if(update_ensure != null  && !update_ensure.isVisible()){
			update_ensure.setVisible(true);
		}
	}

	/**
	 * Hides the confirm item once an edit has been saved or the user has moved to the password
	 * screen.
	 */
	private void setUpdateEnsureDisability(){
		if(update_ensure != null &&  update_ensure.isVisible()){
			update_ensure.setVisible(false);
		}
	}
	@Override  
	public boolean onCreateOptionsMenu(Menu menu) {
		// The confirm item starts hidden and appears only after a name field is edited.
		getMenuInflater().inflate(R.menu.menu_user_info_update, menu);
		update_ensure = menu.findItem(R.id.menu_user_info_update_ensure);
		update_ensure.setVisible(false);
		return true;
	} 
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Object userId;
		switch (item.getItemId()) {
		// The action bar up arrow simply closes this screen.
		case android.R.id.home:
			finish();
			break;
		case R.id.menu_user_info_update_ensure://设置确认按钮事件
			if(logonUser != null){
				userId = logonUser.get("id");
				// When offline, a centred toast is shown and no request is sent; the confirm item
				// stays visible for a retry.
				if(!NetworkUtil.isNetworkAvaliable(this)){
					Toast toast = Toast.makeText(UserSettingActivity.this, this.getString(R.string.user_info_offline), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}else{
					// Both validators run before any branch. Each may show its own toast and
					// overwrite nickName or realName, and isValidNickName also sets
					// isNickNameEmpty, which the next line reads.
					boolean isValidNickName= isValidNickName();
					boolean isValidRealName= isValidRealName();
					// A blank nickname sends nothing, even if the real name changed.
					if(!isNickNameEmpty){
						boolean isIdValid = Validator.isIdValid(userId);
						// The three branches send both fields, only the nickname, or only the real
						// name. For example, with the nickname unchanged and the real name edited
						// from "Li" to "Wang", only the third branch matches and it sends id and
						// name. If neither field changed, nothing is sent.
						if(isValidNickName&&isIdValid&&isValidRealName){
							// The flag is set before the request goes out, so the shared request
							// ID is routed to the name handling in the reply.
							isUpdateName  = true;
							CommonRequest updateRequest = new CommonRequest();
							updateRequest.setRequestApiName("/user/update");
							updateRequest.setRequestID("REQUEST_ID_USER_UPDATE");
							updateRequest.addRequestParam("id", userId);
							updateRequest.addRequestParam("nickname", nickName);
							updateRequest.addRequestParam("name", realName);
							addRequestAsyncTask(updateRequest);
						}else if(isValidNickName&&isIdValid){
							isUpdateName  = true;
							if(progressDialog!=null&&!progressDialog.isShowing()){
								progressDialog.show();
							}
							CommonRequest updateRequest = new CommonRequest();
							updateRequest.setRequestApiName("/user/update");
							updateRequest.setRequestID("REQUEST_ID_USER_UPDATE");
							updateRequest.addRequestParam("id", userId);
							updateRequest.addRequestParam("nickname", nickName);
							addRequestAsyncTask(updateRequest);
						}else if(isValidRealName&&isIdValid){
							isUpdateName  = true;
							if(progressDialog!=null&&!progressDialog.isShowing()){
								progressDialog.show();
							}
							CommonRequest updateRequest = new CommonRequest();
							updateRequest.setRequestApiName("/user/update");
							updateRequest.setRequestID("REQUEST_ID_USER_UPDATE");
							updateRequest.addRequestParam("id", userId);
							updateRequest.addRequestParam("name", realName);
							addRequestAsyncTask(updateRequest);
						}
					}
				}
			}
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	/**
	 * 当用户点击上传头像时，弹出对话框，调用系统相机和相册
	 */
	public void setHeadImg() {
		BasicDialog.Builder builder = new BasicDialog.Builder(this);
		builder.setTitle(getString(R.string.dialog_update_head_title_text));
		View dialogContentView = View.inflate(this, R.layout.dialog_update_user_head_photo_ll, null);
		builder.setContentView(dialogContentView);
		final BasicDialog dialog = builder.create();
		TextView dialog_update_head_camera_tv = (TextView) dialogContentView.findViewById(R.id.dialog_update_head_camera_tv);
		dialog_update_head_camera_tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The camera intent is given TEMP_PATH, and the camera result handler later builds
				// the crop input from that file.
				Intent intent = UserImageUtil.getStartCameraIntent(UserSettingActivity.this.TEMP_PATH);
				startActivityForResult(intent, REQUESTCODE_TAKE_PHOTO);
				dialog.dismiss();	
			}
		});
		TextView dialog_update_head_gallery_tv = (TextView) dialogContentView.findViewById(R.id.dialog_update_head_gallery_tv);
		dialog_update_head_gallery_tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = UserImageUtil.getStartGalleryIntent();
				startActivityForResult(intent, REQUESTCODE_PICK_PHOTO);
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	/**
	 * 更新用户头像
	 */
	public void  updateUserHeadPhoto(String userId,String userHeadPhotoPath,Object additionalArg){
		if(progressDialog!=null){
			progressDialog.show();
		}
		isUpdatePhoto = true ;
		CommonRequest updateRequest = new CommonRequest();
		updateRequest.setRequestApiName("/user/update");
		updateRequest.setRequestID("REQUEST_ID_USER_UPDATE");
		updateRequest.addRequestParam("id", userId);
		updateRequest.addRequestParam("head_photo_file", userHeadPhotoPath);
		updateRequest.addAdditionalArg("head_photo_file", additionalArg);
		addRequestAsyncTask(updateRequest,false);
	}
	/**
	 * 相机拍照完成后模式对话框选择之后
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any exception in the result chain is only logged, so a failed step leaves the photo
		// unchanged without a message.
		try {
			if (requestCode == REQUESTCODE_TAKE_PHOTO) {
				// Cancelled camera or gallery results fall through and start no crop.
				if (resultCode == RESULT_OK) {// 调用相机拍照
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize =2;
					options.inTempStorage = new byte[5 * 1024 * 1024];// 设置5MB的临时存储空间，进行缩放的时候不容易出现OOM
					System.gc();
					File picture = new File(TEMP_PATH);
					// The crop step works on the camera file at TEMP_PATH.
					Intent intent = UserImageUtil.getStartPhotoZoomIntent(this, Uri.fromFile(picture));
					startActivityForResult(intent, REQUESTCODE_CROP_PHOTO);
				}
			} else if (requestCode == REQUESTCODE_PICK_PHOTO) {
				if (resultCode == RESULT_OK) {// 直接从相册获取
					Log.d(TAG, " 相册：onActivityResult:" + requestCode + ",uri:" + data.getData());
					// The gallery result's content URI is passed straight to the crop step.
					Intent intent = UserImageUtil.getStartPhotoZoomIntent(this, data.getData());
					startActivityForResult(intent, REQUESTCODE_CROP_PHOTO);
				}
			} else if (requestCode == REQUESTCODE_CROP_PHOTO) {
				Log.i("JNSTesting","TEMP_PATH = "+ TEMP_PATH);
				// The crop result returns the bitmap in the "data" extra; it is saved over
				// TEMP_PATH and uploaded only if saving succeeds and the stored user's id is
				// valid.
				Bundle extras = data.getExtras(); 
				if (extras != null) {
					Bitmap photo = extras.getParcelable("data"); 
					if (photo != null) {										
						File photoFile = new File(TEMP_PATH);
						boolean isSaved = ImageUtil.saveImageFile(photoFile, photo);
						if (isSaved) {
							Object userId = null;
							if(logonUser != null){
								userId = logonUser.get("id");
							}
							if(Validator.isIdValid(userId)){
								updateUserHeadPhoto(userId.toString(), photoFile.getAbsolutePath(), photo);
							}else{
								// A saved photo with no valid user id shows a failure toast
								// instead of uploading.
								showToast(getString(R.string.user_info_update_head_phote_fail));
							}
						}
						System.gc();
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "onActivityResult Exception:" + e.getMessage());
		}
	}

	/**
	 * Both flags are checked independently and each is reset before its reply is parsed; the
	 * progress dialog is dismissed at the end in every case.
	 */
	@Override
	protected void onResponseAsyncTaskRender(Map<String, Object> result,
			String requestID, Map<String, Object> additionalArgsMap) {
		//判断修改是名字还是头像
		Log.i("zsl", requestID);
		if(isUpdateName){
			isUpdateName = false;//复位这个判断是否是名字修改的标志
			if("REQUEST_ID_USER_UPDATE".equals(requestID)){
				if(result != null){
					// A missing status becomes -1, so only an explicit 0 counts as success; any
					// other status shows the server message.
					int status = TypeUtil.getInteger(result.get("status"), -1);
					String message = TypeUtil.getString(result.get("message"));
					if(status == 0){
						Map<String,Object>resultMap = TypeUtil.getMap(result.get("result"));
						if(resultMap!=null){
							Map<String,Object> user = TypeUtil.getMap(resultMap.get("user"));
							if(user!=null){
								// Stores the returned user and puts its nickname in the title,
								// which becomes the baseline for the next nickname comparison.
								MyApplication.getInstance(this).setLogonUser(user);//更新登录用户信息
								//修改我的页面用户信息的名字
								user_setting_title_user_nick_name_tv.setText(TypeUtil.getString(user.get("nickname")));
								 setUpdateEnsureDisability();	
									// Focus moves to a hidden field so neither name field keeps
									// the cursor, and then the keyboard is hidden.
									EditText register_hide_cursor_et  = (EditText) this.findViewById(R.id.setting_hide_cursor_et) ;
									user_setting_nick_name_et.clearFocus();
									user_setting_real_name_et.clearFocus();
									register_hide_cursor_et.requestFocus();
									hideKeyboard();
								showToast(getString(R.string.user_info_update_success));
							}
						}	
					}else{
						showToast(message);
					}
				}else{
					showToast(getString(R.string.user_info_update_fail));
				}
			}
		}
		if(isUpdatePhoto){//修改用户头像信息
			isUpdatePhoto = false ;
			if("REQUEST_ID_USER_UPDATE".equals(requestID)){
				if(result != null){
					int status = TypeUtil.getInteger(result.get("status"), -1);
					// The server message is shown whatever the status, with an empty string when
					// it is missing.
					String message = TypeUtil.getString(result.get("message"),"");
					showToast(message);
					if(status==0){
						Map<String,Object>resultMap = TypeUtil.getMap(result.get("result"));
						if(resultMap!=null){ 
							Log.i("result",resultMap.toString());
							Map<String,Object> userMap = TypeUtil.getMap(resultMap.get("user"));
							if(userMap!=null){
								String head_photo_thumbnail_uri = TypeUtil.getString(userMap.get("head_photo_thumbnail_uri"));//头像缩略
								String head_photo_uri = TypeUtil.getString(userMap.get("head_photo_uri"));//原图
								// Same fallback order as initUI: thumbnail, then full image, then
								// the default drawable.
								if(head_photo_thumbnail_uri!=null){
									;
								}else if(head_photo_uri!=null){
									head_photo_thumbnail_uri = head_photo_uri;
								}else{
									head_photo_thumbnail_uri = "drawable://"+Integer.toString(R.drawable.default_user_head_phote);
								}
								// A bitmap attached by updateUserHeadPhoto is shown directly;
								// otherwise the image is loaded from the chosen URI.
								Object headObject=  additionalArgsMap.get("head_photo_file");
								final ImageView user_icon_iv = (ImageView) this.findViewById(R.id.user_setting_user_icon_iv);				
								if(headObject != null && headObject instanceof Bitmap){//本地图片头像
									Bitmap userHeadPhoto = (Bitmap) headObject;
									user_icon_iv.setImageBitmap(userHeadPhoto);
								}else{//网络图片
									ImageLoader.getInstance().displayImage(
											head_photo_thumbnail_uri, 
											user_icon_iv,				
											new DisplayImageOptions.Builder()
											.cacheOnDisc()
											.cacheInMemory()
											.showImageForEmptyUri(R.drawable.bg_video_poster_loading)
											.imageScaleType(ImageScaleType.EXACTLY)
											.build(),
											new DefaultImageLoadingListener(this, user_icon_iv, new IImageOnLoadingCompleteListener(){
												@Override
												public void onLoadingComplete(
														ImageView imageView,
														Bitmap bitmap) {

												}
									})
									);
								}
								//保存个人头像信息
								MyApplication.getInstance(this).setUserHeadPhotoThumbnailUri(head_photo_thumbnail_uri);
								MyApplication.getInstance(this).setUserHeadPhotoUri(head_photo_uri);				
							}
						}
					}
				}
			}
		}
		if(progressDialog!=null&&progressDialog.isShowing()){
			progressDialog.dismiss();
		}
	}

	//判断用户昵称是否为空，格式是否正确，是否有修改
	public boolean isValidNickName(){
		boolean isUserName ;
		boolean isValid ;
		String userUpdateInfo = user_setting_nick_name_et.getText().toString().trim();
		isUserName = Validator.isUserName(userUpdateInfo);
		if(TextUtils.isEmpty(userUpdateInfo)){
			isValid  = false;
			isNickNameEmpty  = true ;
			showToast(this.getString(R.string.user_register_nick_name_is_empty_error));
		}else{
			isNickNameEmpty  = false ;
			if(!isUserName){
				isValid = false;
				showToast(this.getString(R.string.user_register_nickname_format_error));
			}else{
				// nickName is overwritten below before the server replies. The comparison uses the
				// confirmed nickname shown in the title, so a failed request can be sent again.
				if(user_setting_title_user_nick_name_tv.getText().toString().equals(userUpdateInfo)){
					isValid = false;
				}else{
					isValid = true;
					nickName = userUpdateInfo;
				}
			}
		}
		return isValid;
	}
	//判断用户真实姓名是否被清空，或者格式是否正确且有修改
	public boolean isValidRealName(){
		boolean isGoAhead ;
		boolean isRealName ;
		String userUpdateInfo = user_setting_real_name_et.getText().toString().trim();
		isRealName = Validator.isRealName(userUpdateInfo);
		// realName is overwritten below before the server replies, so the comparisons use the
		// confirmed name of the stored user, and a failed request can be sent again.
		String confirmedName = TypeUtil.getString(MyApplication.getInstance(this).getLogonUser().get("name"), "");
		if(TextUtils.isEmpty(userUpdateInfo)&&!confirmedName.equals(userUpdateInfo)){
			isGoAhead = true;
			realName = userUpdateInfo ;
		}else{	
			if(!isRealName&&!TextUtils.isEmpty(userUpdateInfo)){
				isGoAhead = false;
				showToast(this.getString(R.string.user_register_realname_format_error));
			}else{
				if(confirmedName.equals(userUpdateInfo)){
					isGoAhead = false;
				}else{
					isGoAhead = true;
					realName = userUpdateInfo ;
				}
			}
		}
		return isGoAhead;
	}
	//隐藏键盘
	private void hideKeyboard(){
		View view = getWindow().peekDecorView();
	      if (view != null) {
	            InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	            inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
	     }
	}
}
