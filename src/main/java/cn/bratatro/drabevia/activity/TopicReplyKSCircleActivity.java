/*
 * Shows one course-circle topic as a list header and pages its replies below it, ten at a time,
 * with an input bar for posting a reply with an optional photo. The topic header comes from a map
 * held by the MyApplication singleton. Reply pages come from "/replied_post/fetch" and posts go to
 * "/replied_post/create". Both are sent through addRequestAsyncTask and come back in
 * onResponseAsyncTaskRender, which tells them apart by request ID. Fetched pages are appended to
 * mTopicReplyList, and a successful post calls doLoadMore so the new reply arrives as the next
 * page. Photo attachments pass through a temp file in a cache folder that onDestroy deletes.
 */
package cn.bratatro.drabevia.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bratatro.common.activity.BaseActivity;
import cn.bratatro.common.component.AutoLoadMoreListView;
import cn.bratatro.common.component.BasicDialog;
import cn.bratatro.common.component.DefaultImageLoadingListener;
import cn.bratatro.common.conn.CommonRequest;
import cn.bratatro.common.constant.CommonConstant;
import cn.bratatro.common.util.CalendarUtil;
import cn.bratatro.common.util.DensityUtil;
import cn.bratatro.common.util.FileUtil;
import cn.bratatro.common.util.ImageUtil;
import cn.bratatro.common.util.NetworkUtil;
import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.common.util.Validator;
import cn.bratatro.drabevia.MyApplication;
import cn.bratatro.drabevia.adapter.KSCircleTopicReplyAdapter;
import cn.bratatro.drabevia.constant.APIKey;
import cn.bratatro.drabevia.util.UserImageUtil;

import com.drabevia.android.app.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 
 * 课程圈话题评论列表界面
 */
public class TopicReplyKSCircleActivity extends BaseActivity {

	// 退出时，需要销毁临时文件夹
	private String TEMP_PATH;
	// 相机相关
	private final static int REQUESTCODE_TAKE_PHOTO = 10;
	/**
	 * onActivityResult checks for UPDATE_ATTACH first and treats every other request code as a
	 * photo result, but only REQUESTCODE_TAKE_PHOTO (10) and REQUESTCODE_PICK_PHOTO (11) change
	 * anything there.
	 */
	private final static int REQUESTCODE_PICK_PHOTO = 11;
	private static final int UPDATE_ATTACH = 2;
	/**
	 * Extra key sent to AttachFilesActivity; the value is always 0 because the list handed over
	 * holds exactly one entry.
	 */
	private static final String INDEX_OF_FILES = "INDEX_OF_FILES";
	private RelativeLayout sender_container_rl;
	private ImageView sender_photo_selector_iv;
	private EditText sender_input_et;
	private ImageButton sender_send_ib;

	/**
	 * Null means no attachment. This decides whether the photo selector opens the source picker or
	 * the preview, and what is sent as pic_file.
	 */
	private String attachPicPath;

	private InputMethodManager inputMethodManager;

	/** 加载布局 */
	private RelativeLayout topic_reply_loading_container_rl;
	/** 话题评论列表控件 */
	private AutoLoadMoreListView topic_reply_list_xlv;
	/**
	 * Together with isMoreDataLoading, this keeps the list listener from starting a refresh or
	 * load-more while either is pending; showTopicReplyList clears both.
	 */
	private boolean isRefreshing = false;
	private boolean isMoreDataLoading = false;
	/**
	 * Mirrors the server's to_be_continued value; showTopicReplyList uses it to enable or disable
	 * pull-to-load-more.
	 */
	private boolean toBeContinue = false;
	/** 话题评论列表适配器 */
	private KSCircleTopicReplyAdapter mTopicReplyAdapter;

	/** 列表的原始源数据 */
	private List<Map<String, Object>> mTopicReplyList;
	/** 话题map */
	private Map<String, Object> topicSourceMap;
	/** 话题ID */
	private String topicID;
	/** 话题是否可评论 */
	private boolean isCanComment = true;
	/** 进度提示对话框 */
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The file name is fixed, so each new camera shot overwrites the previous one; the whole
		// TopicAttachCache folder is removed in onDestroy.
		TEMP_PATH = FileUtil.getCacheDir(this,
				"TopicAttachCache").getPath()
				+ "/temp_topic_reply_attach.jpg";
		setContentView(R.layout.activity_topic_reply_ks_circle_list);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		// A missing title extra falls back to an empty string, so the action bar never gets a null
		// title.
		String sectionName = getIntent().getStringExtra("title");
		if (sectionName == null) {
			sectionName = "";
		}
		actionBar.setTitle(sectionName);
		topicID = getIntent().getStringExtra("id");
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The topic data is read from the application singleton, not from the intent. If it is
		// null, the header is inflated with no data.
		topicSourceMap = MyApplication.getInstance(this)
				.getTopicReplyKSCircleMap();
		// Created once and reused: shown on each send and dismissed in onResponseAsyncTaskRender
		// once the post cycle ends.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("评论提交中，请稍后......");
		progressDialog.setCancelable(true);
		// initUI must run after topicSourceMap is set, because fetchHeadView reads that map and
		// sets isCanComment before the input hint is chosen.
		initUI();
	}

	private void initUI() {
		View topic_reply_main_v = findViewById(R.id.topic_reply_ks_circle_main);
		topic_reply_loading_container_rl = (RelativeLayout) topic_reply_main_v
				.findViewById(R.id.xlistview_main_loading_container_rl);
		topic_reply_list_xlv = (AutoLoadMoreListView) topic_reply_main_v
				.findViewById(R.id.xlistview_main_list_xlv);
		topic_reply_list_xlv.setDividerHeight(0);
		// fetchHeadView runs here, before the isCanComment check further down, so the hint
		// reflects the topic's topic_comment_available value.
		topic_reply_list_xlv.addHeaderView(fetchHeadView());
		topic_reply_list_xlv.setPullRefreshEnable(true);
		topic_reply_list_xlv.setPullLoadEnable(true);
		topic_reply_list_xlv
				.setXListViewListener(new MyAutoLoadMoreListener());
		// 加载UI
		sender_container_rl = (RelativeLayout) findViewById(R.id.topic_sender_container_rl);
		sender_photo_selector_iv = (ImageView) findViewById(R.id.topic_sender_photo_selector_iv);
		sender_input_et = (EditText) findViewById(R.id.topic_sender_input_et);
		sender_send_ib = (ImageButton) findViewById(R.id.topic_sender_send_comment_ib);
		// 事件与属性设置
		sender_photo_selector_iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no attachment, the click opens the camera or gallery chooser. Otherwise the
				// single path is passed to AttachFilesActivity through the application singleton,
				// and the UPDATE_ATTACH result clears the attachment if that list comes back
				// empty.
				if (attachPicPath == null) {
					setAttachImg();
				} else {
					Map<String, Object> attachFileMap = new HashMap<String, Object>();
					attachFileMap.put("attach_file_uri", attachPicPath);
					List<Map<String, Object>> attachFilesList = new ArrayList<Map<String, Object>>();
					attachFilesList.add(attachFileMap);
					MyApplication.getInstance(TopicReplyKSCircleActivity.this)
							.setAttachFilesList(attachFilesList);
					Intent openAttach = new Intent(
							TopicReplyKSCircleActivity.this,
							AttachFilesActivity.class);
					openAttach.putExtra(INDEX_OF_FILES, 0);
					startActivityForResult(openAttach, UPDATE_ATTACH);
				}

			}
		});
		if (!isCanComment) {
			sender_input_et
					.setHint(getString(R.string.topic_repley_forbid_comment));
		} else {
			sender_input_et
					.setHint(getString(R.string.topic_reply_send_edittext_hint));
		}
		// Returning false lets the EditText still handle the touch normally. The touch only
		// restores the cursor, which is hidden after a successful send.
		sender_input_et.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				sender_input_et.setCursorVisible(true);
				return false;
			}
		});
		sender_input_et.setTag(false);
		sender_input_et.addTextChangedListener(new TextWatcher() {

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
				boolean isTextAvailable = false;
				if (!TextUtils.isEmpty(s)) {
					isTextAvailable = true;
					// 清除错误提示信息
					sender_input_et.setError(null);
					/** 校验评论是否合法 */
					sender_input_et.postDelayed(new Runnable() {

						@Override
						public void run() {
							String content = sender_input_et.getText()
									.toString();
							if (!TextUtils.isEmpty(content)
									&& !Validator.isCommentValid(content)) {
								sender_input_et
										.setError("评论过长，最多可输入140个字");
							}
						}
					}, 1000);
				}
				// When comments are forbidden, the send button never leaves the disabled state it
				// is given just below.
				if (isCanComment) {
					toogleSenderButton(isTextAvailable);
				}
			}
		});
		sender_send_ib.setClickable(false);
		sender_send_ib.setEnabled(false);
		sender_send_ib.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Checks run in order: network, login, non-empty text, Validator.isCommentValid,
				// then a valid user ID. The first failure shows a toast and nothing is sent.
				if (NetworkUtil
						.isNetworkAvaliable(TopicReplyKSCircleActivity.this)) {
					if (MyApplication.getInstance(TopicReplyKSCircleActivity.this)
							.isLogon()) {
						String replyContent = sender_input_et.getText()
								.toString();
						if (!TextUtils.isEmpty(replyContent)) {
							if (Validator.isCommentValid(replyContent)) {
								String userID = MyApplication.getInstance(
										TopicReplyKSCircleActivity.this).getUserId_2();
								if (Validator.isIdValid(userID)) {
									// 显示加载进度
									if (progressDialog != null) {
										progressDialog.show();
									}
									CommonRequest topicReplyRequest = new CommonRequest();
									topicReplyRequest
											.setRequestApiName("/replied_post/create");
									topicReplyRequest
											.setRequestID("REQUEST_ID_REPLIED_POST_CTEATE");
									topicReplyRequest.addRequestParam(
											"topic_id", topicID);
									topicReplyRequest.addRequestParam(
											"user_id", userID);
									topicReplyRequest.addRequestParam(
											"content", replyContent);
									// pic_file is an empty list or a one-element list;
									// filterAttachPicList drops the path if the file no longer
									// exists on disk.
									topicReplyRequest.addRequestParam(
											"pic_file",
											filterAttachPicList(attachPicPath));
									addRequestAsyncTask(topicReplyRequest, false);
								} else {
									showToast("用户不存在");
								}
							} else {
								showToast("评论过长，最多可输入140个字");
							}
						} else {
							showToast("评论不能为空");
						}
					} else {
						showToast("登录后才可评论");
					}

				} else {
					showToast("评论失败，请检查网络连接");
				}

			}
		});
	}

	private View fetchHeadView() {
		View headView = View.inflate(this,
				R.layout.item_head_topic_reply_ks_circle_list, null);
		ImageView topic_author_head_tv = (ImageView) headView
				.findViewById(R.id.item_head_topic_author_head_iv);
		TextView topic_title_tv = (TextView) headView
				.findViewById(R.id.item_head_topic_title_tv);
		TextView topic_post_tv = (TextView) headView
				.findViewById(R.id.item_head_topic_post_tv);
		TextView topic_author_name_tv = (TextView) headView
				.findViewById(R.id.item_head_topic_author_tv);
		TextView topic_create_at_tv = (TextView) headView
				.findViewById(R.id.item_head_topic_create_at_tv);
		TextView topic_content_tv = (TextView) headView
				.findViewById(R.id.item_head_topic_content_tv);

		TextView topic_flag_best = (TextView) headView
				.findViewById(R.id.item_head_topic_flag_best_tv);
		TextView topic_flag_new = (TextView) headView
				.findViewById(R.id.item_head_topic_flag_new_tv);
		TextView topic_flag_top = (TextView) headView
				.findViewById(R.id.item_head_topic_flag_top_tv);
		LinearLayout topic_pic_container_ll = (LinearLayout) headView
				.findViewById(R.id.item_head_topic_pic_container_ll);

		// With no topic map, the header keeps its layout defaults and isCanComment stays true.
		if (topicSourceMap != null) {
			String topicTitle = TypeUtil.getString(
					topicSourceMap.get("title"), "");
			String topicCreateAtTime = TypeUtil.getString(
					topicSourceMap.get("created_at"), "");
			String topicContent = TypeUtil.getString(
					topicSourceMap.get("content"), "");
			String topicPost = getString(R.string.single_ks_circle_topic_original_post);
			int isBestTopic = TypeUtil.getInteger(topicSourceMap.get("best"),
					-1);
			int isTopTopic = TypeUtil.getInteger(topicSourceMap.get("top"), -1);
			int isNewTopic = -1;

			// Only an explicit 0 forbids comments. A missing value becomes -1, which still allows
			// them.
			isCanComment = TypeUtil.getInteger(
					topicSourceMap.get("topic_comment_available"), -1) != 0;

			// created_at is parsed as fourteen digits running from year to seconds. Anything else,
			// including the empty default, throws ParseException below.
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyyMMddHHmmss");

			// 作者信息
			String topicAuthorThumbUri = null;
			String topicAuthorName = "";
			Map<String, Object> authorMap = TypeUtil.getMap(
					topicSourceMap.get("user"), null);
			if (authorMap != null) {
				topicAuthorThumbUri = TypeUtil.getString(
						authorMap.get("head_photo_thumbnail_uri"), null);
				topicAuthorName = TypeUtil.getString(
						authorMap.get("nickname"), "");
			}
			// 图片
			List<Map<String, Object>> topicPicUriList = TypeUtil.getList(
					topicSourceMap.get("pictures"), null);
			if (topicPicUriList != null) {
				// Each non-null picture entry adds a new ImageView to the container, in list
				// order. A null pic_uri falls back to the loading placeholder through
				// showImageForEmptyUri.
				for (Map<String, Object> topicPicUriMap : topicPicUriList) {
					if (topicPicUriMap != null) {
						String topicPicUri = TypeUtil.getString(
								topicPicUriMap.get("pic_uri"), null);
						ImageView topic_pic_iv = new ImageView(this);
						ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
						topic_pic_iv.setLayoutParams(params);
						topic_pic_iv.setScaleType(ImageView.ScaleType.FIT_XY);
						topic_pic_iv.setPadding(0,
								DensityUtil.dip2px(this, 4),
								0, DensityUtil.dip2px(this, 4));
						topic_pic_container_ll.addView(topic_pic_iv);
						DisplayImageOptions imageDisplayImageOptions = new DisplayImageOptions.Builder()
								.cacheOnDisc().cacheInMemory()
								.showImageForEmptyUri(
										R.drawable.bg_video_poster_loading)
								.showImageOnFail(
										R.drawable.bg_video_poster_loading)
								.imageScaleType(ImageScaleType.EXACTLY).build();
						ImageLoader.getInstance().displayImage(topicPicUri,
								topic_pic_iv, imageDisplayImageOptions,
								new DefaultImageLoadingListener(this,
										topic_pic_iv, true));
					}

				}
			}
			// 作者图片
			DisplayImageOptions imageDisplayImageOptions = new DisplayImageOptions.Builder()
					.cacheOnDisc()
					.cacheInMemory()
					.showImageForEmptyUri(
							R.drawable.default_user_head_phote)
					.showImageOnFail(R.drawable.default_user_head_phote)
					.imageScaleType(ImageScaleType.EXACTLY).build();
			ImageLoader.getInstance().displayImage(topicAuthorThumbUri,
					topic_author_head_tv, imageDisplayImageOptions,
					new DefaultImageLoadingListener(this, topic_author_head_tv,
							true));
			// All the flag and text setters below sit inside this try, so they run only when
			// created_at parses. The author photo and pictures above are loaded either way.
			try {
				Date nowDate = new Date(System.currentTimeMillis());
				Date targetDate = dateFormat.parse(topicCreateAtTime);
				topicCreateAtTime = CalendarUtil.getPastTimeDistance(nowDate,
						targetDate);
				if (topicCreateAtTime == null) {
					topicCreateAtTime = "";
				}
				topic_create_at_tv.setText(topicCreateAtTime);
				Calendar calender = Calendar.getInstance();
				// The cutoff is one calendar day before now. A topic created 20 hours ago is after
				// it and shows the new flag; one created 30 hours ago does not.
				calender.add(Calendar.DAY_OF_MONTH, -1);
				Date yesterDate = calender.getTime();
				if (targetDate.after(yesterDate)) {
					isNewTopic = 1;
				}
				if (isNewTopic == 1) {
					topic_flag_new.setVisibility(View.VISIBLE);
				} else {
					topic_flag_new.setVisibility(View.GONE);
				}
				// Best and top flags show only for a value of exactly 1; a missing value becomes
				// -1 and hides them.
				if (isBestTopic == 1) {
					topic_flag_best.setVisibility(View.VISIBLE);
				} else {
					topic_flag_best.setVisibility(View.GONE);
				}
				if (isTopTopic == 1) {
					topic_flag_top.setVisibility(View.VISIBLE);
				} else {
					topic_flag_top.setVisibility(View.GONE);
				}
				topic_title_tv.setText(topicTitle);
				topic_post_tv.setText(topicPost);
				topic_create_at_tv.setText(topicCreateAtTime);
				topic_content_tv.setText(topicContent);
				topic_author_name_tv.setText(topicAuthorName);

			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return headView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// finish() closes the screen on the up arrow; the item is still passed to super
			// afterwards.
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Deletes the whole attachment cache folder, including TEMP_PATH, so a camera photo does
		// not outlive this screen.
		FileUtil.deleteFolder(new File(FileUtil.getCacheDir(this,
				"TopicAttachCache").getPath()));
	}

	/**
	 * 数据访问与展示
	 * */
	@Override
	protected void onStart() {
		super.onStart();
		MobclickAgent.onPageStart("帖子详情");
		// Runs on every onStart. Returning from the camera, gallery or AttachFilesActivity with
		// replies already loaded only re-renders the list and sends no request.
		fetchTopicReplyList();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("帖子详情");
	}

	/**
	 * 获取话题评论列表
	 */
	private void fetchTopicReplyList() {
		// An empty or missing list shows the loading overlay and requests the first page: offset
		// 0, ten items.
		if (mTopicReplyList == null || mTopicReplyList.size() == 0) {
			topic_reply_loading_container_rl.setVisibility(View.VISIBLE);
			fetchTopicReplyList(0, 10);
		} else {
			showTopicReplyList();
		}
	}

	/**
	 * 获取话题评论列表
	 */
	private void fetchTopicReplyList(int offset, int pageSize) {
		// The server sorts by created_at ascending, so each page continues after the last one.
		// Callers pass the current list size as offset, e.g. 20 loaded replies give offset 20.
		CommonRequest topicReplyRequest = new CommonRequest();
		topicReplyRequest.setRequestApiName("/replied_post/fetch");
		topicReplyRequest
				.setRequestID("REQUEST_ID_REPLIED_POST_FETCH");
		topicReplyRequest
				.addRequestParam("offset", offset);
		topicReplyRequest
				.addRequestParam("page_size", pageSize);
		topicReplyRequest.addRequestParam("topic_id", topicID);
		topicReplyRequest.addRequestParam("status", APIKey.STATUS_AVAILABLE);
		topicReplyRequest.addRequestParam("sort_types", "asc");
		topicReplyRequest.addRequestParam("sort_fields", "created_at");
		addRequestAsyncTask(topicReplyRequest, false);
	}

	/**
	 * 展示话题评论列表
	 */
	private void showTopicReplyList() {
		// The adapter wraps this exact list object, so appends in onResponseAsyncTaskRender only
		// need notifyDataSetChanged. doOnRefresh nulls both so the next render builds them fresh.
		if (mTopicReplyList == null) {
			mTopicReplyList = new ArrayList<Map<String, Object>>();
		}
		// 隐藏主页加载
		topic_reply_loading_container_rl.setVisibility(View.GONE);
		if (mTopicReplyAdapter == null) {
			mTopicReplyAdapter = new KSCircleTopicReplyAdapter(this,
					mTopicReplyList);
			topic_reply_list_xlv.setAdapter(mTopicReplyAdapter);
			topic_reply_list_xlv.setOnItemClickListener(null);
		} else {
			mTopicReplyAdapter.notifyDataSetChanged();
		}

		// Runs after every handled response, success or failure, so a failed request still ends
		// the refresh or load-more spinner and unblocks the listener.
		isRefreshing = false;
		isMoreDataLoading = false;
		topic_reply_list_xlv.stopRefresh();
		topic_reply_list_xlv.stopLoadMore();
		topic_reply_list_xlv.setPullLoadEnable(toBeContinue);
	}

	/**
	 * Maps 1 to true; 0, the -1 default and any other value give false.
	 */
	private boolean isToBeContinue(int flag) {
		boolean toBeContinueTmp = false;
		switch (flag) {
		case 0:
			toBeContinueTmp = false;
			break;
		case 1:
			toBeContinueTmp = true;
			break;
		default:
			break;
		}
		return toBeContinueTmp;
	}

	@Override
	protected void onResponseAsyncTaskRender(Map<String, Object> result,
			String requestID) {
		// A null result or an unrecognised request ID skips both branches and goes straight to the
		// dialog handling and re-render at the end.
		if (requestID.equals("REQUEST_ID_REPLIED_POST_FETCH")
				&& result != null) {

			int status = TypeUtil.getInteger(result.get("status"), -1);
			String message = TypeUtil.getString(result.get("message"), "");

			if (status == 0) {
				Map<String, Object> resultMap = TypeUtil.getMap(
						result.get("result"), null);
				if (resultMap != null) {
					List<Map<String, Object>> tempTopicReplyList = TypeUtil
							.getList(resultMap.get("replied_posts"), null);
					if (tempTopicReplyList != null) {
						if (mTopicReplyList == null) {
							mTopicReplyList = new ArrayList<Map<String, Object>>();
						}
						// New items are appended, never merged, so the offset passed to the fetch
						// must equal the current list size to avoid duplicates.
						mTopicReplyList.addAll(tempTopicReplyList);
						topic_reply_list_xlv
								.setRefreshTime(CommonConstant.refreshTimeFormat
										.format(new Date()));
					}
					// Only updated when resultMap is present; otherwise the previous value stays
					// in effect.
					toBeContinue = isToBeContinue(TypeUtil.getInteger(
							resultMap.get("to_be_continued"), -1));
				}
			} else {
				showToast(message);
			}
		} else if (requestID
				.equals("REQUEST_ID_REPLIED_POST_CTEATE")
				&& result != null) {
			int status = TypeUtil.getInteger(result.get("status"), -1);
			String message = TypeUtil.getString(result.get("message"), "");
			if (status == 0) {
				Map<String, Object> resultMap = TypeUtil.getMap(
						result.get("result"), null);
				if (resultMap != null) {
					// On a successful post, the keyboard, attachment, preview icon and input text
					// are reset. doLoadMore then fetches from the current list size.
					inputMethodManager.hideSoftInputFromWindow(
							sender_input_et.getWindowToken(), 0);
					attachPicPath = null;
					sender_photo_selector_iv
							.setImageResource(R.drawable.ic_menu_take_photo);
					sender_input_et.setText("");
					sender_input_et.setCursorVisible(false);
					// 发送后刷新reply list
					doLoadMore();
					// Returning early leaves the progress dialog showing until the follow-up fetch
					// response arrives, which dismisses it and shows the success toast.
					return;
				} else {
					showToast("评论失败，请重试");
				}

			} else {
				showToast("评论失败，请重试");
			}
		}
		// 隐藏进度提示对话框，评论提交后的列表加载完成时提示成功
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			if (requestID.equals("REQUEST_ID_REPLIED_POST_FETCH")) {
				showToast("评论成功");
			}
		}
		showTopicReplyList();
	}

	// 根据Uri，获取文件的绝对路径
	protected String getAbsoluteImagePath(Uri uri) {

		// Asks the content resolver for the file-path column of the picked image and returns it
		// from the first row.
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/** 加载图片并按拍摄方向旋转 **/
	public static Bitmap loadBitmap(String imgpath) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// inSampleSize 2 decodes at half width and half height, e.g. a 4000x3000 photo becomes
		// 2000x1500, using a quarter of the pixels.
		opts.inSampleSize = 2;
		Bitmap bm = BitmapFactory.decodeFile(imgpath, opts);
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
			int digree = 0;
			// Only the three pure rotations are handled. Flipped, normal or undefined orientations
			// leave digree at 0, and the bitmap is returned as decoded.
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
				break;
			}
			if (digree != 0) {
				// 旋转图片
				Matrix m = new Matrix();
				m.postRotate(digree);
				// Rotating by 90 or 270 swaps the dimensions: the 2000x1500 example comes out as
				// 1500x2000.
				bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
						bm.getHeight(), m, true);
			}
		}
		return bm;
	}

	/** 选择附件图片来源（拍照或相册） **/
	public void setAttachImg() {
		BasicDialog.Builder builder = new BasicDialog.Builder(this);
		builder.setTitle(getString(R.string.dialog_attach_pic_title_text));
		View dialogContentView = View.inflate(this,
				R.layout.dialog_update_user_head_photo_ll, null);
		builder.setContentView(dialogContentView);
		final BasicDialog dialog = builder.create();
		TextView dialog_update_head_camera_tv = (TextView) dialogContentView
				.findViewById(R.id.dialog_update_head_camera_tv);
		dialog_update_head_camera_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The camera writes its result to TEMP_PATH; onActivityResult reads the photo back
				// from that same path.
				Intent intent = UserImageUtil.getStartCameraIntent(TEMP_PATH);
				startActivityForResult(intent, REQUESTCODE_TAKE_PHOTO);
				dialog.dismiss();
			}

		});
		TextView dialog_update_head_gallery_tv = (TextView) dialogContentView
				.findViewById(R.id.dialog_update_head_gallery_tv);
		dialog_update_head_gallery_tv.setOnClickListener(new View.OnClickListener() {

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
	 * 过滤已选择的附件图片地址列表
	 */
	private List<String> filterAttachPicList(String unCheckedPicPath) {
		// The list holds at most one path, and only if it is non-empty and names an existing file.
		List<String> invalidAttachPicList = new ArrayList<String>();
		if (unCheckedPicPath != null && !TextUtils.isEmpty(unCheckedPicPath)) {
			File picFile = new File(unCheckedPicPath);
			if (picFile.exists()) {
				invalidAttachPicList.add(unCheckedPicPath);
			}
		}
		return invalidAttachPicList;
	}

	/**
	 * 触发发送按钮可用或不可用的状态
	 */
	private void toogleSenderButton(boolean isAvaliable) {
		if (sender_send_ib != null) {
			// Acts only when the requested state differs from the current one, so repeated
			// keystrokes do not reset the background each time.
			if (sender_send_ib.isEnabled() != isAvaliable) {
				if (isAvaliable) {
					sender_send_ib.setEnabled(isAvaliable);
					sender_send_ib.setClickable(isAvaliable);
					sender_send_ib
							.setBackgroundResource(R.drawable.ic_menu_send_focused);
				} else {
					sender_send_ib.setEnabled(isAvaliable);
					sender_send_ib.setClickable(isAvaliable);
					sender_send_ib
							.setBackgroundResource(R.drawable.ic_menu_send_normal);
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handled whatever the result code is. The attachment is cleared only when
		// AttachFilesActivity left the shared list null or empty.
		if (requestCode == UPDATE_ATTACH) {
			List<Map<String, Object>> attachFilesList = MyApplication.getInstance(this).getAttachFilesList();
			if (attachFilesList == null
					|| (attachFilesList != null && attachFilesList.size() == 0)) {
				attachPicPath = null;
				sender_photo_selector_iv
						.setImageResource(R.drawable.ic_menu_take_photo);
			}
		} else {
			if (resultCode == Activity.RESULT_OK) {
				Bitmap afterDecordeBtm = null;
				if (requestCode == REQUESTCODE_TAKE_PHOTO) {
					// The half-size, rotated bitmap is written back over TEMP_PATH at quality 80,
					// so the uploaded camera file is upright and smaller than the capture.
					attachPicPath = TEMP_PATH;
					afterDecordeBtm = loadBitmap(TEMP_PATH);
					// 用旋转后的图片覆盖原图
					ImageUtil.saveImageFile(
							new File(attachPicPath),
							afterDecordeBtm,
							80);
				} else if (requestCode == REQUESTCODE_PICK_PHOTO) {
					// Gallery picks are not rewritten. The preview is rotated and downsampled, but
					// pic_file sends the original file at its absolute path.
					Uri attachPicUri = data.getData();
					if (attachPicUri != null) {
						// attachPicUri-》绝对路径
						attachPicPath = getAbsoluteImagePath(attachPicUri);
						afterDecordeBtm = loadBitmap(attachPicPath);
					}
				}
				if (afterDecordeBtm != null) {
					sender_photo_selector_iv.setImageBitmap(afterDecordeBtm);
				}
				// Only a hint to the runtime, given after decoding a possibly large bitmap.
				System.gc();
			}
		}
	}

	/** 刷新处理 */
	private void doOnRefresh() {
		// Dropping both the list and the adapter makes the refresh response build a new list and a
		// new adapter, replacing all old rows.
		mTopicReplyList = null;
		mTopicReplyAdapter = null;
		fetchTopicReplyList(0, 10);
	}

	/** 加载处理 */
	private void doLoadMore() {
		// Falls back to offset 0 if no list exists yet, for example after a refresh whose response
		// has not arrived.
		if (mTopicReplyList != null) {
			fetchTopicReplyList(mTopicReplyList.size(), 10);
		} else {
			fetchTopicReplyList(0, 10);
		}
	}

	/** 自定义的AutoLoadMore回调监听处理 */
	private class MyAutoLoadMoreListener implements
			AutoLoadMoreListView.IAutoLoadMoreListViewListener {

		@Override
		public void onRefresh() {
			// Ignored while a refresh or load-more is already pending; the matching flag is set
			// before the request goes out.
			if (!isRefreshing && !isMoreDataLoading) {
				isRefreshing = true;
				doOnRefresh();
			}
		}

		@Override
		public void onLoadMore() {
			if (!isRefreshing && !isMoreDataLoading) {
				isMoreDataLoading = true;
				doLoadMore();
			}
		}
	}
}
