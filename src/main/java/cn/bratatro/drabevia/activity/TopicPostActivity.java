/*
 * Screen for composing a topic post with a title, body text and photo attachments. initUI wires
 * two text watchers that turn the send menu item on when either field has text. Photos come from
 * the camera or the gallery through onActivityResult, which adds a path map to attachPicPathList
 * and a thumbnail to the strip. Tapping a thumbnail hands the list to AttachFilesActivity through
 * MyApplication, and the strip is rebuilt from whatever list comes back. sendTopic validates the
 * fields and starts the async request, whose reply arrives in onResponseAsyncTaskRender.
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
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLayoutChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bratatro.common.activity.BaseActivity;
import cn.bratatro.common.component.BasicDialog;
import cn.bratatro.common.component.DefaultImageLoadingListener;
import cn.bratatro.common.conn.CommonRequest;
import cn.bratatro.common.util.DensityUtil;
import cn.bratatro.common.util.FileUtil;
import cn.bratatro.common.util.ImageUtil;
import cn.bratatro.common.util.NetworkUtil;
import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.common.util.Validator;
import cn.bratatro.drabevia.MyApplication;
import cn.bratatro.drabevia.util.UserImageUtil;

import com.drabevia.android.app.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TopicPostActivity extends BaseActivity {
	/**
	 * Camera and gallery request codes; onActivityResult checks UPDATE_ATTACH first, so every
	 * other code is treated as a picker result.
	 */
	private static final int REQUESTCODE_TAKE_PHOTO = 10;//拍摄照片
	private static final int REQUESTCODE_PICK_PHOTO = 11;//从相册选取
	private final static String INDEX_OF_FILES = "INDEX_OF_FILES";

	private static final int UPDATE_ATTACH = 2;
	/**
	 * Handed to the calling activity through setResult only after a post succeeds.
	 */
	private static final int RESULT_UPDATE_TOPIC_LIST = 5;

	private RelativeLayout topic_post_attach_pic_rl;
	private EditText topic_title_input_et;
	private EditText topic_content_input_et;
	private LinearLayout topic_post_attach_pic_container_ll;
	/**
	 * Each map holds one file path under "attach_file_uri". The list stays null until the first
	 * photo arrives, and it is shared with AttachFilesActivity through MyApplication.
	 */
	private List<Map<String, Object>> attachPicPathList;
	/**
	 * Set just before the camera is launched and read back in onActivityResult, because that
	 * branch takes the photo path from here rather than from the returned Intent.
	 */
	private String attachPhotoPath;
	/**
	 * Cache folder for camera captures, set in onCreate and deleted as a whole in onDestroy.
	 */
	private String TEMP_PATH;// 拍摄的临时照片
	/**
	 * Must stay equal to the literal "attach_file_uri" used in filterAttachPicList and
	 * onActivityResult, since both kinds of lookup read the same maps.
	 */
	private final String KEY_ATTACH_PIC = "attach_file_uri";

	private String sectionID;
	private String userID;

	private ProgressDialog progressDialog;

	private Menu optionMenu;

	/**
	 * Message sent from the layout listener to handler; arg1 carries one of the two TYPE_ values.
	 */
	private static final int MSG_INPUT_METHOD_STATE = 0;
	private static final int TYPE_INPUT_METHOD_VISIBLE = 0;
	private static final int TYPE_INPUT_METHOD_HIDDEN = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run before any camera click, because the capture path is built from TEMP_PATH.
		TEMP_PATH = FileUtil
				.getCacheDir(this, "TopicAttachCache").getPath();
		setContentView(R.layout.activity_topic_post);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(getString(R.string.topic_post_actionbar_title));

		// If the "id" extra is missing, sectionID stays null and sendTopic refuses to post.
		sectionID = getIntent().getStringExtra("id");

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("帖子提交中，请稍后......");
		progressDialog.setCancelable(true);

		initUI();
	}

	@Override
	protected void onStart() {
		super.onStart();
		MobclickAgent.onPageStart("发表帖子");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("发表帖子");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_take_photo, menu);
		getMenuInflater().inflate(R.menu.menu_send, menu);

		optionMenu = menu;

		// Send starts disabled. toogleSendMenu does nothing while optionMenu is null, so text
		// changes made before this point have no effect on the menu.
		toogleSendMenu(false);

		return super.onCreateOptionsMenu(menu);
	}

	private void initUI() {
		LinearLayout topic_post_main_rl = (LinearLayout) findViewById(R.id.topic_post_main_layout_rl);

		ImageView topic_user_head_iv = (ImageView) findViewById(R.id.topic_post_user_head_iv);
		TextView topic_user_name_tv = (TextView) findViewById(R.id.topic_post_user_name_tv);
		topic_title_input_et = (EditText) findViewById(R.id.topic_post_title_input_et);
		topic_content_input_et = (EditText) findViewById(R.id.topic_post_content_input_et);
		topic_post_attach_pic_container_ll = (LinearLayout) findViewById(R.id.topic_post_attach_pic_container_ll);
		topic_post_attach_pic_rl = (RelativeLayout) findViewById(R.id.topic_post_attach_pic_rl);

		// 根据布局高度变化判断输入法是否弹出
		topic_post_main_rl.addOnLayoutChangeListener(new OnLayoutChangeListener() {
					@Override
					public void onLayoutChange(View v, int left, int top,
							int right, int bottom, int oldLeft, int oldTop,
							int oldRight, int oldBottom) {
						// A shorter layout is read as the keyboard opening and a taller one as it
						// closing. For example, a drop from 1200 to 700 px sends
						// TYPE_INPUT_METHOD_VISIBLE.
						int newHeight = bottom - top;
						int oldHeight = oldBottom - oldTop;

						if (newHeight != oldHeight) {
							int type = TYPE_INPUT_METHOD_VISIBLE;
							if (newHeight > oldHeight) {
								type = TYPE_INPUT_METHOD_HIDDEN;
							} else if (newHeight < oldHeight) {
								type = TYPE_INPUT_METHOD_VISIBLE;
							} else {
								return;
							}

							// The visibility change goes through handler instead of being made
							// here inside the layout pass.
							Message msg = Message.obtain();
							msg.what = MSG_INPUT_METHOD_STATE;
							msg.arg1 = type;
							handler.sendMessage(msg);
						}
					}
		});

		String userName = "";
		String userHeadThumbUri = null;

		// With no logged-in user the name is empty and the URI is null, so the image loader shows
		// the default head image through showImageForEmptyUri.
		Map<String, Object> logonUserMap = MyApplication.getInstance(this)
				.getLogonUser();
		if (logonUserMap != null) {
			userName = TypeUtil.getString(logonUserMap.get("nickname"), "");
			userHeadThumbUri = TypeUtil.getString(
					logonUserMap.get("head_photo_thumbnail_uri"), null);
		}

		// 用户头像
		DisplayImageOptions imageDisplayImageOptions = new DisplayImageOptions.Builder()
				.cacheOnDisc().cacheInMemory()
				.showImageForEmptyUri(R.drawable.default_user_head_phote)
				.showImageOnFail(R.drawable.default_user_head_phote)
				.imageScaleType(ImageScaleType.EXACTLY).build();

		ImageLoader.getInstance().displayImage(userHeadThumbUri,
				topic_user_head_iv, imageDisplayImageOptions,
				new DefaultImageLoadingListener(this, topic_user_head_iv, true));

		// Read once here; if it is null or empty, sendTopic shows the user-state toast instead of
		// posting.
		userID = MyApplication.getInstance(this).getUserId_2();
		topic_user_name_tv.setText(userName);

		// 输入的语句
		topic_title_input_et.addTextChangedListener(new TextWatcher() {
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
				// The title's Boolean non-empty flag is stored in its view tag so the content
				// watcher can read it. The length check runs one second later and re-reads the
				// current text, so the error reflects the text as it is at that moment.
				boolean isTopicTitleAvaliable = false;
				if (!TextUtils.isEmpty(s)) {
					isTopicTitleAvaliable = true;
					topic_title_input_et.setError(null);
					topic_title_input_et.postDelayed(new Runnable() {
						@Override
						public void run() {
							String title = topic_title_input_et.getText()
									.toString();
							if (!TextUtils.isEmpty(title)
									&& !Validator.isCommentValid(title)) {
								topic_title_input_et.setError("标题过长，超过140个字数");

							}
						}
					}, 1000);
				}

				topic_title_input_et.setTag(isTopicTitleAvaliable);

				boolean isTopicContentAvaliable = false;
				if (topic_content_input_et != null) {
					isTopicContentAvaliable = TypeUtil.getBoolean(
							topic_content_input_et.getTag(), false);
				}

				if (isTopicTitleAvaliable || isTopicContentAvaliable) {
					toogleSendMenu(true);
				} else {
					toogleSendMenu(false);
				}
			}
		});

		// Seeding the tag with false gives the title watcher a Boolean to read before any content
		// is typed. The title tag has no seed, so its reader passes false as the default.
		topic_content_input_et.setTag(false);
		topic_content_input_et.addTextChangedListener(new TextWatcher() {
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
				boolean isTopicContentAvaliable = false;
				if (!TextUtils.isEmpty(s)) {
					isTopicContentAvaliable = true;
				}

				topic_content_input_et.setTag(isTopicContentAvaliable);

				boolean isTopicTitleAvaliable = false;
				if (topic_title_input_et != null) {
					isTopicTitleAvaliable = TypeUtil.getBoolean(
							topic_title_input_et.getTag(), false);
				}

				// Either field being non-empty enables send, although sendTopic still requires
				// both and checks again.
				if (isTopicTitleAvaliable || isTopicContentAvaliable) {
					toogleSendMenu(true);
				} else {
					toogleSendMenu(false);
				}
			}
		});

		// The strip stays hidden until a thumbnail is added.
		topic_post_attach_pic_container_ll.setVisibility(View.GONE);
		topic_post_attach_pic_rl.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				setAttachImg();
			}
		});
	}

	/**
	 * Rebuilds the strip from the list. It keeps only the current last child, puts that child
	 * back, and then inserts a thumbnail before it for each non-empty path. If only that kept
	 * child remains afterwards, the strip is hidden.
	 */
	private void addAttachImageView(List<Map<String, Object>> attachPicList) {
		// 移除原有的小图
		if (attachPicList != null) {
			View lastView = topic_post_attach_pic_container_ll
					.getChildAt(topic_post_attach_pic_container_ll
							.getChildCount() - 1);
			topic_post_attach_pic_container_ll.removeAllViews();
			topic_post_attach_pic_container_ll.addView(lastView);

			for (Map<String, Object> map : attachPicList) {
				String picPath = TypeUtil.getString(
						map.get(KEY_ATTACH_PIC), "");
				if (!TextUtils.isEmpty(picPath)) {
					Bitmap attachPicBtm = loadBitmap(picPath);
					addAttachImageView(attachPicBtm);
				}
			}

			if (topic_post_attach_pic_container_ll.getChildCount() <= 1) {
				topic_post_attach_pic_container_ll.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The new thumbnail goes in just before the last child. Its tag is its position, and the
	 * viewer opens at that index. For example, with one fixed child the first photo gets index 0
	 * and the next gets index 1.
	 */
	private void addAttachImageView(Bitmap attachPic) {
		if (attachPic != null) {
			int index = topic_post_attach_pic_container_ll.getChildCount() - 1;
			if (index < 0) {
				index = 0;
			}

			final ImageView attach_pic_tv = new ImageView(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					DensityUtil.dip2px(this, 80), DensityUtil.dip2px(this, 80));
			int marginPx = (int) DensityUtil.dip2px(this, 4);
			params.setMargins(marginPx, marginPx, marginPx, marginPx);
			attach_pic_tv.setLayoutParams(params);
			attach_pic_tv.setScaleType(ScaleType.CENTER_CROP);
			attach_pic_tv.setImageBitmap(attachPic);
			attach_pic_tv.setTag(index);
			attach_pic_tv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The current list is put into the application object so AttachFilesActivity
					// can read and change it. The UPDATE_ATTACH result then re-reads that list.
					int index = (Integer) attach_pic_tv.getTag();
					MyApplication.getInstance(TopicPostActivity.this)
							.setAttachFilesList(attachPicPathList);

					Intent openAttach = new Intent(TopicPostActivity.this,
							AttachFilesActivity.class);
					openAttach.putExtra(INDEX_OF_FILES, index);
					startActivityForResult(openAttach, UPDATE_ATTACH);
				}
			});

			topic_post_attach_pic_container_ll.addView(attach_pic_tv, index);
			topic_post_attach_pic_container_ll.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Despite the local name, this returns the paths that exist on disk. Null maps, empty maps,
	 * empty paths and missing files are dropped, and null or empty input gives an empty list.
	 */
	private List<String> filterAttachPicList(
			List<Map<String, Object>> unCheckedPicPathList) {
		List<String> invalidAttachPicList = new ArrayList<String>();
		if (unCheckedPicPathList != null && unCheckedPicPathList.size() > 0) {
			for (Map<String, Object> picPathMap : unCheckedPicPathList) {
				if (picPathMap != null && picPathMap.size() > 0) {
					String filePath = TypeUtil.getString(picPathMap.get("attach_file_uri"), "");
					if (!TextUtils.isEmpty(filePath)) {
						File picFile = new File(filePath);
						if (picFile.exists()) {
							invalidAttachPicList.add(filePath);
						}
					}
				}
			}
		}

		return invalidAttachPicList;
	}

	/**
	 * 发表帖子
	 */
	private void sendTopic() {
		// Checks run in order (network, login, empty title, title length, empty content, section,
		// user), and the first one that fails shows its toast and stops. The progress dialog
		// opened on success is closed in onResponseAsyncTaskRender.
		String topicTitle = topic_title_input_et.getText().toString();
		String topicContent = topic_content_input_et.getText().toString();

		if (NetworkUtil.isNetworkAvaliable(this)) {
			if (MyApplication.getInstance(this).isLogon()) {
				// 标题为空
				if (TextUtils.isEmpty(topicTitle)) {
					showToast("标题不能为空");
				} else if (!Validator.isCommentValid(topicTitle)) {
					showToast("标题过长，超过140个字数");
				} else if (TextUtils.isEmpty(topicContent)) {
					showToast("内容不能为空");
				} else if (sectionID == null || TextUtils.isEmpty(sectionID)) {
					showToast("圈子状态异常");

				} else if (userID != null && !TextUtils.isEmpty(userID)) {
					if (progressDialog != null) {
						progressDialog.show();
					}

					CommonRequest topicPostRequest = new CommonRequest();
					topicPostRequest.setRequestApiName("/topic/create");
					topicPostRequest
							.setRequestID("REQUEST_ID_TOPIC_CREATE");
					topicPostRequest.addRequestParam("section_id", sectionID);
					topicPostRequest.addRequestParam("user_id", userID);
					topicPostRequest.addRequestParam("pic_file", filterAttachPicList(attachPicPathList));
					topicPostRequest.addRequestParam("title", topicTitle);
					topicPostRequest.addRequestParam("content", topicContent);
					
					// The reply comes back to onResponseAsyncTaskRender tagged with the request ID
					// set above.
					addRequestAsyncTask(topicPostRequest, false);
				} else {
					showToast("用户状态异常");
				}

			} else {
				showToast("登陆后才可评论");
			}
		} else {
			showToast("发帖失败，请检查网络状况");
		}
	}

	// 获取绝对路径
	protected String getAbsoluteImagePath(Uri uri) {
		// Turns a content Uri into a file path by reading the MediaStore DATA column of the first
		// row returned.
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		// 返回 MediaStore.Images.Media.DATA 字段
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * Decodes at half width and height because of inSampleSize 2, so a 4000x3000 photo becomes
	 * 2000x1500. It then rotates the image to match the EXIF orientation tag. An unreadable EXIF
	 * block or any other orientation value leaves the bitmap unrotated.
	 */
	public static Bitmap loadBitmap(final String imgpath) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = 2;
		Bitmap bm = BitmapFactory.decodeFile(imgpath, opts);

		int digree = 0;
		ExifInterface exif = null;
		try {
			exif = new ExifInterface(imgpath);
		} catch (IOException e) {
			e.printStackTrace();
			exif = null;
		}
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
		}
		if (digree != 0) {
			Matrix m = new Matrix();
			m.postRotate(digree);
			// Rotating by 90 or 270 swaps the width and height in the new bitmap.
			bm = Bitmap
					.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m,
							true);

		}

		return bm;
	}

	/**
	 * Opens a dialog with camera and gallery choices. Each choice starts its picker and then
	 * dismisses the dialog. Both the attach area and the take-photo menu item call this.
	 */
	public void setAttachImg() {
		BasicDialog.Builder builder = new BasicDialog.Builder(this);

		builder.setTitle(getString(R.string.dialog_attach_pic_title_text));
		View dialogContentView = View.inflate(this,
				R.layout.dialog_update_user_head_photo_ll, null);
		builder.setContentView(dialogContentView);

		final BasicDialog dialog = builder.create();

		// 拍摄照片设置
		TextView start_camera_tv = (TextView) dialogContentView
				.findViewById(R.id.dialog_update_head_camera_tv);
		start_camera_tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The capture is named after the current time to the second, so two captures
				// within the same second share one path.
				SimpleDateFormat timeStampFormat = new SimpleDateFormat(
						"yyyyMMdd_HHmmss");
				Date now = new Date(System.currentTimeMillis());
				String picName = timeStampFormat.format(now);
				attachPhotoPath = TEMP_PATH + "/" + picName + ".jpg";
				Log.i("TopicPostActivity", "attachPhotoPath = " + attachPhotoPath);

				Intent intent = UserImageUtil
						.getStartCameraIntent(attachPhotoPath);
				startActivityForResult(intent, REQUESTCODE_TAKE_PHOTO);
				dialog.dismiss();
			}
		});

		// 从相册选取设置
		TextView open_gallery_tv = (TextView) dialogContentView
				.findViewById(R.id.dialog_update_head_gallery_tv);
		open_gallery_tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = UserImageUtil.getStartGalleryIntent();
				startActivityForResult(intent, REQUESTCODE_PICK_PHOTO);
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handled whatever the resultCode is, because the viewer may have changed the shared list
		// before returning.
		if (requestCode == UPDATE_ATTACH) {
			// 这里可能会修改一下附件表
			attachPicPathList = MyApplication.getInstance(this)
					.getAttachFilesList();
			if (attachPicPathList != null) {
				addAttachImageView(attachPicPathList);
			}
		} else {
			if (resultCode == RESULT_OK) {
				Uri attachPicUriTmp = null;
				String attachPicPathTmp = null;
				// A camera capture is added to the list first. The file is then overwritten with
				// the downsampled, rotated bitmap at quality 80, so the upload uses that smaller
				// version. A thumbnail is added only if the save reports success.
				if (requestCode == REQUESTCODE_TAKE_PHOTO) {
					try {
						attachPicPathTmp = attachPhotoPath;
						if (attachPicPathList == null) {
							attachPicPathList = new ArrayList<Map<String, Object>>();
						}

						Map<String, Object> attachPicMap = new HashMap<String, Object>();
						attachPicMap.put("attach_file_uri", attachPicPathTmp);
						attachPicPathList.add(attachPicMap);

						Bitmap afterDecordeBtmTmp = loadBitmap(attachPicPathTmp);
						// 保存图片
						boolean isSave = ImageUtil
								.saveImageFile(new File(attachPicPathTmp),
										afterDecordeBtmTmp, 80);
						if (isSave) {
							addAttachImageView(afterDecordeBtmTmp);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (requestCode == REQUESTCODE_PICK_PHOTO) {
					// Only the gallery branch sets the Uri. The camera branch leaves it null,
					// which skips the block below.
					attachPicUriTmp = data.getData();
				}

				if (attachPicUriTmp != null) {
					attachPicPathTmp = getAbsoluteImagePath(attachPicUriTmp);
					if (attachPicPathList == null) {
						attachPicPathList = new ArrayList<Map<String, Object>>();
					}

					Map<String, Object> attachPicMap = new HashMap<String, Object>();
					attachPicMap.put("attach_file_uri", attachPicPathTmp);
					attachPicPathList.add(attachPicMap);

					Bitmap afterDecordeBtmTmp = loadBitmap(attachPicPathTmp);
					addAttachImageView(afterDecordeBtmTmp);
				}

				System.gc();
			}
		}
	}

	/**
	 * Only the topic-create reply is handled. A post counts as successful only when status is 0
	 * and "result" is a non-null map; then the caller gets RESULT_UPDATE_TOPIC_LIST and this
	 * screen closes.
	 */
	@Override
	protected void onResponseAsyncTaskRender(Map<String, Object> result,
			String requestID) {
		// 数据填充
		if (requestID
				.equals("REQUEST_ID_TOPIC_CREATE")) {
			if (result != null) {
				int status = TypeUtil.getInteger(result.get("status"), -1);
				String message = TypeUtil.getString(result.get("message"), "");

				if (status == 0) {
					Map<String, Object> resultMap = TypeUtil.getMap(result.get("result"), null);
					if (resultMap != null) {
						setResult(RESULT_UPDATE_TOPIC_LIST);
						showToast("发表成功");
						finish();
					} else {
						showToast("发表失败");
					}
				} else {
					showToast("发表失败,请重试");
				}
			}
		}

		// Dismissed for every reply, including a null result, so a failed request does not leave
		// the dialog showing.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_INPUT_METHOD_STATE:
				if (topic_post_attach_pic_container_ll.getChildCount() <= 1) {
					topic_post_attach_pic_container_ll.setVisibility(View.GONE);
				} else {
					if (msg.arg1 == TYPE_INPUT_METHOD_VISIBLE) {
						topic_post_attach_pic_container_ll
								.setVisibility(View.GONE);
					} else if (msg.arg1 == TYPE_INPUT_METHOD_HIDDEN) {
						topic_post_attach_pic_container_ll
								.setVisibility(View.VISIBLE);
					}
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Changes the enabled state and icon only when the requested state differs from the current
	 * one. It does nothing before the menu exists.
	 */
	private void toogleSendMenu(boolean isAvaliable) {
		if (optionMenu != null) {
			MenuItem senderMenu = optionMenu.findItem(R.id.menu_send);
			if (senderMenu != null && senderMenu.isEnabled() != isAvaliable) {
				if (isAvaliable) {
					senderMenu.setEnabled(isAvaliable);
					senderMenu.setIcon(R.drawable.ic_menu_send_focused);
				} else {
					senderMenu.setEnabled(isAvaliable);
					senderMenu.setIcon(R.drawable.ic_menu_send_normal);
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Removes the whole cache folder, camera captures included, once the screen is destroyed.
		FileUtil.deleteFolder(new File(TEMP_PATH));
	}

	/**
	 * Home closes the screen without posting. Items not handled here fall through to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isSelected = false;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			isSelected = true;
			break;
		case R.id.menu_send:
			sendTopic();
			isSelected = true;
			break;
		case R.id.menu_take_photo:
			setAttachImg();
			isSelected = true;
			break;
		default:
			break;
		}

		if (!isSelected) {
			isSelected = super.onOptionsItemSelected(item);
		}

		return isSelected;
	}
}
