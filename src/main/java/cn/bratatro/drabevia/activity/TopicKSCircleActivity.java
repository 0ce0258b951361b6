/*
 * Shows one circle's header and its paged topic list, taking the circle from a map held by the
 * application object. onCreate reads that map, builds the header and toolbar, then asks for the
 * first page. Every server reply returns through onResponseAsyncTaskRender, which uses the request
 * ID to route it, then re-renders through showTopicList. The isRefreshing and isMoreDataLoading
 * flags stop a second load from starting while one is in flight. The join button's tag and the
 * shared topicHeadMap hold the membership state and member count, which join and quit replies
 * update and broadcast.
 */
package cn.bratatro.drabevia.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bratatro.common.activity.BaseActivity;
import cn.bratatro.common.component.BasicDialog;
import cn.bratatro.common.component.DefaultImageLoadingListener;
import cn.bratatro.common.conn.CommonRequest;
import cn.bratatro.common.constant.CommonConstant;
import cn.bratatro.common.util.NetworkUtil;
import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.common.util.Validator;
import cn.bratatro.drabevia.MyApplication;
import cn.bratatro.drabevia.adapter.KSCircleTopicAdapter;
import cn.bratatro.drabevia.constant.APIKey;
import cn.bratatro.drabevia.view.kscircle.FadingListView;

import com.drabevia.android.app.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class TopicKSCircleActivity extends BaseActivity {
	/**
	 * Only this result code from the post screen makes onActivityResult reload the list; any other
	 * code leaves it as it is.
	 */
	private static final int RESULT_UPDATE_TOPIC_LIST = 5;
	private RelativeLayout topic_loading_container_rl;
	private ImageView topic_no_record_pic_iv;
	private TextView topic_no_record_tv;
	private FadingListView topic_list_xlv;
	/**
	 * Set by the pull listener before a request is sent, and cleared only in showTopicList, which
	 * runs after every response of any kind.
	 */
	private boolean isRefreshing = false;
	private boolean isMoreDataLoading = false;
	/**
	 * Last to_be_continued flag from the server; showTopicList uses it to turn load-more on or
	 * off.
	 */
	private boolean toBeContinue = false;
	private KSCircleTopicAdapter topicKSCircleAdapter;
	/**
	 * Stays null until a topic fetch succeeds; showTopicList treats null as the empty state. The
	 * adapter wraps this exact instance.
	 */
	private List<Map<String,Object>> topicKSCircleList;
	/**
	 * Shared with the application object and changed in place when the member count changes.
	 */
	private Map<String,Object> topicHeadMap;
	private ImageView ks_circle_icon_iv;
	private TextView ks_circle_join_btn;
	//圈子简介
	private TextView ks_circle_intro_tv;
	//合作者数目（成员数目）
	private TextView ks_circle_members_count_tv;
	
	/**
	 * Stays null when the head map has no valid id, and the post actions then do nothing.
	 */
	private String sectionID;
	private String sectionName;
	/**
	 * Starts empty so the toolbar gets a blank title when there is no head map; fetchHeadView
	 * overwrites it.
	 */
	private String sectionTitle = "";
	private String sectionBackgroudUri;
	private ProgressDialog progressDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters: the head data must be loaded before initUI, whose header reads
		// topicHeadMap and sectionID, and initUI must find the list views before fetchTopicList
		// touches them.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_topic_ks_circle_list);
		//请求块
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(true);
		//初始化数据
		loadTopicHeadDataFromLocal();
		initUI();
		//加载动态数据
		fetchTopicList();
	}
	//加载康视圈信息
	private void loadTopicHeadDataFromLocal(){
		// Reads the circle picked on the previous screen. If the pair or its map is missing,
		// sectionID stays null and sectionName stays null.
		Pair<Integer,Map<String,Object>> topicHeadPair = MyApplication.getInstance(this).getTopicHeadPair();
		if(topicHeadPair != null){
			topicHeadMap = topicHeadPair.second;
			if(topicHeadMap != null){
				Object tempSectionID = topicHeadMap.get("id");
				if(Validator.isIdValid(tempSectionID)){
					sectionID = tempSectionID.toString();
				}
				sectionName = TypeUtil.getString(topicHeadMap.get("title"),"");
			}
		}
	}
	/**
	 * Finds the loading and empty-state views, attaches the header to the fading list, sets up the
	 * toolbar, then sizes and loads the background image behind the header.
	 */
	private void initUI(){
		//加载界面
		topic_loading_container_rl = (RelativeLayout) findViewById(R.id.xlistview_main_loading_container_rl);
		topic_no_record_pic_iv = (ImageView) findViewById(R.id.xlistview_main_no_record_pic_iv);
		topic_no_record_tv = (TextView) findViewById(R.id.xlistview_main_no_record_tv);

		// Must run before the toolbar title is set and before the background is loaded, because it
		// fills sectionTitle and sectionBackgroudUri.
		View headerView = fetchHeadView();
		topic_list_xlv = (FadingListView) findViewById(R.id.xlistview_main_list_xlv);
		//设置fadeing悬浮效果
		topic_list_xlv.setFadingHeaderView(headerView);
		topic_list_xlv.setDividerHeight(0);
		topic_list_xlv.setPullRefreshEnable(true);
		topic_list_xlv.setPullLoadEnable(true);
		// Pull-down and scroll-to-end events go to the listener, which sends paged fetch requests.
		topic_list_xlv.setXListViewListener(new MyAutoLoadMoreListener());
		
		//添加Toolbar
		Toolbar topic_toolbar_tb = (Toolbar) findViewById(R.id.topic_toolbar_tb);
		topic_toolbar_tb.setTitle(sectionTitle);
		topic_toolbar_tb.setTitleTextColor(getResources().getColor(android.R.color.white));
		setSupportActionBar(topic_toolbar_tb);
		//添加Toolbar导航图标
		topic_toolbar_tb.setNavigationIcon(R.drawable.ic_menu_back_white);
		//发帖菜单
		topic_toolbar_tb.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch(item.getItemId()){
				case R.id.menu_topic_post:
					if(NetworkUtil.isNetworkAvaliable(TopicKSCircleActivity.this)){
						if(MyApplication.getInstance(TopicKSCircleActivity.this).isLogon()){
							if(sectionID != null){
								Intent intent  = new Intent(TopicKSCircleActivity.this,TopicPostActivity.class);
								intent.putExtra("id", sectionID);
								startActivityForResult(intent, 0);
							}
						}else{
							showToast("登录后才可发帖子");
						}
					}else{
						showToast("请检查网络连接");
					}
					break;
				}
				return false;
			}
		});
		//实现异步加载背景图片
		DisplayMetrics dm=new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		//设置背景图片
		int screenWidth = dm.widthPixels;
		// Both views are measured unconstrained to get their natural heights. The background then
		// covers header plus toolbar: a 300px header and a 56px toolbar give a 356px-tall image as
		// wide as the screen.
		headerView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		topic_toolbar_tb.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int screenHeight = headerView.getMeasuredHeight() + topic_toolbar_tb.getMeasuredHeight();
		//设置图片的高度
		final ImageView topic_header_bg_iv = (ImageView) findViewById(R.id.topic_header_bg_iv);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenWidth,screenHeight);
		topic_header_bg_iv.setLayoutParams(params);
		// These options have no fail image, so a failed or cancelled load shows a gray background
		// through the listener below.
		DisplayImageOptions imageDisplayImageOptions = new DisplayImageOptions.Builder()
		.cacheOnDisc().cacheInMemory().imageScaleType(ImageScaleType.EXACTLY)
		.build();
		//异步加载背景图片
		ImageLoader.getInstance().loadImage(sectionBackgroudUri, imageDisplayImageOptions,new ImageLoadingListener(){
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}
			@Override
			public void onLoadingFailed(String imageUri, View view,FailReason failReason) {
				topic_header_bg_iv.setBackgroundColor(getResources().getColor(R.color.micro_gray));
			}
			@Override
			public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
				topic_header_bg_iv.setImageBitmap(loadedImage);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				topic_header_bg_iv.setBackgroundColor(getResources().getColor(R.color.micro_gray));
			}});
	}
	/**
	 * Inflates the header and always assigns its view fields. Only when topicHeadMap exists does
	 * it fill the icon, intro and member count, set the join state and attach the click handler.
	 */
	private View fetchHeadView() {
		//康视圈头部
		final View headerView = View.inflate(this,R.layout.item_head_topic_ks_circle_list, null);
		ks_circle_icon_iv = (ImageView) headerView.findViewById(R.id.item_head_ks_cricle_icon_iv);
		ks_circle_join_btn = (TextView) headerView.findViewById(R.id.item_head_ks_cricle_join_btn);
		ks_circle_intro_tv = (TextView) headerView.findViewById(R.id.item_head_ks_cricle_intro_tv);
		ks_circle_members_count_tv = (TextView) headerView.findViewById(R.id.item_head_ks_cricle_partners_count_tv);
		if(topicHeadMap != null){
			String sectionTitle = TypeUtil.getString(topicHeadMap.get("title"),"");
			String sectionIntro = TypeUtil.getString(topicHeadMap.get("intro"),"");
			// A missing count shows as "0".
			String sectionMembersCount = TypeUtil.getInteger(topicHeadMap.get("members_count"),0) + "";
			// A missing thumbnail URI gives null, which shows the default image set by
			// showImageForEmptyUri.
			String sectionThumbUri = TypeUtil.getString(topicHeadMap.get("icon_thumbnail_uri"),null);
			this.sectionTitle = sectionTitle;
			sectionBackgroudUri = TypeUtil.getString(topicHeadMap.get("bg_pic_uri"),null);
			DisplayImageOptions imageDisplayImageOptions = new DisplayImageOptions.Builder()
			.cacheOnDisc().cacheInMemory().showImageForEmptyUri(R.drawable.default_user_head_phote).showImageOnFail(R.drawable.default_user_head_phote).imageScaleType(ImageScaleType.EXACTLY)
			.build();
			ImageLoader.getInstance().displayImage(sectionThumbUri,ks_circle_icon_iv,imageDisplayImageOptions,new DefaultImageLoadingListener(this,ks_circle_icon_iv,true));
			//设置头部圈子简介
			ks_circle_intro_tv.setText(sectionIntro);
			// A user who is not logged in always sees the not-joined button.
			boolean isJoin = false;
			if(MyApplication.getInstance(this).isLogon()){
				isJoin = MyApplication.getInstance(this).isKSCircleHasFollow(sectionID, false);
			}
			switchFollowBtnStatus(isJoin);
			//隐藏合作者列表
			LinearLayout ks_circle_join_container_ll = (LinearLayout)headerView.findViewById(R.id.item_head_ks_circle_join_container_ll);
			ks_circle_join_container_ll.setVisibility(View.GONE);
			//设置头部合作者数目
			ks_circle_members_count_tv.setText(sectionMembersCount);
			ks_circle_join_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(NetworkUtil.isNetworkAvaliable(TopicKSCircleActivity.this)){
						if(MyApplication.getInstance(TopicKSCircleActivity.this).isLogon()){
							// The tag is the Boolean written by switchFollowBtnStatus, so it
							// always matches the style on screen.
							final boolean isJoined = (Boolean)v.getTag();
							final String userID = MyApplication.getInstance(TopicKSCircleActivity.this).getUserId_2();
							// Shadows the field with the raw id object from the map, which is sent
							// as the request parameter.
							final Object sectionID = topicHeadMap.get("id");
							if(!isJoined){
								if(Validator.isIdValid(userID) && Validator.isIdValid(sectionID)){
									if(progressDialog != null){
										progressDialog.setMessage("正在加入圈子，请稍后......");
										progressDialog.show();
									}
									CommonRequest joinKSCircleRequest = new CommonRequest();
									joinKSCircleRequest.setRequestApiName("/section_favourite/create");
									joinKSCircleRequest.setRequestID("REQUEST_ID_SETCTION_FAVOURITE_CREATE");
									joinKSCircleRequest.addRequestParam("user_id",userID);
									joinKSCircleRequest.addRequestParam("section_id",sectionID);
									// The reply arrives in onResponseAsyncTaskRender under this
									// request ID; that method also closes the progress dialog.
									addRequestAsyncTask(joinKSCircleRequest,false);
								}else{
									showToast("加入失败");
								}
							}else{
								//显示退出提示框
								BasicDialog.Builder builder = new BasicDialog.Builder(TopicKSCircleActivity.this);  
								builder.setTitle("提示");
								builder.setMessage("确定取消加入该康视圈？");
								builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
								// Quitting needs confirmation. If either id is invalid, the dialog
								// closes without sending a request or showing a message.
								builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if(Validator.isIdValid(userID) && Validator.isIdValid(sectionID)){
											if(progressDialog != null){
												progressDialog.setMessage("正在退出圈子，请稍后......");
												progressDialog.show();
											}
											CommonRequest quitKSCircleRequest = new CommonRequest();
											quitKSCircleRequest.setRequestApiName("/section_favourite/remove");
											quitKSCircleRequest.setRequestID("REQUEST_ID_SETCTION_FAVOURITE__REMOVE");
											quitKSCircleRequest.addRequestParam("user_id",userID);
											quitKSCircleRequest.addRequestParam("section_id",sectionID);
											addRequestAsyncTask(quitKSCircleRequest,false);
										}
										dialog.dismiss();
									}
								});
								builder.create().show();
							}
						}else{
							showToast("登录后才能加入圈子");
						}
					}else{
						showToast("加入失败，请检查网络连接");
					}
				}
			});
		}
		return headerView;
	}
	//改变切换按钮的样式
	private void switchFollowBtnStatus(boolean isJoined){
		// Joined shows plain text with no icon or background; not joined shows a plus icon on the
		// join background.
		if(ks_circle_join_btn != null){
			if(isJoined){
				//设置已加入的样式
				//去掉图标和背景
				ks_circle_join_btn.setCompoundDrawables(null,null,null,null);
				ks_circle_join_btn.setBackgroundDrawable(null);
				ks_circle_join_btn.setText(getString(R.string.ks_circle_item_head_has_joined));
			}else{
				//设置加入的样式（带加号）
				//设置图标和背景
				Drawable plus = getResources().getDrawable(R.drawable.ic_plus_white);
				// setCompoundDrawables draws nothing unless bounds are set, so the icon is given
				// its minimum size.
				plus.setBounds(0,0,plus.getMinimumWidth(),plus.getMinimumHeight());
				ks_circle_join_btn.setCompoundDrawables(plus,null,null,null);
				ks_circle_join_btn.setBackgroundResource(R.drawable.join_white_btn);
				//设置纯文字
				ks_circle_join_btn.setText(getString(R.string.ks_circle_item_head_join));
			}
		}
		// Holds the state that the click handler reads to pick between join and quit.
		ks_circle_join_btn.setTag(isJoined);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds the post item that both onOptionsItemSelected and the toolbar listener handle.
		getMenuInflater().inflate(R.menu.menu_topic_post, menu);
		return true;
	}

	/**
	 * The home item finishes the screen. The post item checks login and sectionID but not the
	 * network. Any item not handled here goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isSelected = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			//返回上一个界面
			finish();
			isSelected = true;
			break;
		case R.id.menu_topic_post:
			if(MyApplication.getInstance(this).isLogon()){
				if(sectionID != null){
					Intent intent  = new Intent(this,TopicPostActivity.class);
					intent.putExtra("id", sectionID);
					startActivityForResult(intent, 0);
					isSelected = true;
				}
			}else{
				showToast("登陆后才可发帖子");
			}
			break;
		}
		if(!isSelected){
			isSelected = super.onOptionsItemSelected(item);
		}
		return isSelected;
	}
	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Reuses a non-empty list that is already loaded. Otherwise it shows the loading view, hides
	 * the empty-state view and sets its text in advance, then requests the first 10 topics.
	 */
	private void fetchTopicList(){
		if(topicKSCircleList != null && topicKSCircleList.size() != 0){
			showTopicList();
		}else{
			topic_loading_container_rl.setVisibility(View.VISIBLE);
			topic_no_record_pic_iv.setVisibility(View.GONE);
			topic_no_record_tv.setVisibility(View.GONE);
			//加载数据
			topic_no_record_tv.setText("还没有帖子，快来发一个吧");
			fetchTopicList(0 , 10);
		}
	}
	/**
	 * Requests one page starting at offset. sort_fields and sort_types are paired by index, so
	 * topics are ordered by best, then top, then created_at, each descending. A null sectionID is
	 * sent as it is.
	 */
	private void fetchTopicList(int offset,int pageSize){
		CommonRequest topicRequest = new CommonRequest();
		topicRequest.setRequestApiName("/topic/fetch");
		topicRequest.setRequestID("REQUEST_ID_TOPIC_FETCH");
		topicRequest.addRequestParam("offset", offset);
		topicRequest.addRequestParam("page_size", pageSize);
		topicRequest.addRequestParam("section_id", sectionID);
		topicRequest.addRequestParam("status", APIKey.STATUS_AVAILABLE);
		List<String> sortFields = new ArrayList<String>();
		sortFields.add("best");
		sortFields.add("top");
		sortFields.add("created_at");
		topicRequest.addRequestParam("sort_fields", sortFields);
		List<String> sortTypes = new ArrayList<String>();
		sortTypes.add("desc");
		sortTypes.add("desc");
		sortTypes.add("desc");
		topicRequest.addRequestParam("sort_types", sortTypes);
		addRequestAsyncTask(topicRequest, false);
	}
	/**
	 * Runs after every response. A null list becomes a new empty list and shows the empty state
	 * with pull-refresh off. A non-null list, even an empty one, hides the empty state.
	 */
	private void showTopicList(){
		if(topicKSCircleList == null){
			//数据显示不出来
			//将默认图标和文字显示
			topicKSCircleList = new ArrayList<Map<String,Object>>();
			//禁止下拉刷新
			topic_list_xlv.setPullRefreshEnable(false);
			topic_loading_container_rl.setVisibility(View.GONE);
			topic_no_record_pic_iv.setVisibility(View.VISIBLE);
			topic_no_record_tv.setVisibility(View.VISIBLE);
		}else{
			topic_list_xlv.setPullRefreshEnable(true);
			topic_loading_container_rl.setVisibility(View.GONE);
			topic_no_record_pic_iv.setVisibility(View.GONE);
			topic_no_record_tv.setVisibility(View.GONE);
		}
		// The adapter and its click listener are made only once per list instance; later calls
		// just notify the adapter.
		if(topicKSCircleAdapter == null){
			topicKSCircleAdapter = new KSCircleTopicAdapter(this, topicKSCircleList);
			topic_list_xlv.setAdapter(topicKSCircleAdapter);
			//设置item
			topic_list_xlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					// Positions count header rows, so they are shifted down: with one header, a
					// tap at position 3 opens adapter item 2.
					int headVieweCount = ((ListView)parent).getHeaderViewsCount();
					if(position > 0 && topicKSCircleAdapter != null){
						//跳过头部视图
						if(headVieweCount <= position){
							Map<String,Object> topicItemMap = topicKSCircleAdapter.getItem(position - headVieweCount);
							if(topicItemMap != null){
								Object topicID = topicItemMap.get("id");
								if(Validator.isIdValid(topicID)){
									//设置topicKSCircle静态变量,在topic的list界面进入下一个界面，详情的时候用上
									MyApplication.getInstance(TopicKSCircleActivity.this).setTopicReplyKSCircleMap(topicItemMap);
									Intent intent = new Intent(TopicKSCircleActivity.this,TopicReplyKSCircleActivity.class);
									intent.putExtra("title", sectionName);
									intent.putExtra("id", topicID.toString());
									startActivity(intent);
								}
							}
						}
					}
				}
			});
		}else{
			topicKSCircleAdapter.notifyDataSetChanged();
		}
		// Clears both in-flight flags and stops the list's refresh and load-more indicators,
		// whether the response succeeded or failed.
		isRefreshing = false;
		isMoreDataLoading = false;
		topic_list_xlv.stopRefresh();
		topic_list_xlv.stopLoadMore();
		topic_list_xlv.setPullLoadEnable(toBeContinue);
	}
	/**
	 * 根据返回值判断加载还能否继续进行
	 */
	private boolean isToBeContinue(int flag){
		// A flag of 1 allows more loading. A flag of 0, the -1 used for a missing value, or any
		// other number stops it.
		boolean toBeContinueTmp = false;
		switch (flag) {
		case 0:
			toBeContinueTmp = false;
			break;
		case 1:
			toBeContinueTmp = true;
			break;
		}
		return toBeContinueTmp;
	}
	/**
	 * Replies are routed by request ID, and a status of 0 means success. Whatever the reply, the
	 * progress dialog is closed and the list is re-rendered at the end.
	 */
	@Override
	protected void onResponseAsyncTaskRender(Map<String, Object> result,String requestID) {
		if(requestID.equals("REQUEST_ID_TOPIC_FETCH") && result != null){
			int status = TypeUtil.getInteger(result.get("status"), -1);
			if(status == 0){
				Map<String,Object> resultMap = TypeUtil.getMap(result.get("result"), null);
				if(resultMap != null){
					List<Map<String,Object>> tempSingleKSCircleList = TypeUtil.getList(resultMap.get("topics"),null);
					if(tempSingleKSCircleList != null){
						// The adapter wraps the list instance it was built with, so a refresh drops
						// list and adapter together; showTopicList then builds a fresh adapter over
						// the new list. Results are appended, so keeping the old list would show
						// duplicates.
						if(isRefreshing){
							topicKSCircleList = null;
							topicKSCircleAdapter = null;
						}
						if(topicKSCircleList == null){
							topicKSCircleList = new ArrayList<Map<String,Object>>();
						}
						// Fetched topics are always appended. A refresh or reload starts from
						// offset 0 only because the list was set to null first.
						topicKSCircleList.addAll(tempSingleKSCircleList);
						// 设置下拉刷新时间显示  
						topic_list_xlv.setRefreshTime(CommonConstant.refreshTimeFormat.format(new Date())); 
					}
					// Updated only when the result map exists, even if the topics list was
					// missing; a failed reply keeps the previous value.
					toBeContinue = isToBeContinue(TypeUtil.getInteger(resultMap.get("to_be_continued"),-1));//是否可以加载
				}
			}
		}else if(requestID.equals("REQUEST_ID_SETCTION_FAVOURITE_CREATE") && result != null){
			int status = TypeUtil.getInteger(result.get("status"), -1);
			if(status == 0){
				Map<String,Object> resultMap = TypeUtil.getMap(result.get("result"), null);
				if(resultMap != null){
					Map<String,Object> sectionFavouriteMap = TypeUtil.getMap(resultMap.get("section_favourite"), null);
					if(sectionFavouriteMap != null){
						Map<String,Object> sectionMap = TypeUtil.getMap(sectionFavouriteMap.get("section"), null);
						if(sectionMap != null){
							// The new count is the stored count plus one: a stored 12 becomes 13,
							// which is written to the shared map, broadcast and shown. The state
							// changes only when the reply holds the nested section map.
							int menbersCount = TypeUtil.getInteger(topicHeadMap.get("members_count"),0) + 1;
							if(menbersCount > 0){
								topicHeadMap.put("members_count", menbersCount);
								//发出广播，进行更新
								Intent updateIntent = new Intent();
								//动作
								updateIntent.setAction("android.drabevia.ACTION_INCREASE_MEMBERS_COUNT");
								updateIntent.putExtra("id", sectionID);
								updateIntent.putExtra("members_count", menbersCount);
								sendBroadcast(updateIntent);							
								//更新加入状态
								MyApplication.getInstance(this).setKSCircleHasFollow(sectionID, true);
								ks_circle_members_count_tv.setText(menbersCount+"");
								//改变切换按钮的样式
								switchFollowBtnStatus(true);
								showToast("加入成功");
							}
						}
					}
				}else{
					showToast("加入失败");
				}
			}else{
				showToast("加入失败");
			}
		}else if(requestID.equals("REQUEST_ID_SETCTION_FAVOURITE__REMOVE") && result != null){
			int status = TypeUtil.getInteger(result.get("status"), -1);
			if(status == 0){
				Map<String,Object> resultMap = TypeUtil.getMap(result.get("result"), null);
				if(resultMap != null){
					// The count goes down by one but is applied only if it stays at zero or above.
					// With a stored 0, the result is -1, so nothing changes and no message is
					// shown.
					int menbersCount = TypeUtil.getInteger(topicHeadMap.get("members_count"),0) - 1;
					if(menbersCount >= 0){
						topicHeadMap.put("members_count", menbersCount);
						//发出广播，进行更新（减少圈子的成员数）
						Intent updateIntent = new Intent();
						//动作
						updateIntent.setAction("android.drabevia.ACTION_DECREASE_MEMBERS_COUNT");
						updateIntent.putExtra("id", sectionID);
						updateIntent.putExtra("members_count", menbersCount);
						sendBroadcast(updateIntent);
						//更新加入状态
						MyApplication.getInstance(this).setKSCircleHasFollow(sectionID, false);
						ks_circle_members_count_tv.setText(menbersCount+"");
						//改变切换按钮的样式
						switchFollowBtnStatus(false);
						showToast("取消成功");
					}
				}else{
					showToast("取消失败");
				}
			}else{
				showToast("取消失败");
			}
		}
		//关闭ProgressDialog
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		//更新界面
		showTopicList();
	}
	/**
	 * Each handler starts a request only when no refresh or load-more is in flight; showTopicList
	 * clears the flags when the reply arrives.
	 */
	private class MyAutoLoadMoreListener implements FadingListView.IAutoLoadMoreListViewListener{
		//刷新
		@Override
		public void onRefresh() {
			if(!isRefreshing && !isMoreDataLoading){
				isRefreshing = true;
				// The response drops the old list and adapter; a failed refresh keeps them.
				fetchTopicList(0,10);
			}
		}
		//加载更多（向下滚动）
		@Override
		public void onLoadMore() {
			if(!isRefreshing && !isMoreDataLoading){
				isMoreDataLoading = true;
				if(topicKSCircleList != null){
					// The next page starts at the current item count: with 20 topics loaded, it
					// asks for offset 20 and 10 more.
					fetchTopicList(topicKSCircleList.size(), 10);
				}else{
					fetchTopicList(0, 10);
				}
			}
		}
	}
	/**
	 * 发帖返回本界面时，重新加载数据
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//更新界面
		if(resultCode == RESULT_UPDATE_TOPIC_LIST){
			// A missing today_topics_count defaults to -1, so the broadcast count becomes 0; a
			// stored 4 is broadcast as 5.
			if(topicHeadMap != null){
				int topicsCount = TypeUtil.getInteger(topicHeadMap.get("today_topics_count"),-1) + 1;
				//发出广播，进行更新（更新康视圈的话题数目）
				Intent updateIntent = new Intent();
				//动作
				updateIntent.setAction("android.drabevia.ACTION_UPDATE_KSCIRCLE_TOPICS_COUNT");
				updateIntent.putExtra("id", sectionID);
				updateIntent.putExtra("today_topics_count", topicsCount);
				sendBroadcast(updateIntent);
			}
			// While another load is in flight, the reload is skipped. Otherwise the list and
			// adapter are dropped together, so the first page builds a fresh list and adapter.
			if(!isRefreshing && !isMoreDataLoading && topic_list_xlv != null){
				topicKSCircleList = null;
				topicKSCircleAdapter = null;
				fetchTopicList(0, 10);
			}
		}
	}
}
