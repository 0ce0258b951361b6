/*
 * Collects feedback text, an optional contact (phone or email) and an optional photo from the
 * gallery, then sends them as one async request to /feedback/create. Each text field's watcher
 * stores a Boolean in that field's tag, saying whether the field is non-empty. Each watcher then
 * reads the other field's tag, so the send item is enabled while either field has text. A picked
 * photo's file path is kept in picPath and previewed. Tapping the preview hands a one-item list to
 * the application object and opens AttachFilesActivity; an empty list on return drops the photo.
 * The server reply arrives in onResponseAsyncTaskRender.
 */
package cn.bratatro.drabevia.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.bratatro.common.activity.BaseActivity;
import cn.bratatro.common.conn.CommonRequest;
import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.common.util.Validator;
import cn.bratatro.drabevia.MyApplication;
import cn.bratatro.drabevia.util.UserImageUtil;

import com.drabevia.android.app.R;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedbackActivity extends BaseActivity {
	private ActionBar actionBar;
	private Menu optionMenu;
	/**
	 * Request codes for onActivityResult; UPDATE_ATTACH has the same value, 2, that
	 * AttachFilesActivity declares.
	 */
	private static final int REQUESTCODE_PICK_PHOTO = 1;
	private static final int UPDATE_ATTACH = 2;
	/**
	 * Extra key that AttachFilesActivity reads for its starting page.
	 */
	private static final String INDEX_OF_FILES = "INDEX_OF_FILES";
	private EditText feedback_user_contact_et;
	private EditText feedback_content_et;
	private ProgressDialog progressDialog;
	/**
	 * Absolute path of the picked photo, or null when there is none; sent as pic_file on submit.
	 */
	private String picPath;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);

		init();
	}

	private void init() {
		initActionBar();
		initUI();
	}
	
	private void initUI() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(true);
		progressDialog.setMessage(getString(R.string.feedback_submit_pb_text));
		
		feedback_user_contact_et = (EditText) findViewById(R.id.feedback_user_contact_et);
		feedback_content_et = (EditText) findViewById(R.id.feedback_content_et);
		
		// Logged-in users get no contact field, so submit falls back to the account's mobile
		// number for the telephone parameter.
		if(MyApplication.getInstance(this).isLogon()) {
			RelativeLayout feedback_user_contact_container_rl = (RelativeLayout) findViewById(R.id.feedback_user_contact_container_rl);
			feedback_user_contact_container_rl.setVisibility(View.GONE);
		}
		
		feedback_user_contact_et.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			// The tag holds whether this field has text, and the other field's tag is read with
			// false as the default when unset. Example: contact "a" with content never typed gives
			// true or false, so the send item is enabled.
			public void afterTextChanged(Editable s) {
				boolean isUserContactAvaliable;
				boolean isFeedbackContentAvaliable = false;
				if(TextUtils.isEmpty(s)) {
					isUserContactAvaliable = false;
				}else {
					isUserContactAvaliable = true;
					// Any old error is cleared on every edit. The length check runs one second
					// later and rereads the text, so it sees the latest input rather than s. Each
					// edit posts its own check.
					feedback_user_contact_et.setError(null);
					feedback_user_contact_et.postDelayed(new Runnable() {
						@Override
						public void run() {
							String userContact = feedback_user_contact_et.getText().toString().trim();
							if(!TextUtils.isEmpty(userContact)) {
								if(!Validator.isCommentValid(userContact)){
									feedback_user_contact_et.setError("手机或邮箱信息过长，超过140个字数");
								}
							}
						}
					}, 1000);
				}
				feedback_user_contact_et.setTag(Boolean.valueOf(isUserContactAvaliable));
				if(feedback_content_et != null) {
					isFeedbackContentAvaliable = TypeUtil.getBoolean(feedback_content_et.getTag(), false);
				}
				if(!isUserContactAvaliable && !isFeedbackContentAvaliable) {
					toogleSendMenu(false);
				}else {
					toogleSendMenu(true);
				}
			}
		});
		
		feedback_content_et.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			public void afterTextChanged(Editable s) {
				boolean isFeedbackContentAvaliable;
				boolean isUserContactAvaliable = false;
				
				if(TextUtils.isEmpty(s)) {
					isFeedbackContentAvaliable = false;
				}else {
					isFeedbackContentAvaliable = true;
					
					feedback_content_et.setError(null);
					feedback_content_et.postDelayed(new Runnable() {
						@Override
						public void run() {
							// Unlike the contact check, the content is checked without trimming.
							String feedbackContent = feedback_content_et.getText().toString();
							if(!TextUtils.isEmpty(feedbackContent)) {
								if(!Validator.isCommentValid(feedbackContent)) {
									feedback_content_et.setError("反馈内容过长，超过140个字数");
								}
							}
						}
					}, 1000);
				}
				feedback_content_et.setTag(Boolean.valueOf(isFeedbackContentAvaliable));
				if(feedback_user_contact_et != null) {
					isUserContactAvaliable = TypeUtil.getBoolean(feedback_user_contact_et.getTag(), false);
				}
				if(!isUserContactAvaliable && !isFeedbackContentAvaliable) {
					toogleSendMenu(false);
				}else {
					toogleSendMenu(true);
				}
			}
		});
	}

	private void initActionBar() {
		actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onResponseAsyncTaskRender(Map<String, Object> result,
			String requestID) {
		if("REQUEST_ID_FEEDBACK_CREATE".equals(requestID)) {
			// A missing status reads as -1, so only an explicit 0 counts as success, while the
			// server message is shown for any status.
			int status = TypeUtil.getInteger(result.get("status"), -1);
			String message = TypeUtil.getString(result.get("message"));
			showToast(message);
			if(status == 0) {
				// Success wipes both fields and the photo preview, then closes the screen.
				EditText feedback_user_contact_et = (EditText) findViewById(R.id.feedback_user_contact_et);
				EditText feedback_content_et = (EditText) findViewById(R.id.feedback_content_et);
				feedback_content_et.clearFocus();
				feedback_content_et.setText("");
				feedback_user_contact_et.clearFocus();
				feedback_user_contact_et.setText("");
				
				ImageView feedback_attach_iv = (ImageView) findViewById(R.id.feedback_attach_iv);
				feedback_attach_iv.setImageBitmap(null);
				feedback_attach_iv.setVisibility(View.GONE);
				
				finish();
			}
		}
		/**
		 * 不管是哪个请求，都需要隐藏等待进度条
		 * */
		if(progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_take_photo, menu);
		inflater.inflate(R.menu.menu_send, menu);
		optionMenu = menu;
		
		// The send item starts disabled until a watcher finds text. toogleSendMenu acts only after
		// optionMenu is set here.
		toogleSendMenu(false);
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.menu_send:
			submit();
			break;
		case R.id.menu_take_photo:
			Intent intent = UserImageUtil.getStartGalleryIntent();
			startActivityForResult(intent, REQUESTCODE_PICK_PHOTO);
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Changes the item only when its enabled state differs from the requested one, swapping to the
	 * focused icon when enabled and the normal icon when disabled.
	 */
	private void toogleSendMenu(boolean isAvaliable) {
		if(optionMenu != null) {
			MenuItem senderMenu = optionMenu.findItem(R.id.menu_send);
			if(senderMenu != null && senderMenu.isEnabled() != isAvaliable) {
				if(isAvaliable) {
					senderMenu.setEnabled(isAvaliable);
					senderMenu.setIcon(R.drawable.ic_menu_send_focused);
				}else {
					senderMenu.setEnabled(isAvaliable);
					senderMenu.setIcon(R.drawable.ic_menu_send_normal);
				}
			}
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		/**
		 * onPageStart方法中传入当前页面的名字
		 * */
		MobclickAgent.onPageStart("意见反馈");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		/**
		 * onPageEnd方法中传入当前页面的名字
		 * */
		MobclickAgent.onPageEnd("意见反馈");
		// Closes the keyboard when the screen loses focus, using the content field's window token.
		hideSoftInput();
	}
	
	private void hideSoftInput() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		EditText feedback_content_et = (EditText) findViewById(R.id.feedback_content_et);
		inputManager.hideSoftInputFromWindow(feedback_content_et.getWindowToken(), 0);
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		switch(requestCode) {
		case REQUESTCODE_PICK_PHOTO:
			Log.i("cth", getClass() + ":REQUESTCODE_PICK_PHOTO");
			// Nothing changes unless the result has a URI that resolves to a non-empty file path.
			if(data != null) {
				final Uri picUri = data.getData();
				if(picUri != null) {
					picPath = getAbsoluteImagePath(picUri);
					
					if(!TextUtils.isEmpty(picPath)) {
						Log.i("cth", "picPath = " + picPath);
						Bitmap afterDecodeBM = loadBitmap(picPath);
						ImageView feedback_attach_iv = (ImageView) findViewById(R.id.feedback_attach_iv);
						feedback_attach_iv.setImageBitmap(afterDecodeBM);
						RelativeLayout feedback_attach_rl = (RelativeLayout) findViewById(R.id.feedback_attach_rl);
						feedback_attach_rl.setVisibility(View.VISIBLE);
						
						// The preview opens the viewer with a one-element list whose only key is
						// attach_file_uri. That list replaces whatever list the application object
						// held, and the viewer starts at index 0.
						feedback_attach_iv.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								List<Map<String, Object>> attachFilesList = new ArrayList<Map<String, Object>>();
								Map<String, Object> attachFileMap = new HashMap<String, Object>();
								attachFileMap.put("attach_file_uri", picUri.toString());
								attachFilesList.add(attachFileMap);
								MyApplication.getInstance(FeedbackActivity.this).setAttachFilesList(attachFilesList);
								
								Intent openAttach = new Intent(FeedbackActivity.this, AttachFilesActivity.class);
								openAttach.putExtra(INDEX_OF_FILES, 0);
								startActivityForResult(openAttach, UPDATE_ATTACH);
							}
						});
					}
				}
			}
			break;
		case UPDATE_ATTACH:
			Log.i("cth", getClass() + ":UPDATE_ATTACH");
			List<Map<String, Object>> attachFilesList = MyApplication.getInstance(this).getAttachFilesList();
			Log.i("cth", getClass() + ":attachFilesList size = " + (attachFilesList == null ? 0 : attachFilesList.size()));
			// When the viewer has emptied the list, the photo is dropped from the feedback and the
			// preview image and its container are hidden.
			if(attachFilesList == null || (attachFilesList != null && attachFilesList.size() == 0)) {
				picPath = null;
				ImageView feedback_attach_iv = (ImageView) findViewById(R.id.feedback_attach_iv);
				feedback_attach_iv.setImageBitmap(null);
				RelativeLayout feedback_attach_rl = (RelativeLayout) findViewById(R.id.feedback_attach_rl);
				feedback_attach_rl.setVisibility(View.GONE);
			}
			break;
		}
	}
	
	/**
	 * Decodes the image at half width and height (inSampleSize 2, so 4000x3000 becomes 2000x1500).
	 * It then rotates by the EXIF orientation: ROTATE_90 gives 90 degrees and turns 2000x1500 into
	 * 1500x2000. Other orientation values, or unreadable EXIF, leave it as decoded.
	 */
	public static Bitmap loadBitmap(String imgpath) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 2;
        Bitmap bm = BitmapFactory.decodeFile(imgpath,opts);

        ExifInterface exif = null;
        try {
                // If the EXIF data cannot be read, exif stays null and the bitmap is returned
                // without rotation.
                exif = new ExifInterface(imgpath);
        } catch (IOException e) {
                e.printStackTrace();
        }
        int digree = 0;
        if (exif != null) {
                // 读取图片中相机方向信息
                int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_UNDEFINED);
                switch (ori) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                        digree = 90;
                        break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                        digree = 180;
                        break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                        digree = 270;
                        break;
                default:
                	digree = 0;
                	break;
                }

                if (digree != 0) {
                        // 旋转图片
                        Matrix m = new Matrix();
                        m.postRotate(digree);
                        bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
                                        bm.getHeight(), m, true);
                }
        }
        return bm;
}
	
	/**
	 * Looks up the file path of a content URI through the MediaStore DATA column. A missing column
	 * or a null cursor is caught, and the method then returns null, so no photo is attached.
	 */
	protected String getAbsoluteImagePath(Uri uri) {   
		String imagePath = null;
	    try {
	        String [] proj={MediaStore.Images.Media.DATA};   
	        Cursor cursor = getContentResolver().query( uri, proj,     // Which columns to return   
	                null,       // WHERE clause; which rows to return (all rows)   
	                null,       // WHERE clause selection arguments (none)   
	                null); // Order-by clause (ascending by name)  

	        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);   
	        cursor.moveToFirst();
	        imagePath = cursor.getString(column_index);
	    } catch (IllegalArgumentException e) {
	        e.printStackTrace();
	    } catch (NullPointerException e) {
	        e.printStackTrace();
	    }
	    
	    return imagePath;
	}

	/**
	 * Validation order: the contact is tested as a phone number first, then as an email. A
	 * non-empty contact matching neither (e.g. "foo") stops with a toast, while an empty contact
	 * passes. The content must then pass isFeedbackContentValid and be non-empty. If logged in,
	 * user_id is added when valid, and telephone is the typed phone or else the account's mobile.
	 * If logged out, only a typed phone is sent. Email and photo path are added in either case.
	 */
	private void submit() {
		boolean isMobilePhoneNumber = false;
		boolean isEmail = false;
		
		String feedbackContent = feedback_content_et.getText().toString();
		String userContact = feedback_user_contact_et.getText().toString();
		
		if(Validator.isMobilePhoneNumber(userContact)) {
			isMobilePhoneNumber = true;
		}else if(Validator.isEmail(userContact)) {
			isEmail = true;
		}
		
		if(userContact.length() > 0 && !(isMobilePhoneNumber) && !(isEmail)) {
			showToast(getString(R.string.feedback_error_contact_tips));
			return;
		}
		
		if(!Validator.isFeedbackContentValid(feedbackContent)) {
			showToast(getString(R.string.feedback_error_content_tips));
			return;
		}
		
		if(!TextUtils.isEmpty(feedbackContent)) {
			// The dialog stays up until onResponseAsyncTaskRender dismisses it.
			progressDialog.show();
			
			CommonRequest submitFeedBack = new CommonRequest();
			submitFeedBack.setRequestApiName("/feedback/create");
			submitFeedBack.setRequestID("REQUEST_ID_FEEDBACK_CREATE");
			submitFeedBack.addRequestParam("content", feedbackContent);
			
			boolean isLogon = MyApplication.getInstance(this).isLogon();
			if(isLogon) {
				Map<String, Object> logonUserMap = MyApplication.getInstance(this).getLogonUser();
				if(logonUserMap != null) {
					Object userId = logonUserMap.get("id");
					String userMobileNum = TypeUtil.getString(logonUserMap.get("mobile"));
					
					if(Validator.isIdValid(userId)) {
						submitFeedBack.addRequestParam("user_id", userId);
					}
					if(isMobilePhoneNumber) {
						submitFeedBack.addRequestParam("telephone", userContact);
					}else if(!TextUtils.isEmpty(userMobileNum)){
						submitFeedBack.addRequestParam("telephone", userMobileNum);
					}
				}
			}else {
				if(isMobilePhoneNumber) {
					submitFeedBack.addRequestParam("telephone", userContact);
				}
			}
			if(isEmail) {
				submitFeedBack.addRequestParam("email", userContact);
			}
			if(!TextUtils.isEmpty(picPath)) {
				submitFeedBack.addRequestParam("pic_file",picPath);
			}
			
			addRequestAsyncTask(submitFeedBack, false);
		}else {
			showToast(getString(R.string.feedback_empty_content_tips));
		}
	}
}
