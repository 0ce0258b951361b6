/*
 * Shows one paged list of videos chosen by a list-type constant. It first fills the list from the
 * shared DataCacheEntity singleton, then fetches more from "/video/fetch" or from a request
 * builder the caller supplies. Construction reads the cached page and builds the views.
 * getDataList, refreshVideoList, pull-to-refresh, load-more and filterList all end in the
 * two-argument fetchVideoList, which queues an async request whose reply arrives in
 * onResponseAsyncTaskRender. That handler appends the videos to mVideoList, which the adapter
 * shows, and also to cacheAllVideoList unless the request was a category filter; cacheAllVideoList
 * is then written back to the cache. showVideoList switches between the list, the empty view and
 * the loading view, and clears the busy flags that stop requests from overlapping.
 */
package cn.bratatro.drabevia.view.video;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bratatro.common.component.AutoLoadMoreListView;
import cn.bratatro.common.conn.CommonRequest;
import cn.bratatro.common.constant.CommonConstant;
import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.common.util.Validator;
import cn.bratatro.drabevia.MyApplication;
import cn.bratatro.drabevia.activity.VideoDetailActivity;
import cn.bratatro.drabevia.adapter.VideoHomeAdapter;
import cn.bratatro.drabevia.constant.APIKey;
import cn.bratatro.drabevia.entity.DataCacheEntity;

import com.drabevia.android.app.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class VideoListPage extends VideoBasePage{
	
	/**
	 * The four list types pick which getter and setter pair on DataCacheEntity this page reads and
	 * writes. Any other value leaves mVideoList null from the cache and saves nothing.
	 */
	public static final int TYPE_MY_SUBSCRIBE_LIST = 0;  //我的订阅
	public static final int TYPE_CHOSEN_LIST = 1;  //频道精选
	public static final int TYPE_HOT_LIST = 2; //热播
	public static final int TYPE_LATEST_LIST = 3;  //最近更新
	
	/**
	 * Sent as page_size with every request. Load-more uses the current list size as the offset, so
	 * with 20 per page the third page is requested at offset 40.
	 */
	public static final int MSG_PAGE_SIZE = 20;
	
	private int currentListType = TYPE_MY_SUBSCRIBE_LIST;
	
	private List<Map<String, Object>> mVideoList;
	private AutoLoadMoreListView video_list_lv; 
	private VideoHomeAdapter videoListAdapter;
	/**
	 * Copied from the server's "to_be_continued" value. Only 1 turns load-more on in
	 * setListPullEnable; 0 or any other value turns it off.
	 */
	private int toBeContinued = 0;
	/**
	 * isRefreshing and isLoading stop pull-to-refresh and load-more from overlapping.
	 * isLoadingData stops the one-argument fetchVideoList from starting a second request while one
	 * is pending.
	 */
	private boolean isRefreshing = false;
	private boolean isLoading = false;
	private boolean isLoadingData = false;
	private View contentView;
	private String categoryID;
	/**
	 * When true, requests add categoryID as a one-element "category_id" list, and replies are kept
	 * out of cacheAllVideoList.
	 */
	private boolean isFilterState;
	
	/**
	 * Holds only unfiltered videos and mirrors what is saved through saveVideoListToLocal.
	 * mVideoList may hold filtered results instead.
	 */
	private List<Map<String, Object>> cacheAllVideoList;  //缓存全部视频
	private VideoNetworkRequest videoNetworkRequest;  //自定义的网络请求
	
	/**
	 * Lets a caller replace the default request. Returning null makes fetchVideoList skip the
	 * network and just redraw.
	 */
	public interface VideoNetworkRequest {
		CommonRequest getNetworkRequest(int offset, int pageSize);
	}
	
	public VideoListPage(Context context, int listType) {
		super(context);
		
		currentListType = listType;
		
		// The cache must be read before initUI, because setListPullEnable inside initUI uses the
		// toBeContinued value read here.
		getVideoListFromLocal();
		
		initUI();
		
		// Only a non-empty cached list is drawn at once. Otherwise the page stays blank until
		// getDataList or a refresh starts a fetch.
		if (mVideoList != null && mVideoList.size() > 0) {
			showVideoList();
		}
	}
	
	/**
	 * The delegating constructor has already read the cache and built the views before the builder
	 * is set. The builder is only used by later fetches.
	 */
	public VideoListPage (Context context, int listType, VideoNetworkRequest videoNetworkRequest) {
		this(context, listType);
		this.videoNetworkRequest = videoNetworkRequest;
	}
	
	private void getVideoListFromLocal() {
		DataCacheEntity dataCacheEntity = DataCacheEntity.getInstance();
		switch (currentListType) {
			case TYPE_MY_SUBSCRIBE_LIST: {
				mVideoList = dataCacheEntity.getMyVideoList();
				toBeContinued = dataCacheEntity.getMyVideoListToBeContinued();
				break;
			}
			case TYPE_CHOSEN_LIST: {
				mVideoList = dataCacheEntity.getVideoChosenList();
				toBeContinued = dataCacheEntity.getVideoChosenListToBeContinued();
				break;
			}
			case TYPE_HOT_LIST: {
				mVideoList = dataCacheEntity.getVideoHotList();
				toBeContinued = dataCacheEntity.getVideoHotListToBeContinued();
				break;
			}
			case TYPE_LATEST_LIST: {
				mVideoList = dataCacheEntity.getVideoLatestList();
				toBeContinued = dataCacheEntity.getVideoLatestListToBeContinued();
				break;
			}
		}
		
		// The copy is a separate list holding the same map objects. Appending to one list does not
		// grow the other, but an edit to a video map shows in both.
		if (mVideoList != null && mVideoList.size() > 0) {
			if (cacheAllVideoList == null) {
				cacheAllVideoList = new ArrayList<Map<String, Object>>();
			} else {
				cacheAllVideoList.clear();
			}
			cacheAllVideoList.addAll(mVideoList);
		}
	}
	
	/**
	 * Writes to the cache slot for this list type. The refresh paths call it with 0 and an emptied
	 * list, which wipes the stored page before refetching.
	 */
	private void saveVideoListToLocal(int toBeContinued, List<Map<String, Object>> videoList) {
		DataCacheEntity dataCacheEntity = DataCacheEntity.getInstance();
		switch (currentListType) {
			case TYPE_MY_SUBSCRIBE_LIST: {
				dataCacheEntity.setMyVideoList(toBeContinued, videoList);
				break;
			}
			case TYPE_CHOSEN_LIST: {
				dataCacheEntity.setVideoChosenList(toBeContinued, videoList);
				break;
			}
			case TYPE_HOT_LIST: {
				dataCacheEntity.setVideoHotList(toBeContinued, videoList);
				break;
			}
			case TYPE_LATEST_LIST: {
				dataCacheEntity.setVideoLatestList(toBeContinued, videoList);
				break;
			}
		}
	}
	
	private void initUI() {
		contentView = LayoutInflater.from(getContext()).inflate(R.layout.view_video, null);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		addView(contentView, params);

		RelativeLayout view_video_main = (RelativeLayout)contentView.findViewById(R.id.view_video_main);
		video_list_lv = (AutoLoadMoreListView)view_video_main.findViewById(R.id.xlistview_main_list_xlv);
		video_list_lv.setDividerHeight(1);
		video_list_lv.setPullRefreshEnable(true);
		video_list_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> listAdapter, View view,
					int position, long id) {
				// Header views count in position, so they are subtracted: with one header,
				// position 1 opens index 0. Footer taps and out-of-range positions fail the bounds
				// check and do nothing.
				int index = position - ((ListView)listAdapter).getHeaderViewsCount();
				
				if (mVideoList != null && index >= 0 && index < mVideoList.size()) {
					Map<String, Object> videoDetailMap = mVideoList.get(index);
					// The chosen video map is passed through the application object, not the
					// Intent. Only the player type goes into the extra.
					MyApplication.getInstance(getContext()).setVideoDetailMap(videoDetailMap);
					Intent intent = new Intent(getContext(), VideoDetailActivity.class);
					intent.putExtra("TYPE_MEDIA_PLAYER", "TYPE_COMPLEX_MEDIA_PLAYER");
					getContext().startActivity(intent);
				}
				
			}
			
		});
		setListPullEnable();
		View list_bottom_line = LayoutInflater.from(getContext()).inflate(R.layout.list_bottom_line, null);
		video_list_lv.addFooterView(list_bottom_line);
		video_list_lv.setXListViewListener(new AutoLoadMoreListView.IAutoLoadMoreListViewListener() {
			
			@Override
			public void onRefresh() {
				// A refresh runs only when no fetch is in progress and isTimeToReflesh agrees.
				// Clearing mVideoList and the stored cache first makes the reply start a fresh
				// list from offset 0.
				if (!isRefreshing && !isLoading && isTimeToReflesh(video_list_lv)) {
					isRefreshing = true;	
					mVideoList = null;
					
					if (cacheAllVideoList != null) {
						cacheAllVideoList.clear();
						saveVideoListToLocal(0, cacheAllVideoList);
					}
					
					fetchVideoList(0, MSG_PAGE_SIZE);
				}
				else{
					// A refused refresh gets no response, so nothing would call showVideoList to
					// close the header. Instead it is closed here after 500 ms.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (video_list_lv != null) {
								video_list_lv.stopRefresh();
							}
						}
					}, 500);
				}
			}
			
			@Override
			public void onLoadMore() {
				if (isRefreshing || isLoading) {
					return;
				}

				// The offset is the number of videos already held: with 40 loaded, the next
				// request starts at 40. showVideoList clears isLoading when the reply is drawn.
				isLoading = true;					
				if(mVideoList != null){
					fetchVideoList(mVideoList.size(), MSG_PAGE_SIZE);
				}
				else{
					fetchVideoList(0, MSG_PAGE_SIZE);
				}
			}
			
		});
		
		final ImageButton video_scroll_to_top_ib = (ImageButton)contentView.findViewById(R.id.video_scroll_to_top_ib);
		video_scroll_to_top_ib.setOnClickListener(new View.OnClickListener() {

			@Override
			@SuppressLint("NewApi")
			public void onClick(View v) {
				if (video_list_lv != null) {
					video_list_lv.setSelection(0);
				}
			}
			
		});
		
		ObjectAnimator scaleXIn = ObjectAnimator.ofFloat(video_scroll_to_top_ib, "scaleX", 0, 1.1f, 0.9f, 1);
		ObjectAnimator scaleYIn = ObjectAnimator.ofFloat(video_scroll_to_top_ib, "scaleY", 0, 1.1f, 0.9f, 1);
		scaleXIn.setDuration(1000);
		scaleYIn.setDuration(1000);
		final AnimatorSet scaleIn = new AnimatorSet();
		scaleIn.playTogether(scaleXIn, scaleYIn);
		
		ObjectAnimator scaleXOut = ObjectAnimator.ofFloat(video_scroll_to_top_ib, "scaleX", 1, 0);
		ObjectAnimator scaleYOut = ObjectAnimator.ofFloat(video_scroll_to_top_ib, "scaleY", 1, 0);
		scaleXOut.setDuration(500);
		scaleYOut.setDuration(500);
		final AnimatorSet scaleOut = new AnimatorSet();
		scaleOut.playTogether(scaleXOut, scaleYOut);
		
		// The tag records whether the button is shown. Each animation then starts once per
		// crossing of the threshold, not on every scroll event.
		video_scroll_to_top_ib.setTag(false);
		
		video_list_lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				boolean isShowing = TypeUtil.getBoolean(video_scroll_to_top_ib.getTag(), false);
				// The button scales in once the first visible row index reaches 5 and scales out
				// below that. Header rows count in firstVisibleItem.
				if (firstVisibleItem >= 5) { 
					if (!isShowing) {
						video_scroll_to_top_ib.setVisibility(View.VISIBLE);
						scaleIn.start();
						video_scroll_to_top_ib.setTag(true);
					}	
				} else {
					if (isShowing) {
						scaleOut.start();
						video_scroll_to_top_ib.setTag(false);
					}
				}
			}
		});
	}
	
	/**
	 * The subscribe list always refreshes. Other types compare now with the list's stored refresh
	 * time through isTimeToRefresh. No stored time means refresh; an unparsable time or a null
	 * list view leaves false, so the refresh is refused.
	 */
	private boolean isTimeToReflesh(AutoLoadMoreListView mListView) {
		boolean isTime = false;
		if (currentListType == TYPE_MY_SUBSCRIBE_LIST) {
			isTime = true;
		} else {
			if (mListView != null) {
				String oldTimeStr = mListView.getRefreshTime();
				if (oldTimeStr != null && !TextUtils.isEmpty(oldTimeStr)) {
					try {
						Date oldDate = CommonConstant.refreshTimeFormat.parse(oldTimeStr);
						Date newDate = new Date();
						isTime = mListView.isTimeToRefresh(newDate, oldDate);
					} catch (ParseException e) {
						e.printStackTrace();
					}
				} else {
					isTime = true;
				}
			}	
		}
		return isTime;
	}

	@Override
	public void getDataList() {
		super.getDataList();
		
		// A request is made only when nothing is loaded. A list already filled from the cache
		// needs no request here.
		if (mVideoList == null || mVideoList.size() <= 0) {
			fetchVideoList(0);
		}
	}
	
	/**
	 * 刷新整个视频列表
	 */
	@Override
	public void refreshVideoList() {
		super.refreshVideoList();
		// With mVideoList cleared, fetchVideoList(0) shows the loading container and requests,
		// unless a request is already pending.
		video_list_lv.setVisibility(View.GONE);
		
		mVideoList = null;
		
		if (cacheAllVideoList != null) {
			cacheAllVideoList.clear();
			saveVideoListToLocal(0, cacheAllVideoList);
		}
		
		fetchVideoList(0);
	}
	
	@Override
	public void refreshVideoListWithouRequest() {
		// This can still send a request: with no videos loaded and nothing pending,
		// fetchVideoList(0) starts one. Otherwise it only redraws the current list.
		super.refreshVideoListWithouRequest();
		
		fetchVideoList(0);

	}
	
	/**
	 * 在详情页更新某个目标视频的信息（收藏、分享等）
	 * @param videoBundle
	 */
	@Override
	public void onVideoInfoUpdate(Bundle videoBundle) {
		super.onVideoInfoUpdate(videoBundle);
		
		// Bundle.getInt returns 0 for a missing key, so absent counts become 0 and pass the >= 0
		// checks below.
		if (videoBundle != null) {
			String videoId = videoBundle.getString("video_id");
			String partnerId = videoBundle.getString("partner_id");
			int repostCount = videoBundle.getInt("reposts_count");
			int likeCount = videoBundle.getInt("likes_count");
			int favouritesCount = videoBundle.getInt("favourites_count");
			int partnerFollowCount = videoBundle.getInt("follows_count");
			if (mVideoList != null && mVideoList.size() > 0) {
				for (int i = 0; i < mVideoList.size(); i++) {
					Map<String, Object> videoMap = mVideoList.get(i);
					if (videoMap != null) {
						String mVideoId = videoMap.get("id").toString();
						// The video id and the partner id are matched separately. One update can
						// change one video's counts and also the follower count on every listed
						// video from that partner.
						if (Validator.isIdValid(mVideoId) && Validator.isIdValid(videoId) && mVideoId.equals(videoId)) {
							if (repostCount >= 0) {
								videoMap.put("reposts_count", repostCount);
							}
							if (likeCount >= 0) {
								Log.i("cth", "likeCount = " + likeCount);
								videoMap.put("likes_count", likeCount);
							}
							if (favouritesCount >= 0) {
								Log.i("cth", "favouritesCount = " + favouritesCount);
								videoMap.put("favourites_count", favouritesCount);
							}
						} 
						
						Map<String, Object> partnerMap = TypeUtil.getMap(videoMap.get("partner"));
						if (partnerMap != null) {
							String mPartnerId = partnerMap.get("id").toString();
							if (Validator.isIdValid(mPartnerId) && Validator.isIdValid(partnerId)) {
								if (mPartnerId.equals(partnerId)) {
									if (partnerFollowCount >= 0) {
										partnerMap.put("follows_count", partnerFollowCount);
									}
								}
							}
						}

					}
				}
			} 
			
			// Repeats the same matching over the unfiltered cache list. Maps that both lists share
			// receive the same values again.
			if (cacheAllVideoList != null && cacheAllVideoList.size() > 0) {
				for (int i = 0; i < cacheAllVideoList.size(); i++) {
					Map<String, Object> videoMap = cacheAllVideoList.get(i);
					if (videoMap != null) {
						String mVideoId = videoMap.get("id").toString();
						if (Validator.isIdValid(mVideoId) && Validator.isIdValid(videoId) && mVideoId.equals(videoId)) {
							videoMap.put("reposts_count", repostCount);
							videoMap.put("likes_count", likeCount);
							videoMap.put("favourites_count", favouritesCount);
						} 
						
						Map<String, Object> partnerMap = TypeUtil.getMap(videoMap.get("partner"));
						if (partnerMap != null) {
							String mPartnerId = partnerMap.get("id").toString();
							if (Validator.isIdValid(mPartnerId) && Validator.isIdValid(partnerId)) {
								if (mPartnerId.equals(partnerId)) {
									partnerMap.put("follows_count", partnerFollowCount);
								}
							}
						}

					}
				}
			}
		}
		
	}
	
	@Override
	public void filterList(int filterType, String condition) {
		// Type 0 clears the filter and also drops cacheAllVideoList, so the next unfiltered reply
		// rebuilds it from scratch. Type 2 keeps the unfiltered cache. Other values do nothing.
		// Resetting isLoadingData lets the new first-page fetch start even while an older request
		// is outstanding.
		switch (filterType) {
			case 0: {
				isFilterState = false;
				categoryID = condition;
				mVideoList = null;
				cacheAllVideoList = null;
				isLoadingData = false;
				dropPendingResults();
				fetchVideoList(0);
				break;
			}
			case 2:{
				isFilterState = true;
				categoryID = condition;
				mVideoList = null;
				isLoadingData = false;
				dropPendingResults();
				fetchVideoList(0);
				break;
			}
		}
	}
	
	/**
	 * 获取视频列表
	 * @param offset - 偏移位置
	 */
	private void fetchVideoList(int offset) {
		// With videos already loaded this only redraws. Otherwise it shows the loading view and
		// requests, unless a first-page request is already pending.
		if (mVideoList != null && mVideoList.size() > 0) {
			Log.i("cth", "fetchVideoList:" + mVideoList.size());
			showVideoList();
		} else {
			if (!isLoadingData) {
				RelativeLayout video_loading_container_rl = (RelativeLayout)contentView.findViewById(R.id.xlistview_main_loading_container_rl);
				TextView no_record_tv = (TextView)contentView.findViewById(R.id.xlistview_main_no_record_tv);
				ImageView no_record_pic_iv = (ImageView)contentView.findViewById(R.id.xlistview_main_no_record_pic_iv);
				no_record_tv.setVisibility(View.GONE);
				no_record_pic_iv.setVisibility(View.GONE);
				// The empty-state views stay hidden while loading. showVideoList shows them if the
				// reply turns out empty.
				no_record_pic_iv.setImageResource(R.drawable.ic_no_record_home_page);
				
				video_loading_container_rl.setVisibility(View.VISIBLE);
				video_list_lv.setVisibility(View.GONE);
				fetchVideoList(offset, MSG_PAGE_SIZE);
			} 
		}
	}
	
	/**
	 * 获取视频列表
	 * @param offset - 偏移位置
	 * @param page_size - 每页数量
	 */
	private void fetchVideoList(int offset, int page_size){
		// This flag is cleared in showVideoList and on a filter change, so every path that starts a
		// fetch must end there, or the one-argument fetchVideoList will never request again.
		isLoadingData = true;
		CommonRequest fetchVideoRequest;
		if (videoNetworkRequest != null) {
			fetchVideoRequest = videoNetworkRequest.getNetworkRequest(offset, page_size);
			// A null request from the builder ends loading at once through showVideoList, which
			// also resets the busy flags.
			if (fetchVideoRequest == null) {
				showVideoList();
				return;
			}
		} else {
			fetchVideoRequest = new CommonRequest();
			fetchVideoRequest.setRequestApiName("/video/fetch");
			fetchVideoRequest.setRequestID("REQUEST_ID_VIDEO_FETCH");
			fetchVideoRequest.addRequestParam("offset", offset);
			fetchVideoRequest.addRequestParam("page_size", page_size);
			fetchVideoRequest.addRequestParam("sort_types", "desc");
			fetchVideoRequest.addRequestParam("sort_fields", "created_at");
			fetchVideoRequest.addRequestParam("status", APIKey.VIDEO_AVAILABLE);
		}
		
		if(isFilterState){
			List<String> categoryIDList=new ArrayList<String>();
			categoryIDList.add(categoryID);
			fetchVideoRequest.addRequestParam("category_id", categoryIDList);
		}
		// The filter state travels with the request, so the reply handler uses the state at send
		// time, not the current field. A filtered reply that arrives after the filter is cleared
		// still stays out of the cache.
		fetchVideoRequest.addAdditionalArg("category_id",isFilterState);
		addRequestAsyncTask(fetchVideoRequest);
	}
	
	private void showVideoList() {
		setListPullEnable();
		
		TextView video_no_record_tv = (TextView)contentView.findViewById(R.id.xlistview_main_no_record_tv);
		ImageView video_no_record_pic_iv = (ImageView)contentView.findViewById(R.id.xlistview_main_no_record_pic_iv);
		
		// Only the subscribe list changes its empty-state text, and the text depends on login
		// state.
		if (currentListType == TYPE_MY_SUBSCRIBE_LIST) {
			if (MyApplication.getInstance(getContext()).isLogon()) {
				video_no_record_tv.setText("暂无订阅视频，快去订阅吧");  //TODO：添加资源外化
			} else {
				video_no_record_tv.setText("需登录才能看到我关注的视频");  //TODO：添加资源外化
			}
		}
		
		// One adapter is built per mVideoList. The reply handler nulls the adapter whenever it
		// creates a new list, so the new list gets a new adapter; otherwise the existing one is
		// notified.
		if (mVideoList != null && mVideoList.size() > 0) {
			if (videoListAdapter == null) {
				videoListAdapter = new VideoHomeAdapter(getContext(), mVideoList);
				video_list_lv.setAdapter(videoListAdapter);
			} else {
				videoListAdapter.notifyDataSetChanged();
			}	
			video_list_lv.setVisibility(View.VISIBLE);
			video_no_record_tv.setVisibility(View.GONE);
			video_no_record_pic_iv.setVisibility(View.GONE);
		} else {
			video_list_lv.setVisibility(View.GONE);
			video_no_record_tv.setVisibility(View.VISIBLE);
			video_no_record_pic_iv.setVisibility(View.VISIBLE);
		}
		
		RelativeLayout loading_container_rl = (RelativeLayout)contentView.findViewById(R.id.xlistview_main_loading_container_rl);
		loading_container_rl.setVisibility(View.GONE);
		
		// Runs after every reply, successful or not, so the refresh and load-more indicators stop
		// and all three busy flags reset.
		video_list_lv.stopRefresh();
		video_list_lv.stopLoadMore();
		isRefreshing = false;
		isLoading = false;
		isLoadingData = false;	
	}
	
	@Override
	protected void onResponseAsyncTaskRender(Map<String, Object> result, String requestID, Map<String, Object> additionalArgsMap) {
		// Any failure, such as a null result, a nonzero status, or a missing result or videos
		// field, still reaches showVideoList. That redraws the current or empty list and clears
		// the busy flags.
		if (result != null) {
			if ("REQUEST_ID_VIDEO_FETCH".equals(requestID)) {
				int status = TypeUtil.getInteger(result.get("status"), -1);
				if (status == 0) {
					Map<String, Object> resultMap = TypeUtil.getMap(result.get("result"));
					if (resultMap != null) {
						// A missing value becomes 0, which turns load-more off.
						toBeContinued = TypeUtil.getInteger(resultMap.get("to_be_continued"), 0);
						List<Map<String, Object>> videoTmpList = TypeUtil.getList(resultMap.get("videos"));
						if (videoTmpList != null) {
							if (mVideoList == null) {
								mVideoList = new ArrayList<Map<String, Object>>();
								videoListAdapter = null;
							}
							
							if (cacheAllVideoList == null) {
								cacheAllVideoList = new ArrayList<Map<String, Object>>();
							}
							
							boolean isFilter = false;
							if (additionalArgsMap != null) {
								isFilter = TypeUtil.getBoolean(additionalArgsMap.get("category_id"), false);
							}
							
							// Filtered pages never reach the cache, so the stored list holds only
							// unfiltered videos.
							if (!isFilter) {
								cacheAllVideoList.addAll(videoTmpList);
								saveVideoListToLocal(toBeContinued, cacheAllVideoList);
							}
							
							mVideoList.addAll(videoTmpList);
						}
						// The time is stamped only when status is 0 and a result map is present.
						// isTimeToReflesh later parses it with the same format.
						video_list_lv.setRefreshTime(CommonConstant.refreshTimeFormat.format(new Date()));
					}
				}
			} else if ("REQUEST_ID_VIDEO_SUBSCRIBELIST".equals(requestID)){
			}
		}
		showVideoList();
	}
	
	public VideoNetworkRequest getVideoNetworkRequest() {
		return videoNetworkRequest;
	}

	public void setVideoNetworkRequest(VideoNetworkRequest videoNetworkRequest) {
		this.videoNetworkRequest = videoNetworkRequest;
	}
	
	/**
	 * Called on every redraw, so load-more follows the latest toBeContinued from the cache or the
	 * server.
	 */
	private void setListPullEnable() {
		if (video_list_lv != null) {
			if (1 == toBeContinued) {
				video_list_lv.setPullLoadEnable(true);
			} else {
				video_list_lv.setPullLoadEnable(false);
			}
		}
	}

}
