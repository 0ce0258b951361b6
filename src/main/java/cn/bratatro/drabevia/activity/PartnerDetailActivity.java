/*
 * Shows the detail screen for an expert or an expert organisation, built from the detail map that
 * the application singleton holds, and lets the user thank, follow, share and comment. onCreate
 * runs init() only when that map exists; init() builds the toolbar and sticky-header scroll view
 * first, so the later findViewById calls can reach the inflated header. It then creates the page
 * list and wires both tab rows, where a tab's position is the index into infoPager, tabButtonList
 * and stickyHeaderButtonList alike. Thank toggles update the screen at once, while follow and
 * comment results wait for onResponseAsyncTaskRender, which dispatches on the request ID.
 */
package cn.bratatro.drabevia.activity;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bratatro.common.activity.BaseActivity;
import cn.bratatro.common.component.BasicDialog;
import cn.bratatro.common.component.DefaultImageLoadingListener;
import cn.bratatro.common.conn.CommonRequest;
import cn.bratatro.common.util.DensityUtil;
import cn.bratatro.common.util.NetworkUtil;
import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.common.util.Validator;
import cn.bratatro.drabevia.MyApplication;
import cn.bratatro.drabevia.util.WindowUtils;
import cn.bratatro.drabevia.view.BasePage;
import cn.bratatro.drabevia.view.partner.ObservableScrollView;
import cn.bratatro.drabevia.view.partner.PartnerBasePage;
import cn.bratatro.drabevia.view.partner.PartnerCommentPage;
import cn.bratatro.drabevia.view.partner.PartnerExpertPage;
import cn.bratatro.drabevia.view.partner.PartnerInfoPage2;
import cn.bratatro.drabevia.view.partner.PartnerVideoPage;
import cn.bratatro.drabevia.view.partner.StickyHeaderScrollView;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.drabevia.android.app.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class PartnerDetailActivity extends BaseActivity {
	
	/**
	 * Intent extra that selects the detail type; onCreate falls back to DETAIL_TYPE_PARTNER when
	 * it is absent.
	 */
	public static final String KEY_DETAIL_TYPE = "KEY_DETAIL_TYPE";
	
	// 专家
	public static final int DETAIL_TYPE_PARTNER = 0x01;
	
	// 专家机构
	public static final int DETAIL_TYPE_PARTNER_ORG = 0x04;
	
	/**
	 * Request and result codes that onActivityResult pairs up before it refreshes the video page.
	 */
	private static final int REQUEST_UPDATE_LIST = 0;
	private static final int RESULT_UPDATE_LIST = 1;
	/**
	 * Base of the share link; showShare appends the partner id to it for the title, page and site
	 * links.
	 */
	private static final String SHARE_PARTNER_URL = "http://api.wiki-host.example/app/partner/share/";
	
	private StickyHeaderScrollView stickyHeaderScrollLayout;
	
	/**
	 * Detail record read from the application singleton in onCreate; the layout, counters and
	 * share text are all drawn from its keys.
	 */
	private Map<String, Object> partnerDetailMap;
	
	/**
	 * Raw "id" value from the detail map; requests and local like/follow lookups use its
	 * toString(), and Validator.isIdValid checks it before thank and follow requests.
	 */
	private Object partnerId;
	
	private RelativeLayout mainLayout;
	
	// 输入法管理者
	private InputMethodManager inputMethodManager;
	
	// 详情页类型
	private int currentType = DETAIL_TYPE_PARTNER;
	
	// 是否已完成初始化
	private boolean isFinishInit = false;
	
	/**
	 * Pages in tab order: three for an expert (video, info, comments) and four for an organisation
	 * (video, expert, info, comments).
	 */
	private List<BasePage> infoPager;
	/**
	 * Tab buttons in the scrolling header and in the sticky copy, kept in the same order as
	 * infoPager so that one index selects the page and both buttons.
	 */
	private List<Button> tabButtonList;
	private List<Button> stickyHeaderButtonList;
	
	private View partner_sender_container_rl;
	
	private String title;
	
	/**
	 * Login state and user id are refreshed on every onResume, so the thank and follow handlers
	 * use the values from the last resume.
	 */
	private boolean isLogon = false;
	
	private ProgressDialog progressDialog;
	
	private String userId;
	
	/**
	 * Mirrors the follow state last applied by changeFollowButtonStatus; the click handler reads
	 * the button tag instead.
	 */
	private boolean isPartnerFollow = false;
	
	/**
	 * Kept separately so a newly created comment can be inserted into the list without a lookup in
	 * infoPager.
	 */
	private PartnerCommentPage partnerCommentsPager;
	
	/**
	 * Index of the page on screen; the scroll listener uses it for load-more and
	 * changeHeaderViewState uses it to un-highlight the old tab.
	 */
	private int currentPageCount = 0;
	@SuppressLint("InlinedApi") @Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature has to be requested before super.onCreate; the screen adds its own
		// Toolbar as the action bar in initLayout.
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(true);
		
		Intent intent = getIntent();
		
		if(intent != null) {
			currentType = intent.getIntExtra(KEY_DETAIL_TYPE, DETAIL_TYPE_PARTNER);
		}
		
		partnerDetailMap = MyApplication.getInstance(this).getPartnerDetailMap();
		
		// Without a shared detail map, init() does not run, so no layout is built and partnerId
		// stays null.
		if(partnerDetailMap != null) {
			Object oId = partnerDetailMap.get("id");
			
			partnerId = oId;
			
			init();
		}
	}



	/**
	 * Starts and ends analytics tracking for this page under one page name.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		MobclickAgent.onPageStart("专家机构详情");
	}



	@Override
	protected void onResume() {
		super.onResume();
		// Read on each resume so that a login done on another screen counts once the user comes
		// back.
		isLogon = MyApplication.getInstance(this).isLogon();
		userId = MyApplication.getInstance(this).getUserId_2();
	}



	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("专家机构详情");
	}
	
	/**
	 * Order matters: initLayout sets the content view that the later findViewById calls search,
	 * and the sticky header has to exist before its buttons are wired. Page 0, the video page, is
	 * shown first, and the comment bar is added last so it sits above the scroll view.
	 */
	private void init() {
		initLayout();
		
		initPagerList();
		
		initUI();
		
		switch (currentType) {
		case DETAIL_TYPE_PARTNER:
			initPartnerStickyHeader();
			break;
			
		case DETAIL_TYPE_PARTNER_ORG:
			initPartnerOrgStickyHeader();
			break;
			

		default:
			break;
		}
		
		stickyHeaderScrollLayout.setContentView(infoPager.get(0));
		
		initCommentInput();
	}
	
	private void initLayout(){
		TypedValue tv = new TypedValue();
		// Resolves the theme's action bar height to pixels; it sizes the toolbar and places the
		// sticky header just below it.
		getTheme().resolveAttribute(R.attr.actionBarSize, tv, true);
		int actionBarHeight = getResources().getDimensionPixelSize(tv.resourceId);
		
		Toolbar toolbar = new Toolbar(this);
		toolbar.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, actionBarHeight));
		
		switch(currentType){
		
		case DETAIL_TYPE_PARTNER:
			toolbar.setTitle("专家详情");
			break;
			
		case DETAIL_TYPE_PARTNER_ORG:
			toolbar.setTitle("机构详情");
			break;
			
		}
		
		setSupportActionBar(toolbar);
		
		StickyHeaderScrollView.Builder scrollLayoutBuilder = new StickyHeaderScrollView.Builder(this);
		View headerView = LayoutInflater.from(this).inflate(R.layout.item_head_partner_detail, null);
		scrollLayoutBuilder.setHeaderView(headerView);
		scrollLayoutBuilder.setStickyHeadView(R.layout.item_sticky_header_partner_detail);
		// The sticky header pins 12 px higher than the toolbar's bottom edge, so the two overlap
		// slightly.
		scrollLayoutBuilder.setStickyHeaderOffset(actionBarHeight - 12);
		scrollLayoutBuilder.setOnScrollChangedListener(new StickyHeaderScrollView.OnScrollChangedListener() {
			
			// Load-more triggers when the content's measured height equals the visible height plus
			// the scroll offset, meaning the bottom was reached: a 2000 px child in an 800 px view
			// triggers at y = 1200. It then asks the page at currentPageCount to load more.
			@Override
			public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx,
					int oldy, int showStickyHeaderOffset) {
				// 滚动到底部时加载更多
				if(scrollView.getChildAt(0).getMeasuredHeight() == scrollView.getHeight() + y) {
					PartnerBasePage currentPage = (PartnerBasePage)infoPager.get(currentPageCount);
					if(currentPage != null) {
						currentPage.startLoadMore();
					}
				}
			}
		});
		
		stickyHeaderScrollLayout = scrollLayoutBuilder.create();
		
		mainLayout = new RelativeLayout(this);
		// The scroll view goes in at index 0 and the toolbar at index 1, so the toolbar is drawn
		// over the scrolling content.
		mainLayout.addView(stickyHeaderScrollLayout, 0);
		
		toolbar.setBackgroundResource(R.drawable.bg_toolbar_shadow);
		toolbar.setNavigationIcon(R.drawable.ic_menu_back);
		toolbar.setTitleTextColor(getResources().getColor(R.color.dark_gray));
		mainLayout.addView(toolbar, 1);

		mainLayout.setBackgroundColor(getResources().getColor(android.R.color.white));
		setContentView(mainLayout);
	}
	
	/**
	 * 初始化PagerList
	 */
	private void initPagerList() {
		switch (currentType) {
		
		case DETAIL_TYPE_PARTNER:
			initPartnerInfo();
			infoPager = fetchPartnerInfoPagers();
			break;

		case DETAIL_TYPE_PARTNER_ORG:
			initPartnerOrgInfo();
			infoPager = fetchPartnerOrgInfoPagers();
			break;
		}
	}
	
	/**
	 * Fills the header counters and background and wires the thank, follow and share buttons.
	 */
	private void initUI() {
		/*
		 * 显示感谢数
		 */
		int likeCount = TypeUtil.getInteger(partnerDetailMap.get("likes_count"), 0);
		// Stores the count in the counter's tag, which the thank handler later reads and adjusts.
		changeThanksTextStatus(likeCount);
		
		final TextView partner_detail_thanks_count_tv = (TextView)findViewById(R.id.partner_detail_thanks_count_tv);
		final String partnerName = TypeUtil.getString(partnerDetailMap.get("name"), "");
		
		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		
		ImageView partner_detail_top_bg_iv = (ImageView)findViewById(R.id.partner_detail_top_bg_iv);
		// The background starts at a 16:9 box across the screen width, for example 1080 × 607;
		// onWindowFocusChanged later sets its height to the measured header height.
		RelativeLayout.LayoutParams ivParams = new RelativeLayout.LayoutParams(outMetrics.widthPixels, outMetrics.widthPixels * 9 / 16);
		partner_detail_top_bg_iv.setLayoutParams(ivParams);
		
		int bgPicArray[] ={
				R.drawable.bg_partner_detail1,
				R.drawable.bg_partner_detail2,
				R.drawable.bg_partner_detail3,
				R.drawable.bg_partner_detail4,
				R.drawable.bg_partner_detail5
		};
		
		Random random = new Random();
		
		// nextDouble() is in [0, 1), so scaling by 5 and truncating yields an index from 0 to 4.
		int arrayIndex = (int) (random.nextDouble() * bgPicArray.length);
		
		Drawable bgDrawable = getResources().getDrawable(bgPicArray[arrayIndex]);
		partner_detail_top_bg_iv.setImageDrawable(bgDrawable);
		
		final Button partner_detail_thanks_btn = (Button) findViewById(R.id.partner_detail_thanks_btn);
		// Starts the thank button from the like state stored locally for this partner, defaulting
		// to not liked.
		boolean isHasLikes = MyApplication.getInstance(this).isPartnerHasLikes(partnerId.toString(), false);
		changeThanksButtonStatus(isHasLikes);
		
		partner_detail_thanks_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The button tag holds the current liked state. The request is sent without
				// waiting for a reply, and the button, counter and broadcast are updated at once;
				// onResponseAsyncTaskRender has no branch for the like request IDs.
				if(isLogon) {
					boolean isHasLikes = TypeUtil.getBoolean(partner_detail_thanks_btn.getTag(), false);
					if(!Validator.isIdValid(partnerId)) {
						showToast("感谢失败，请刷新重试");
					} else if(!Validator.isIdValid(userId)) {
						showToast("感谢失败，登录信息失效，请重新登录尝试");
					} else {
						
						CommonRequest thanksPartnerRequest = new CommonRequest();
						
						// The count comes from the counter's tag. Removing a like never takes it
						// below zero, so a stored 0 stays 0.
						int likeCount = TypeUtil.getInteger(partner_detail_thanks_count_tv.getTag(), 0);

						if(!isHasLikes) {
							thanksPartnerRequest.setRequestApiName("/partner_like/create");
							thanksPartnerRequest.setRequestID("REQUEST_ID_PARTNER_LIKE_CREATE");
							showToast("您成功感谢了" + partnerName);
							likeCount++;
						} else {
							thanksPartnerRequest.setRequestApiName("/partner_like/remove");
							thanksPartnerRequest.setRequestID("REQUEST_ID_PARTNER_LIKE_REMOVE");
							showToast("您取消了对" + partnerName + "的感谢");
							if(likeCount > 0) {
								likeCount--;
							}
							
						}
						
						thanksPartnerRequest.addRequestParam("partner_id", partnerId.toString());
						thanksPartnerRequest.addRequestParam("user_id", userId);
						
						addRequestAsyncTask(thanksPartnerRequest, false);
						
						if(isHasLikes) {
							isHasLikes = false;
						} else {
							isHasLikes = true;
						}
						
						changeThanksButtonStatus(isHasLikes);
						changeThanksTextStatus(likeCount);
						
						// 发送广播，以更新点赞数
						Intent updateLikeCountIntent = new Intent();
						// Broadcasts the new count with the partner id so that other screens
						// showing this partner can update theirs.
						updateLikeCountIntent.setAction("UPDATE_PARTNER_LIKE_COUNT_ACTION");
						updateLikeCountIntent.putExtra("id", partnerId.toString());
						updateLikeCountIntent.putExtra("likes_count", likeCount);
						sendBroadcast(updateLikeCountIntent);
					}
				} else {
					showToast("登录才能对专家进行感谢");
				}
				
			}
		});
		
		final Button partner_detail_follow_btn = (Button) findViewById(R.id.partner_detail_follow_btn);
		// Starts the follow button from the follow state stored locally for this partner.
		isPartnerFollow = MyApplication.getInstance(this).isPartnerHasFollow(partnerId.toString(), false);
		changeFollowButtonStatus(isPartnerFollow);
		
		partner_detail_follow_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Unlike thanking, following changes the button only after the server answers;
				// here only the request is sent and a progress dialog is shown.
				if(!isLogon || !Validator.isIdValid(partnerId) || !Validator.isIdValid(userId)) {
					showToast(getString(R.string.follow_partner_failed));
				} else {
					boolean isPartnerFollow = TypeUtil.getBoolean(v.getTag(), false);
					if(!isPartnerFollow) {
						if (progressDialog != null) {
							progressDialog.setMessage(getString(R.string.submit_follow_tips));
							progressDialog.show();
						}
						
						CommonRequest followPartnerRequest = new CommonRequest();
						followPartnerRequest.setRequestApiName("/partner_follow/create");
						followPartnerRequest.setRequestID("REQUEST_ID_PARTNER_FOLLOW_CREATE");
						followPartnerRequest.addRequestParam("partner_id", partnerId.toString());
						followPartnerRequest.addRequestParam("user_id", userId);
						
						addRequestAsyncTask(followPartnerRequest);
						
					} else {
						// Unfollowing asks for confirmation first; only the positive button sends
						// the remove request.
						BasicDialog.Builder alertDialogBuilder = new BasicDialog.Builder(PartnerDetailActivity.this);
						alertDialogBuilder.setTitle("提示");
						alertDialogBuilder.setMessage("确定取消对该专家的关注？");
						alertDialogBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								
							}
						});
						
						alertDialogBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								
								if (progressDialog != null) {
									progressDialog.setMessage(getString(R.string.remove_follow_tips));
									progressDialog.show();
								}
								
								CommonRequest followPartnerRequest = new CommonRequest();
								followPartnerRequest.setRequestApiName("/partner_follow/remove");
								followPartnerRequest.setRequestID("REQUEST_ID_PARTNER_FOLLOW_REMOVE");
								followPartnerRequest.addRequestParam("partner_id", partnerId.toString());
								followPartnerRequest.addRequestParam("user_id", userId);
								
								addRequestAsyncTask(followPartnerRequest);
								
							}
							
						});
						alertDialogBuilder.create().show();
						
					}
				}
				
			}
		});
		
		
		Button partner_detail_share_btn = (Button)findViewById(R.id.partner_detail_share_btn);
		partner_detail_share_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showShare();
				
			}
		});
	}
	
	/**
	 * Wires the pinned copy of the tabs for an expert: video 0, info 1, comments 2, with the
	 * expert tab hidden. The list order has to match fetchPartnerInfoPagers.
	 */
	private void initPartnerStickyHeader() {
		stickyHeaderButtonList = new ArrayList<Button>();
		
		View stickyView = stickyHeaderScrollLayout.getStickyHeaderView();
		
		if(stickyView != null) {
			Button partner_detail_video_btn = (Button) stickyView.findViewById(R.id.partner_detail_video_btn);
			partner_detail_video_btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					changeContentView(0);
					
				}
			});
			
			Button partner_detail_info_btn = (Button) stickyView.findViewById(R.id.partner_detail_info_btn);
			partner_detail_info_btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					changeContentView(1);
					
				}
			});
			
			Button partner_detail_expert_btn = (Button) stickyView.findViewById(R.id.partner_detail_expert_btn);
			partner_detail_expert_btn.setVisibility(View.GONE);
			
			Button partner_detail_comment_btn = (Button) stickyView.findViewById(R.id.partner_detail_comment_btn);
			partner_detail_comment_btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					changeContentView(2);
					
				}
			});
			
			stickyHeaderButtonList.add(partner_detail_video_btn);
			stickyHeaderButtonList.add(partner_detail_info_btn);
			stickyHeaderButtonList.add(partner_detail_comment_btn);
			
		}
	}
	
	/**
	 * Wires the pinned tabs for an organisation in the order video 0, expert 1, info 2, comments
	 * 3, matching fetchPartnerOrgInfoPagers.
	 */
	private void initPartnerOrgStickyHeader() {
		stickyHeaderButtonList = new ArrayList<Button>();
		
		View stickyView = stickyHeaderScrollLayout.getStickyHeaderView();
		
		Button partner_detail_video_btn = (Button) stickyView.findViewById(R.id.partner_detail_video_btn);
		partner_detail_video_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				changeContentView(0);
				
			}
		});
		
		Button partner_detail_expert_btn = (Button) stickyView.findViewById(R.id.partner_detail_expert_btn);
		partner_detail_expert_btn.setVisibility(View.VISIBLE);
		partner_detail_expert_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				changeContentView(1);
				
			}
		});
		
		Button partner_detail_info_btn = (Button) stickyView.findViewById(R.id.partner_detail_info_btn);
		partner_detail_info_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				changeContentView(2);
				
			}
		});
		
		Button partner_detail_comment_btn = (Button) stickyView.findViewById(R.id.partner_detail_comment_btn);
		partner_detail_comment_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				changeContentView(3);
				
			}
		});
		
		stickyHeaderButtonList.add(partner_detail_video_btn);
		stickyHeaderButtonList.add(partner_detail_expert_btn);
		stickyHeaderButtonList.add(partner_detail_info_btn);
		stickyHeaderButtonList.add(partner_detail_comment_btn);
	}
	
	/**
	 * Fills the header for an expert: avatar, name, position and organisation.
	 */
	private void initPartnerInfo() {
		
		TypedValue tv = new TypedValue();
		getTheme().resolveAttribute(R.attr.actionBarSize, tv, true);
		int actionBarHeight = getResources().getDimensionPixelSize(tv.resourceId);
		
		String name = TypeUtil.getString(partnerDetailMap.get("name"), "");
		String position = TypeUtil.getString(partnerDetailMap.get("position"), "");
		String org = TypeUtil.getString(partnerDetailMap.get("org"), "");

		String headPhotoThumbnailUri = TypeUtil.getString(partnerDetailMap.get("head_photo_thumbnail_uri"));
		String headPhotoUri = TypeUtil.getString(partnerDetailMap.get("head_photo_uri"));
		
		// Joins name and position with a space, for example "Name Title"; when position is empty
		// the result ends in a space.
		title = name + " " + position;
		
		// Falls back to the full photo URI when there is no thumbnail; if both are missing, the
		// image loader shows the default head image.
		if(headPhotoThumbnailUri == null) {
			headPhotoThumbnailUri = headPhotoUri;
		}
		
		RelativeLayout partner_detail_head_bg = (RelativeLayout)findViewById(R.id.partner_detail_head_bg);
		ImageView partner_detail_iv = (ImageView) findViewById(R.id.partner_detail_iv);
		
		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		
		// The avatar frame is a square one fifth of the screen width, for example 216 px on a 1080
		// px screen, centred below the action bar plus 12 dp.
		int width = outMetrics.widthPixels / 5;
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, width);
		
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		
		// The side margins of 12 are raw pixels, while the extra top gap goes through dip2px.
		params.setMargins(12, actionBarHeight + DensityUtil.dip2px(this, 12.0F), 12, 0);
		
		partner_detail_head_bg.setLayoutParams(params);
		
		DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
		.cacheInMemory()
		.cacheOnDisc()
		.showImageOnFail(R.drawable.default_user_head_phote)
		.showImageForEmptyUri(R.drawable.default_user_head_phote)
		.imageScaleType(ImageScaleType.EXACTLY)
		.build();
		
		ImageLoader.getInstance().displayImage(headPhotoThumbnailUri, partner_detail_iv, displayImageOptions, new DefaultImageLoadingListener(PartnerDetailActivity.this, partner_detail_iv));
		
		TextView partner_detail_name_tv = (TextView) findViewById(R.id.partner_detail_name_tv);
		TextView partner_detail_position_tv = (TextView) findViewById(R.id.partner_detail_position_tv);
		TextView partner_detail_org_tv = (TextView) findViewById(R.id.partner_detail_org_tv);
		View partner_detail_dot = findViewById(R.id.partner_detail_dot);
		
		if(!TextUtils.isEmpty(name)) {
			partner_detail_name_tv.setText(name);
		} else {
			partner_detail_name_tv.setText(null);
			partner_detail_name_tv.setVisibility(View.GONE);
		}
		
		if(!TextUtils.isEmpty(position)) {
			partner_detail_position_tv.setText(position);
		} else {
			partner_detail_position_tv.setText(null);
			partner_detail_position_tv.setVisibility(View.GONE);
		}
		
		TypeUtil.getInteger(partnerDetailMap.get("likes_count"), 0).intValue();
		
		// With no organisation, only the separator dot is hidden; the empty organisation view
		// stays in place.
		if(!TextUtils.isEmpty(org)) {
			partner_detail_org_tv.setText(org);
		} else {
			partner_detail_org_tv.setText(null);
			partner_detail_dot.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Fills the header for an organisation: only the avatar and name are shown, and the avatar
	 * sits 32 dp below the action bar instead of 12.
	 */
	private void initPartnerOrgInfo() {
		TypedValue tv = new TypedValue();
		getTheme().resolveAttribute(R.attr.actionBarSize, tv, true);
		int actionBarHeight = getResources().getDimensionPixelSize(tv.resourceId);
		
		String name = TypeUtil.getString(partnerDetailMap.get("name"), "");
		String headPhotoThumbnailUri = TypeUtil.getString(partnerDetailMap.get("head_photo_thumbnail_uri"));
		String headPhotoUri = TypeUtil.getString(partnerDetailMap.get("head_photo_uri"));
		
		if(headPhotoThumbnailUri == null) {
			headPhotoThumbnailUri = headPhotoUri;
		}
		
		RelativeLayout partner_detail_head_bg = (RelativeLayout)findViewById(R.id.partner_detail_head_bg);
		ImageView partner_detail_iv = (ImageView) findViewById(R.id.partner_detail_iv);
		
		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		
		int width = outMetrics.widthPixels / 5;
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, width);
		
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.setMargins(12, actionBarHeight + DensityUtil.dip2px(this, 32.0F), 12, 0);
		
		partner_detail_head_bg.setLayoutParams(params);
		
		DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
		.cacheInMemory()
		.cacheOnDisc()
		.showImageOnFail(R.drawable.default_user_head_phote)
		.showImageForEmptyUri(R.drawable.default_user_head_phote)
		.imageScaleType(ImageScaleType.EXACTLY)
		.build();
		
		ImageLoader.getInstance().displayImage(headPhotoThumbnailUri, partner_detail_iv, displayImageOptions, new DefaultImageLoadingListener(PartnerDetailActivity.this, partner_detail_iv));
		
		TextView partner_detail_name_tv = (TextView) findViewById(R.id.partner_detail_name_tv);
		TextView partner_detail_position_tv = (TextView) findViewById(R.id.partner_detail_position_tv);
		TextView partner_detail_org_tv = (TextView) findViewById(R.id.partner_detail_org_tv);
		View partner_detail_dot = findViewById(R.id.partner_detail_dot);
		
		partner_detail_position_tv.setVisibility(View.GONE);
		partner_detail_org_tv.setVisibility(View.GONE);
		partner_detail_dot.setVisibility(View.GONE);
		if(!TextUtils.isEmpty(name)) {
			partner_detail_name_tv.setText(name);
		} else {
			partner_detail_name_tv.setText(null);
		}
		
	}
	
	/**
	 * Adds the comment bar to the bottom of the root layout, over the scroll view, and leaves it
	 * hidden until the comment tab is chosen.
	 */
	private void initCommentInput() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		partner_sender_container_rl = LayoutInflater.from(this).inflate(R.layout.layout_sender, null);
		mainLayout.addView(partner_sender_container_rl, params);
		
		int partner_comment_available = 1;
		if(partnerDetailMap != null) {
			// A missing flag counts as 1, which means comments are open; any other value disables
			// the input and the send button.
			partner_comment_available = TypeUtil.getInteger(partnerDetailMap.get("partner_comment_available"), 1);
		}
		
		final EditText partner_sender_input_et = (EditText)partner_sender_container_rl.findViewById(R.id.partner_sender_input_et);
		final Button partner_sender_send_message_btn = (Button)partner_sender_container_rl.findViewById(R.id.partner_sender_send_message_btn);
		
		if(partner_comment_available == 1) {
			partner_sender_send_message_btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The user id is read fresh from the application here instead of from the
					// onResume field. Nothing is sent when Validator.isCommentValid rejects the
					// trimmed text.
					if (NetworkUtil.isNetworkAvaliable(PartnerDetailActivity.this)) {

						if (!MyApplication.getInstance(PartnerDetailActivity.this).isLogon()) {
							showToast("需要登录才能进行评论");
							return;
						} else {

							String userId = MyApplication.getInstance(PartnerDetailActivity.this).getUserId_2();
							String commentText = partner_sender_input_et.getText().toString().trim();

							if (Validator.isCommentValid(commentText)) {

								if (progressDialog != null) {
									progressDialog.setMessage(getString(R.string.submit_comment_pb_tip));
									progressDialog.show();
								}

								// 提交评论创建请求
								CommonRequest submitComment = new CommonRequest();

								submitComment.setRequestApiName("/partner_comment/create");

								submitComment.setRequestID("REQUEST_ID_PARTNER_COMMENT_CREATE");
								submitComment.addRequestParam("text", commentText);
								submitComment.addRequestParam("user_id", userId);
								submitComment.addRequestParam("partner_id", partnerId);

								addRequestAsyncTask(submitComment);

							}
						}
					} else {
						showToast("网络断开，请检查网络设置");
					}
					
				}
			});
			
			// Each non-empty change clears the error at once and schedules a check 1 s later. The
			// check reads the text at run time, so every pending check judges the latest text;
			// clearing the field schedules nothing, but a check posted earlier still finds it
			// empty and disables send.
			partner_sender_input_et.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					if (s.toString().length() > 0) {
						partner_sender_input_et.setError(null);
						// 延迟校验输入内容并更新发送按钮状态
						partner_sender_input_et.postDelayed(new Runnable() {

							@Override
							public void run() {
								boolean isSendButtonEnabled = true;
								String userInputText = partner_sender_input_et.getText().toString();
								if (userInputText == null || userInputText.length() <= 0) {
									isSendButtonEnabled = false;
								} else if (userInputText.length() > 0) {
									if (!Validator.isCommentValid(userInputText)) {
										partner_sender_input_et.setError(getString(R.string.comment_input_user_input_length_error_title));
										isSendButtonEnabled = false;
									}
								}

								partner_sender_send_message_btn.setEnabled(isSendButtonEnabled);
							}

						}, 1000);
					}

				}

			});
			
			// Send stays disabled in the closed case; in the open case its state is driven by the
			// delayed checks and the comment response.
			partner_sender_input_et.setEnabled(true);
			
		} else {
			partner_sender_input_et.setHint("评论已关闭");
			partner_sender_input_et.setEnabled(false);
			partner_sender_send_message_btn.setEnabled(false);
		}
		
		partner_sender_container_rl.setVisibility(View.GONE);
	}
	
	/**
	 * Runs its body once, on the first focus change, when views have been measured. It stretches
	 * the top background to the measured header height. It also gives the comment page a bottom
	 * margin equal to the comment bar's height, so the bar does not cover the last comments.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		if(!isFinishInit) {
			LinearLayout partner_detail_main_ll = (LinearLayout)findViewById(R.id.partner_detail_main_ll);
			
			int mainLayoutHeight = partner_detail_main_ll.getMeasuredHeight();
			
			ImageView partner_detail_top_bg_iv = (ImageView) findViewById(R.id.partner_detail_top_bg_iv);
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, mainLayoutHeight);
			partner_detail_top_bg_iv.setLayoutParams(params);
			
			BasePage mPager = null;
			
			// The comment page sits at index 2 for an expert and 3 for an organisation; this has
			// to match the list order built in the fetch methods.
			switch (currentType) {
			
			case DETAIL_TYPE_PARTNER:
				mPager = infoPager.get(2);
				break;

			case DETAIL_TYPE_PARTNER_ORG:
				mPager = infoPager.get(3);
				break;
			}
			
			if(mPager != null) {
				if(mPager instanceof PartnerCommentPage) {
					((PartnerCommentPage)mPager).setMarginBottom(WindowUtils.getMeasureHeightOfView(partner_sender_container_rl));
				}
			}
			
			isFinishInit = true;
		}
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Builds the expert pages and wires the tab buttons in the scrolling header to the same
	 * indexes as the sticky tabs. The page list and tabButtonList must stay in the same order.
	 */
	private List<BasePage> fetchPartnerInfoPagers() {
		tabButtonList = new ArrayList<Button>();
		
		Button partner_detail_video_btn = (Button) findViewById(R.id.partner_detail_video_btn);
		partner_detail_video_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				changeContentView(0);
				
			}
		});
		
		Button partner_detail_info_btn = (Button) findViewById(R.id.partner_detail_info_btn);
		partner_detail_info_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				changeContentView(1);
				
			}
		});
		
		Button partner_detail_expert_btn = (Button) findViewById(R.id.partner_detail_expert_btn);
		partner_detail_expert_btn.setVisibility(View.GONE);
		
		Button partner_detail_comment_btn = (Button) findViewById(R.id.partner_detail_comment_btn);
		partner_detail_comment_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				changeContentView(2);
				
			}
		});
		
		tabButtonList.add(partner_detail_video_btn);
		tabButtonList.add(partner_detail_info_btn);
		tabButtonList.add(partner_detail_comment_btn);
		
		
		// Measured after initLayout has created the sticky header, so its height is part of the
		// minimum.
		int minContentLayoutHeight = caculateMinContentLayoutHeight();
		
		PartnerVideoPage partnerVideoPager = new PartnerVideoPage(PartnerDetailActivity.this, partnerId.toString());
		// Lets the video page ask for another tab; ids outside the page list are ignored.
		partnerVideoPager.setOnPartnerCallback(new PartnerBasePage.PartnerCallback() {
			
			@Override
			public void onPartnerPageChange(int id) {
				if(infoPager != null) {
					 if(id >=0 && id < infoPager.size()) {
						 changeContentView(id);
					 }
				}
				
			}
		});
		partnerVideoPager.setMinContentLayoutHeight(minContentLayoutHeight);
		
		// The expert version of this page is built with 0 and the organisation version with 1.
		PartnerInfoPage2 partnerInfoPage = new PartnerInfoPage2(PartnerDetailActivity.this,  0, partnerDetailMap, minContentLayoutHeight);
		
		partnerCommentsPager = new PartnerCommentPage(PartnerDetailActivity.this, partnerId.toString());
		partnerCommentsPager.setMinContentLayoutHeight(minContentLayoutHeight);
		
		List<BasePage> mPartnerSections = new ArrayList<BasePage>();
		mPartnerSections.add(partnerVideoPager);
		mPartnerSections.add(partnerInfoPage);
		mPartnerSections.add(partnerCommentsPager);
		
		return mPartnerSections;
	}
	
	/**
	 * Builds the four organisation pages, inserting the expert page, which is given the
	 * organisation name, at index 1 after the video page.
	 */
	private List<BasePage> fetchPartnerOrgInfoPagers() {
		tabButtonList = new ArrayList<Button>();
		
		Button partner_detail_video_btn = (Button) findViewById(R.id.partner_detail_video_btn);
		partner_detail_video_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				changeContentView(0);
				
			}
		});
		
		Button partner_detail_expert_btn = (Button) findViewById(R.id.partner_detail_expert_btn);
		partner_detail_expert_btn.setVisibility(View.VISIBLE);
		partner_detail_expert_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				changeContentView(1);
				
			}
		});
		
		Button partner_detail_info_btn = (Button) findViewById(R.id.partner_detail_info_btn);
		partner_detail_info_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				changeContentView(2);
				
			}
		});
		
		Button partner_detail_comment_btn = (Button) findViewById(R.id.partner_detail_comment_btn);
		partner_detail_comment_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				changeContentView(3);
				
			}
		});
		
		tabButtonList.add(partner_detail_video_btn);
		tabButtonList.add(partner_detail_expert_btn);
		tabButtonList.add(partner_detail_info_btn);
		tabButtonList.add(partner_detail_comment_btn);
		
		String partnerOrgName = TypeUtil.getString(partnerDetailMap.get("name"), "");
		
		int minContentLayoutHeight = caculateMinContentLayoutHeight();
		
		PartnerVideoPage partnerVideoPager = new PartnerVideoPage(PartnerDetailActivity.this, partnerId.toString());
		partnerVideoPager.setOnPartnerCallback(new PartnerBasePage.PartnerCallback() {
			
			@Override
			public void onPartnerPageChange(int id) {
				if(infoPager != null) {
					 if(id >=0 && id < infoPager.size()) {
						 changeContentView(id);
					 }
				}
				
			}
		});
		partnerVideoPager.setMinContentLayoutHeight(minContentLayoutHeight);
		
		PartnerExpertPage partnerExpertPager = new PartnerExpertPage(PartnerDetailActivity.this,  partnerOrgName);
		partnerExpertPager.setMinContentLayoutHeight(minContentLayoutHeight);
		
		PartnerInfoPage2 partnerInfoPage = new PartnerInfoPage2(PartnerDetailActivity.this,  1, partnerDetailMap, minContentLayoutHeight);
		partnerCommentsPager = new PartnerCommentPage(PartnerDetailActivity.this, partnerId.toString());
		partnerCommentsPager.setMinContentLayoutHeight(minContentLayoutHeight);
		
		List<BasePage> mPartnerSections = new ArrayList<BasePage>();
		mPartnerSections.add(partnerVideoPager);
		mPartnerSections.add(partnerExpertPager);
		mPartnerSections.add(partnerInfoPage);
		mPartnerSections.add(partnerCommentsPager);
		
		return mPartnerSections;
	}
	
	/**
	 * Applies a follow state to the follow button. The button tag is what the click handler reads
	 * to choose between follow and unfollow, and the state is also saved for this partner in the
	 * application. The thank button is refreshed from its stored state as well.
	 */
	private void changeFollowButtonStatus(boolean isPartnerFollow) {
		this.isPartnerFollow = isPartnerFollow;
		
		Drawable drawableLeft;
		
		Button partner_detail_follow_btn = (Button) findViewById(R.id.partner_detail_follow_btn);
		if(isPartnerFollow) {
			drawableLeft = getResources().getDrawable(R.drawable.ic_hook2);
			drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(), drawableLeft.getMinimumHeight());
			partner_detail_follow_btn.setText(getString(R.string.remove_partner_follow));
			partner_detail_follow_btn.setTextColor(getResources().getColor(android.R.color.white));
			partner_detail_follow_btn.setBackgroundResource(R.drawable.base_red_btn_pressed);
			partner_detail_follow_btn.setCompoundDrawables(drawableLeft, null, null, null);
		} else {
			drawableLeft = getResources().getDrawable(R.drawable.ic_plus_red);
			drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(), drawableLeft.getMinimumHeight());
			partner_detail_follow_btn.setText(getString(R.string.partner_detail_like_btn_text));
			partner_detail_follow_btn.setTextColor(getResources().getColor(R.color.default_theme));
			partner_detail_follow_btn.setBackgroundResource(R.drawable.base_red_btn);
			partner_detail_follow_btn.setCompoundDrawables(drawableLeft, null, null, null);
		}
		
		boolean isHasLikes = MyApplication.getInstance(this).isPartnerHasLikes(partnerId.toString(), false);
		changeThanksButtonStatus(isHasLikes);
		
		partner_detail_follow_btn.setTag(isPartnerFollow);
		
		MyApplication.getInstance(PartnerDetailActivity.this).setPartnerHasFollow(partnerId.toString(), isPartnerFollow);
	}
	
	/**
	 * 根据传入的配置改变感谢按钮状态
	 * @param isHasLikes
	 */
	private void changeThanksButtonStatus(boolean isHasLikes) {
		// Applies a liked state to the thank button; the tag feeds the next click, and the state
		// is saved for this partner so the next visit starts from it.
		Drawable drawableLeft;
		
		Button partner_detail_thanks_btn = (Button) findViewById(R.id.partner_detail_thanks_btn);
		if(isHasLikes) {
			drawableLeft = getResources().getDrawable(R.drawable.ic_partner_likes_liked);
			drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(), drawableLeft.getMinimumHeight());
			partner_detail_thanks_btn.setText(getString(R.string.remove_partner_like));
			partner_detail_thanks_btn.setTextColor(getResources().getColor(android.R.color.white));
			partner_detail_thanks_btn.setBackgroundResource(R.drawable.base_red_stroke_btn);
			partner_detail_thanks_btn.setCompoundDrawables(drawableLeft, null, null, null);
		} else {
			drawableLeft = getResources().getDrawable(R.drawable.ic_partner_likes_followed);
			drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(), drawableLeft.getMinimumHeight());
			partner_detail_thanks_btn.setText(getString(R.string.partner_detail_thanks_btn_text));
			partner_detail_thanks_btn.setTextColor(getResources().getColor(R.color.default_theme));
			partner_detail_thanks_btn.setBackgroundResource(R.drawable.base_red_btn);
			partner_detail_thanks_btn.setCompoundDrawables(drawableLeft, null, null, null);
		}
		
		partner_detail_thanks_btn.setTag(isHasLikes);
		
		MyApplication.getInstance(PartnerDetailActivity.this).setPartnerHasLikes(partnerId.toString(), isHasLikes);
	}
	
	/**
	 * 改变感谢数
	 * @param likeCount
	 */
	private void changeThanksTextStatus(int likeCount) {
		View partner_detail_dot = findViewById(R.id.partner_detail_dot);
		final TextView partner_detail_thanks_count_tv = (TextView)findViewById(R.id.partner_detail_thanks_count_tv);
		// Positive counts show as "N 感谢". The separator dot is shown only for an expert with a
		// non-empty organisation, because for an organisation initPartnerOrgInfo hides the
		// organisation text. Zero or less hides both views and stores 0 in the tag.
		if(likeCount > 0) {
			partner_detail_thanks_count_tv.setText(likeCount + " " + "感谢");
			partner_detail_thanks_count_tv.setTag(likeCount);
			partner_detail_thanks_count_tv.setVisibility(View.VISIBLE);
			if(currentType == DETAIL_TYPE_PARTNER && !TextUtils.isEmpty(TypeUtil.getString(partnerDetailMap.get("org"), ""))) {
				partner_detail_dot.setVisibility(View.VISIBLE);
			}
		} else {
			partner_detail_thanks_count_tv.setVisibility(View.GONE);
			partner_detail_dot.setVisibility(View.GONE);
			partner_detail_thanks_count_tv.setText("0 " + "感谢");
			partner_detail_thanks_count_tv.setTag(0);
		}
	}
	
	/**
	 * 改变视图内容
	 * @param index
	 */
	private void changeContentView(int index) {
		moveHeaderViewBottomLine(index);
		
		changeHeaderViewState(index);
		
		BasePage mPager = infoPager.get(index);
		
		if(mPager != null) {
			if(partner_sender_container_rl != null) {
				if(mPager instanceof PartnerCommentPage) {
					partner_sender_container_rl.setVisibility(View.VISIBLE);
				} else {
					partner_sender_container_rl.setVisibility(View.GONE);
				}
			}
			
			stickyHeaderScrollLayout.setContentView(mPager);
		}
	}
	
	/**
	 * Moves the underline in the scrolling header and its sticky copy to the same absolute offset
	 * in 200 ms. The offset is the tab index times the video button's width, which assumes equal
	 * tab widths: width 270 and index 2 give 540.
	 */
	private void moveHeaderViewBottomLine(int index) {
		/*
		 * 移动下划线背景
		 */
		Button partner_detail_video_btn = (Button) findViewById(R.id.partner_detail_video_btn);
		
		// 底部下划线
		View partner_detail_tab_bottom_line = findViewById(R.id.partner_detail_tab_bottom_line);
		
		View stickyView = stickyHeaderScrollLayout.getStickyHeaderView();
		
		// 悬浮底部下划线
		View partner_detail_tab_bottom_line1 = stickyView.findViewById(R.id.partner_detail_tab_bottom_line);
		
		int tabButtonWidth = partner_detail_video_btn.getWidth();
		float end = index * tabButtonWidth;
		
		ObjectAnimator translationX = ObjectAnimator.ofFloat(partner_detail_tab_bottom_line, "translationX", new float[]{end});
		ObjectAnimator translationX1 = ObjectAnimator.ofFloat(partner_detail_tab_bottom_line1, "translationX", new float[]{end});
		
		translationX.setDuration(200);
		translationX1.setDuration(200);
		
		translationX.start();
		translationX1.start();
	}
	
	/**
	 * Highlights the chosen tab and greys the previous one in both rows. It reads currentPageCount
	 * before overwriting it, so it must run before the index is updated.
	 */
	private void changeHeaderViewState(int index) {
		
		Button clickButton = tabButtonList.get(index);
		
		Button lastButton = tabButtonList.get(currentPageCount);
		
		if(clickButton != null) {
			clickButton.setTextColor(getResources().getColor(R.color.default_theme));
		}
		
		if(lastButton != null) {
			lastButton.setTextColor(getResources().getColor(R.color.dark_gray));
		}
		
		Button clickStickyButton = stickyHeaderButtonList.get(index);
		
		Button lastStickyButton = stickyHeaderButtonList.get(currentPageCount);
		
		if(clickStickyButton != null) {
			clickStickyButton.setTextColor(getResources().getColor(R.color.default_theme));
		}
		
		if(lastStickyButton != null) {
			lastStickyButton.setTextColor(getResources().getColor(R.color.dark_gray));
		}
		
		currentPageCount = index;
	}
	
	/**
	 * Handles finished requests by request ID. A follow or unfollow changes the button and sends a
	 * broadcast only when status is 0; otherwise the server message is shown. The progress dialog
	 * is dismissed in every branch, even when the result is null.
	 */
	@Override
	protected void onResponseAsyncTaskRender(Map<String, Object> result,
			String requestID, Map<String, Object> additionalArgsMap) {
		
		Intent updatePartnerFollowIntent = new Intent();
		
		if("REQUEST_ID_PARTNER_FOLLOW_CREATE".equals(requestID)) {
			if(result != null) {
				
				int status = TypeUtil.getInteger(result.get("status"), -1);
				String message = TypeUtil.getString(result.get("message"), "");

				if(status == 0) {
					changeFollowButtonStatus(true);
					
					// 发送关注列表刷新广播
					updatePartnerFollowIntent.setAction("REFRESH_FOLLOW_PARTNER_ACTION");
					sendBroadcast(updatePartnerFollowIntent);
					
					showToast(getString(R.string.follow_partner_successful));
				} else {
					showToast(message);
				}
			}
			
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} else if("REQUEST_ID_PARTNER_FOLLOW_REMOVE".equals(requestID)) {
			if (result != null) {
				int status = TypeUtil.getInteger(result.get("status"), -1);
				String message = TypeUtil.getString(result.get("message"), "");

				if (status == 0) {
					changeFollowButtonStatus(false);
					
					// 发送取消关注广播
					updatePartnerFollowIntent.setAction("REMOVE_FOLLOW_PARTNER_ACTION");
					updatePartnerFollowIntent.putExtra("id", partnerId.toString());
					sendBroadcast(updatePartnerFollowIntent);
					showToast(getString(R.string.remove_partner_successful));
				} else {
					showToast(message);
				}
			}
			
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} else if("REQUEST_ID_PARTNER_COMMENT_CREATE".equals(requestID)) {
			// A missing result leaves status at -1, so a null result counts as a failed comment.
			int status = -1;
			if(result != null) {
				status = TypeUtil.getInteger(result.get("status"), -1);
				String message = TypeUtil.getString(result.get("message"), "");
			}
			
			boolean isCommentSuccessful = false;
			
			// Success needs status 0 and a "partner_comment" map under "result"; that comment is
			// inserted at the top of the comment page.
			if(status == 0) {
				Map<String, Object> resultMap = TypeUtil.getMap(result.get("result"));
				
				if(resultMap != null) {
					Map<String, Object> commentMap = TypeUtil.getMap(resultMap.get("partner_comment"));
					
					if(commentMap != null) {
						partnerCommentsPager.addCommentToList(0, commentMap);
						isCommentSuccessful = true;
					}
				}
			}
			
			if(isCommentSuccessful) {
				showToast("评论成功");
				// After a successful comment the input is cleared, the keyboard is hidden and send
				// is disabled until the text watcher enables it again.
				EditText partner_sender_input_et = (EditText)findViewById(R.id.partner_sender_input_et);
				partner_sender_input_et.setText(null);
				partner_sender_input_et.clearFocus();
				
				inputMethodManager.hideSoftInputFromWindow(partner_sender_input_et.getWindowToken(), 0);
				
				Button partner_sender_send_message_btn = (Button)findViewById(R.id.partner_sender_send_message_btn);
				partner_sender_send_message_btn.setEnabled(false);
			} else{
				showToast("评论失败，请重试");
			}
			
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			
				
		}
	}
	
	/**
	 * 分享专家
	 */
	private void showShare() {
		// Builds the share content from the detail map: the text is "name position", then the
		// organisation, then a link line.
		String head_photo_thumbnail_uri = TypeUtil.getString(partnerDetailMap.get("head_photo_thumbnail_uri"),"");
		String head_photo_uri = TypeUtil.getString(partnerDetailMap.get("head_photo_uri"),"");
		
		String partnerName = TypeUtil.getString(partnerDetailMap.get("name"),"");
		String partnerPosition = TypeUtil.getString(partnerDetailMap.get("position"),"");
		String partnerOrg = TypeUtil.getString(partnerDetailMap.get("org"),"");

		StringBuffer shareTextSB = new StringBuffer();
		
		shareTextSB.append(partnerName + " " + partnerPosition + "\n" + partnerOrg);
		shareTextSB.append("\n点击查看：" + SHARE_PARTNER_URL + partnerId + "\n");
		
		StringBuffer titleSB = new StringBuffer();
		titleSB.append(getString(R.string.app_name) + " | ");
		// The title is the app name, then "name-org" for an expert or only the name for an
		// organisation.
		switch(currentType) {
		case DETAIL_TYPE_PARTNER:
			titleSB.append(partnerName + "-" + partnerOrg);
			break;
			
		case DETAIL_TYPE_PARTNER_ORG:
			titleSB.append(partnerName);
			break;
		}
		
	    OnekeyShare oks = new OnekeyShare();  

	    oks.disableSSOWhenAuthorize(); 

	    // 标题
	    oks.setTitle(titleSB.toString());
	    // 标题链接
	    oks.setTitleUrl(SHARE_PARTNER_URL + partnerId);
		 // 分享文本
		oks.setText(shareTextSB.toString());
		
		 // 分享图片的网络路径
		if(!TextUtils.isEmpty(head_photo_uri)) {
			// Prefers the full photo URI for the shared image and uses the thumbnail only when the
			// full URI is empty.
			oks.setImageUrl(head_photo_uri);
		} else {
			oks.setImageUrl(head_photo_thumbnail_uri);
		}
		// 分享链接
		oks.setUrl(SHARE_PARTNER_URL + partnerId);
		 // 分享此内容的网站名称
		oks.setSite(getString(R.string.app_name));  
		 // 分享此内容的网站地址
	    oks.setSiteUrl(SHARE_PARTNER_URL + partnerId);

	    // 启动分享GUI
	    oks.show(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the first video page in the list is refreshed; the loop stops there.
		if(requestCode == REQUEST_UPDATE_LIST) {
			if(resultCode == RESULT_UPDATE_LIST) {
				if(infoPager != null) {
					for(int i = 0; i < infoPager.size(); i++) {
						BasePage mPager = infoPager.get(i);
						
						if(mPager != null) {
							if(mPager instanceof PartnerVideoPage) {
								((PartnerVideoPage)mPager).refreshVideoList();
								break;
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * 计算内容布局的最小高度
	 */
	private int caculateMinContentLayoutHeight() {
		int statusBarHeight= WindowUtils.getStatusBarHeight(PartnerDetailActivity.this);
		
		int actionBarHeight= WindowUtils.getActionBarHeight(PartnerDetailActivity.this);
		
		int stickyHeaderViewHeight = 0;
		
		if(stickyHeaderScrollLayout != null) {
			View stickyHeaderView = stickyHeaderScrollLayout.getStickyHeaderView();
			if(stickyHeaderView != null) {
				stickyHeaderViewHeight = WindowUtils.getMeasureHeightOfView(stickyHeaderView);
			}
		}
		
		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		
		int screenHeight = outMetrics.heightPixels;
		
		return screenHeight - statusBarHeight - actionBarHeight - stickyHeaderViewHeight;
	}
}
