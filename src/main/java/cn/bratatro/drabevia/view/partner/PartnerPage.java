/*
 * Shows one of four partner lists (followed, chosen, hot, latest) in a pull-to-refresh, load-more
 * list, seeding it from the shared DataCacheEntity and extending it page by page from the server.
 * Each request goes through fetchPartnerList, either as the built-in "/partner/fetch" call or one
 * supplied by a PartnerNetworkRequest, and its response arrives in onResponseAsyncTaskRender,
 * which appends rows and always ends in showPartnerList. That method redraws the list or the empty
 * view and clears the isRefreshing, isLoading and isLoadingData flags that keep requests from
 * overlapping. mPartnerList is what is shown; cacheAllPartnerList is the unfiltered copy written
 * back to the cache.
 */
package cn.bratatro.drabevia.view.partner;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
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
import cn.bratatro.drabevia.activity.PartnerDetailActivity2;
import cn.bratatro.drabevia.adapter.PartnerAdapter;
import cn.bratatro.drabevia.constant.APIKey;
import cn.bratatro.drabevia.entity.DataCacheEntity;

import com.drabevia.android.app.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 专家/机构列表子页面
 */

public class PartnerPage extends PartnerBasePage {
	/**
	 * List kinds passed to the constructor; each selects its own getter and setter pair in
	 * DataCacheEntity.
	 */
	public static final int TYPE_MY_FOLLOW_LIST = 0;
	public static final int TYPE_CHOSEN_LIST = 1;
	public static final int TYPE_HOT_LIST = 2;
	public static final int TYPE_LATEST_LIST = 3;
	/**
	 * Fixed after construction; decides the cache slot, the empty-view text and whether follow
	 * flags are recorded.
	 */
	private int currentListType = TYPE_MY_FOLLOW_LIST;
	private View contentView;
	private AutoLoadMoreListView partner_list_lv;
	/**
	 * Rows on screen, which may be filtered; null means nothing is loaded yet, and the next
	 * response then builds a new list.
	 */
	private List<Map<String, Object>> mPartnerList;
	private PartnerAdapter partnerListAdapter;
	// 记录是否是筛选状态，筛选状态时不限制刷新时间
	private boolean isFilterState = false;
	/**
	 * Set by each request and read by its response: only unfiltered pages are added to
	 * cacheAllPartnerList and saved.
	 */
	private boolean isCacheData = true;
	private String categoryCondition;
	/**
	 * 1 sends categoryCondition as "city", 2 as "category_id"; any other value adds no parameter.
	 */
	private int categoryType = 0;
	// 是否刷新中
	private boolean isRefreshing = false;
	// 是否加载中
	private boolean isLoading = false;
	// 是否正在请求加载数据
	private boolean isLoadingData = false;
	/**
	 * Separate copy of the unfiltered rows. Filtered responses never touch it, so clearing a
	 * filter can restore the cached list.
	 */
	private List<Map<String, Object>> cacheAllPartnerList;
	/* 0:没有后序页了，1:还有后续页 */
	private int toBeContinued = 0;

	/**
	 * When set, it builds every request; filter parameters are still added to what it returns.
	 */
	private PartnerNetworkRequest partnerNetworkRequest;

	/**
	 * Reads the cache first and builds the views second, because showPartnerList needs
	 * contentView. It shows cached rows but sends no request.
	 */
	public PartnerPage(Context pContext, int pType) {
		super(pContext);
		this.currentListType = pType;
		getPartnerListFromLocal();
		initUI();
		if (mPartnerList != null && mPartnerList.size() > 0) {
			showPartnerList();
		}
	}

	/**
	 * The request source is set only after construction. This works because the first constructor
	 * never sends a request.
	 */
	public PartnerPage(Context pContext, int pType, PartnerNetworkRequest pNetworkRequest) {
		this(pContext, pType);
		// 从外部获取网络请求
		partnerNetworkRequest = pNetworkRequest;
	}

	/**
	 * mPartnerList becomes whatever list the cache getter returns. toBeContinued is restored with
	 * it, so load-more works without a first request.
	 */
	private void getPartnerListFromLocal() {
		DataCacheEntity mDataScacheEntity = DataCacheEntity.getInstance();
		switch (currentListType) {
			case TYPE_MY_FOLLOW_LIST :
				mPartnerList = mDataScacheEntity.getMyPartnerList();
				toBeContinued = mDataScacheEntity.getMyPartnerListToBeContinued();
				break;
			case TYPE_CHOSEN_LIST :
				mPartnerList = mDataScacheEntity.getPartnerChosenList();
				toBeContinued = mDataScacheEntity.getPartnerChosenListToBeContinued();
				break;
			case TYPE_HOT_LIST :
				mPartnerList = mDataScacheEntity.getPartnerHotList();
				toBeContinued = mDataScacheEntity.getPartnerHotListToBeContinued();
				break;
			case TYPE_LATEST_LIST :
				mPartnerList = mDataScacheEntity.getPartnerLatestList();
				toBeContinued = mDataScacheEntity.getPartnerLatestListToBeContinued();
				break;
		}

		// When the cache is empty, cacheAllPartnerList keeps its previous value, which may be
		// null.
		if (mPartnerList != null && mPartnerList.size() > 0) {
			cacheAllPartnerList = new ArrayList<Map<String, Object>>();
			cacheAllPartnerList.addAll(mPartnerList);
		}
	}

	/**
	 * mTobeContinued is stored with the list so that getPartnerListFromLocal can restore the
	 * load-more state.
	 */
	private void savePartnerListToLocal(int mTobeContinued, List<Map<String, Object>> mList) {
		DataCacheEntity mDataScacheEntity = DataCacheEntity.getInstance();
		switch (currentListType) {
			case TYPE_MY_FOLLOW_LIST :
				mDataScacheEntity.setMyPartnerList(mTobeContinued, mList);
				break;
			case TYPE_CHOSEN_LIST :
				mDataScacheEntity.setPartnerChosenList(mTobeContinued, mList);
				break;
			case TYPE_HOT_LIST :
				mDataScacheEntity.setPartnerHotList(mTobeContinued, mList);
				break;
			case TYPE_LATEST_LIST :
				mDataScacheEntity.setPartnerLatestList(mTobeContinued, mList);
				break;
		}
	}

	private void initUI() {
		contentView = LayoutInflater.from(getContext()).inflate(R.layout.view_partner, null);
		LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		this.addView(contentView, ll);

		RelativeLayout contentView_rl = (RelativeLayout) contentView.findViewById(R.id.view_partner_main);
		partner_list_lv = (AutoLoadMoreListView) contentView_rl.findViewById(R.id.xlistview_main_list_xlv);
		partner_list_lv.setDividerHeight(0);
		partner_list_lv.setPullRefreshEnable(true);
		partner_list_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Header rows count in the click position. With one header, a click at position 3
				// opens mPartnerList.get(2); clicks on headers or the footer give an index outside
				// the list and are ignored.
				position -= ((ListView) parent).getHeaderViewsCount();
				if (mPartnerList != null && position >= 0 && position < mPartnerList.size()) {
					Map<String, Object> partner_map = mPartnerList.get(position);
					// A row without "type" is treated as 1. Type 1 opens a partner detail and type
					// 4 an organisation detail; any other type starts the activity with no detail
					// type.
					int type = TypeUtil.getInteger(partner_map.get("type"), Integer.valueOf(1));
					// The tapped row's map is stored on the application object before the detail
					// activity starts.
					MyApplication.getInstance(getContext()).setPartnerDetailMap(partner_map);
					
					Intent detailIntent = new Intent(getContext(), PartnerDetailActivity2.class);
					if (1 == type) {
						detailIntent.putExtra(PartnerDetailActivity2.KEY_DETAIL_TYPE, PartnerDetailActivity2.DETAIL_TYPE_PARTNER);
						
					}else if (4 == type) {
						detailIntent.putExtra(PartnerDetailActivity2.KEY_DETAIL_TYPE, PartnerDetailActivity2.DETAIL_TYPE_PARTNER_ORG);
					}
					getContext().startActivity(detailIntent);
				}

			}
		});

		// Called before any response so that cached data with toBeContinued 1 can already load
		// more.
		setListPullEnable();

		View list_bottom_line = LayoutInflater.from(getContext()).inflate(R.layout.list_bottom_line, null);
		partner_list_lv.addFooterView(list_bottom_line);

		partner_list_lv.setXListViewListener(new AutoLoadMoreListView.IAutoLoadMoreListViewListener() {

			@Override
			public void onRefresh() {
				// A refresh runs only when no refresh or load-more is pending and the refresh
				// interval has passed; the filter state bypasses the interval.
				if (!isRefreshing && !isLoading && isTimeToRefresh(partner_list_lv)) {
					isRefreshing = true;
					// The response replaces the list; a failed refresh keeps it.
					if (cacheAllPartnerList != null) {
						cacheAllPartnerList.clear();
						savePartnerListToLocal(0, cacheAllPartnerList);
					}
					// Always starts at offset 0; the response then starts a new list because
					// isRefreshing is true.
					fetchPartnerList(0, 10);
				} else {
					// A declined refresh still has to close its pull header. It is closed after
					// 500 ms because no response will arrive to reach showPartnerList.
					Handler mHandler = new Handler();
					Runnable r = new Runnable() {
						@Override
						public void run() {
							if (partner_list_lv != null) {
								partner_list_lv.stopRefresh();
							}
						}
					};
					mHandler.postDelayed(r, 500);
				}
			}

			@Override
			public void onLoadMore() {
				if (!isRefreshing && !isLoading) {
					isLoading = true;
					if (mPartnerList != null) {
						// The next page starts after the rows already shown: with 20 rows, the
						// request asks for offset 20 and 10 rows.
						fetchPartnerList(mPartnerList.size(), 10);
					} else {
						fetchPartnerList(0, 10);
					}
				}
			}
		});
	}

	/**
	 * 是否满足刷新时间
	 * 
	 * @param mListView
	 * 
	 */
	private boolean isTimeToRefresh(AutoLoadMoreListView mListView) {
		// Returns true in filter state or when the list has no stored refresh time. It returns
		// false when the list view is null or the stored time fails to parse with
		// refreshTimeFormat.
		boolean isTime = false;
		if (isFilterState) {
			isTime = true;
		} else if (mListView != null) {
			String oldTimeStr = mListView.getRefreshTime();
			if (oldTimeStr != null && !TextUtils.isEmpty(oldTimeStr)) {
				try {
					// The stored time is the text set by setRefreshTime after each successful
					// response, so it uses the same format.
					Date oldDate = CommonConstant.refreshTimeFormat.parse(oldTimeStr);
					Date newDate = new Date();
					isTime = mListView.isTimeToRefresh(newDate, oldDate);
				} catch (ParseException pe) {
					pe.printStackTrace();
				}
			} else {
				isTime = true;
			}
		}
		return isTime;
	}

	@Override
	public void getDataList() {
		super.getDataList();
		// 非筛选状态且列表为空时请求数据
		if (!isFilterState && (mPartnerList == null || mPartnerList.size() <= 0)) {
			// The loading overlay stays visible until showPartnerList hides it. That happens
			// either right away for cached rows or when the response arrives.
			RelativeLayout partner_loading_container_rl = (RelativeLayout) contentView.findViewById(R.id.xlistview_main_loading_container_rl);
			partner_loading_container_rl.setVisibility(View.VISIBLE);
			fetchPartnerList(0);
		}
	}

	/**
	 * 按条件过滤列表
	 * 
	 * @param pCategoryType
	 * @param pCategoryCondition
	 * 
	 */
	@Override
	public void filterList(int pCategoryType, String pCategoryCondition) {
		super.filterList(pCategoryType, pCategoryCondition);
		this.categoryType = pCategoryType;
		this.categoryCondition = pCategoryCondition;
		// The old rows are hidden and the spinner is shown until the filtered response reaches
		// showPartnerList.
		if (partner_list_lv != null) {
			partner_list_lv.setVisibility(View.GONE);
		}
		RelativeLayout partner_loading_container_rl = (RelativeLayout) contentView.findViewById(R.id.xlistview_main_loading_container_rl);
		partner_loading_container_rl.setVisibility(View.VISIBLE);
		TextView partner_no_record_tv = (TextView) contentView.findViewById(R.id.xlistview_main_no_record_tv);
		partner_no_record_tv.setVisibility(View.GONE);
		ImageView partner_no_record_pic_iv = (ImageView) contentView.findViewById(R.id.xlistview_main_no_record_pic_iv);
		partner_no_record_pic_iv.setVisibility(View.GONE);
		partner_no_record_pic_iv.setImageResource(R.drawable.ic_no_record_partner);
		// With mPartnerList null, the response creates a new list instead of appending to the
		// previous filter's rows.
		mPartnerList = null;
		// A request still in flight belongs to the previous filter and its response is dropped,
		// so it no longer blocks a new request.
		isLoadingData = false;
		dropPendingResults();
		// A non-empty condition always queries the server from offset 0, without a refresh
		// interval and without saving to the cache.
		if (!TextUtils.isEmpty(pCategoryCondition)) {
			isFilterState = true;
			fetchPartnerList(0, 10);
		} else {
			isFilterState = false;
			// Clearing the filter reloads the cached unfiltered rows. The adapter is dropped so
			// that showPartnerList binds a new one to that list, and a request is sent only when
			// the cache is empty.
			getPartnerListFromLocal();
			partnerListAdapter = null;
			fetchPartnerList(0);
		}
	}

	/**
	 * 请求数据
	 * 
	 * @param offset
	 */
	private void fetchPartnerList(int offset) {
		// Rows already present are simply shown, so no request is sent.
		if (mPartnerList != null && mPartnerList.size() > 0) {
			showPartnerList();
		} else {
			// Only one request is sent at a time. isLoadingData is cleared in showPartnerList,
			// which every current response reaches, and by a filter change.
			if (!isLoadingData) {
				TextView partner_no_record_tv = (TextView) contentView.findViewById(R.id.xlistview_main_no_record_tv);
				ImageView partner_no_record_pic_iv = (ImageView) contentView.findViewById(R.id.xlistview_main_no_record_pic_iv);
				partner_no_record_tv.setVisibility(View.GONE);
				partner_no_record_pic_iv.setVisibility(View.GONE);
				partner_no_record_pic_iv.setImageResource(R.drawable.ic_no_record_partner);
				fetchPartnerList(offset, 10);
			}
		}
	}

	/**
	 * 请求数据
	 * 
	 * @param offset
	 * @param page_size
	 */
	private void fetchPartnerList(int offset, int page_size) {
		// Set before the request is built. The null-request path below clears it at once through
		// showPartnerList.
		isLoadingData = true;

		CommonRequest fetchPartnerRequest;
		if (partnerNetworkRequest != null) {
			// 如果获取到网络请求
			fetchPartnerRequest = partnerNetworkRequest.sendRequest(offset, page_size);
			// A null request from PartnerNetworkRequest means nothing is sent. The list is redrawn
			// as it is, which also resets every loading flag.
			if (fetchPartnerRequest == null) {
				showPartnerList();
				return;
			}
		} else {
			fetchPartnerRequest = new CommonRequest();
			fetchPartnerRequest.setRequestApiName("/partner/fetch");
			fetchPartnerRequest.setRequestID("REQUEST_ID_PARTNER_FETCH");
			fetchPartnerRequest.addRequestParam("offset", offset);
			fetchPartnerRequest.addRequestParam("page_size", page_size);
			fetchPartnerRequest.addRequestParam("sort_types", "desc");
			fetchPartnerRequest.addRequestParam("sort_fields", "created_at");
			fetchPartnerRequest.addRequestParam("status", APIKey.PARTNER_AVAILABLE);
		}

		// categoryCondition drives both the request parameters and isCacheData. An empty or null
		// condition means an unfiltered request.
		if (!TextUtils.isEmpty(categoryCondition)) {
			switch (categoryType) {
				case 1 :
					fetchPartnerRequest.addRequestParam("city", categoryCondition);
					break;
				case 2 :
					fetchPartnerRequest.addRequestParam("category_id", categoryCondition);
					break;
			}
			isCacheData = false;
		} else {
			isCacheData = true;
		}
		addRequestAsyncTask(fetchPartnerRequest);
	}

	/**
	 * 显示结果
	 */
	private void showPartnerList() {
		// Pull-to-load is set from toBeContinued on each redraw, so it follows the latest
		// response.
		setListPullEnable();

		TextView partner_no_record_tv = (TextView) contentView.findViewById(R.id.xlistview_main_no_record_tv);
		ImageView partner_no_record_pic_iv = (ImageView) contentView.findViewById(R.id.xlistview_main_no_record_pic_iv);
		/* 非登陆状态，显示提示登陆 */
		if (this.currentListType == TYPE_MY_FOLLOW_LIST) {
			// Only the followed list changes its empty-view text, and the login state decides
			// which text is shown.
			if (MyApplication.getInstance(getContext()).isLogon()) {
				partner_no_record_tv.setText("暂未关注专家或机构");
			} else {
				partner_no_record_tv.setText("需登录才能看到我关注的专家");
			}
		}
		if (mPartnerList != null && mPartnerList.size() > 0) {
			// The adapter is bound to one list object and reused while mPartnerList stays the same
			// object. It is rebuilt when the response code or filterList sets it to null.
			if (partnerListAdapter == null) {
				partnerListAdapter = new PartnerAdapter(getContext(), mPartnerList);
				partner_list_lv.setAdapter(partnerListAdapter);
			} else {
				partnerListAdapter.notifyDataSetChanged();
			}
			partner_list_lv.setVisibility(View.VISIBLE);
			partner_no_record_tv.setVisibility(View.GONE);
			partner_no_record_pic_iv.setVisibility(View.GONE);
		} else {
			partner_list_lv.setVisibility(View.GONE);
			partner_no_record_tv.setVisibility(View.VISIBLE);
			partner_no_record_pic_iv.setVisibility(View.VISIBLE);
		}
		RelativeLayout partner_loading_container_rl = (RelativeLayout) contentView.findViewById(R.id.xlistview_main_loading_container_rl);
		partner_loading_container_rl.setVisibility(View.GONE);
		// Both indicators are stopped whatever triggered the redraw, so no pull header or footer
		// stays spinning.
		partner_list_lv.stopRefresh();
		partner_list_lv.stopLoadMore();
		isRefreshing = false;
		isLoading = false;
		isLoadingData = false;
	}

	@Override
	protected void onResponseAsyncTaskRender(Map<String, Object> resultMap, String request_id, Map<String, Object> requestParamMap) {
		if (resultMap != null) {
			if ("REQUEST_ID_PARTNER_FETCH".equals(request_id)) {
				// A missing status is read as -1. Only 0 is handled, and every other status leaves
				// the rows unchanged.
				int errorno = TypeUtil.getInteger(resultMap.get("status"), Integer.valueOf(-1));
				TypeUtil.getString(resultMap.get("message"), "");
				switch (errorno) {
					case 0 :
						Map<String, Object> partnerResultMap = TypeUtil.getMap(resultMap.get("result"));
						if (partnerResultMap != null) {
							// A missing flag defaults to 0, so load-more stays off unless the
							// server returns 1.
							toBeContinued = TypeUtil.getInteger(partnerResultMap.get("to_be_continued"), Integer.valueOf(0));
							List<Map<String, Object>> partnerTmpList = TypeUtil.getList(partnerResultMap.get("partners"));
							// Rows of the followed list are marked as followed on the application
							// object before they are shown.
							if (currentListType == PartnerPage.TYPE_MY_FOLLOW_LIST) {
								setPartnerHasFollow(partnerTmpList);
							}
							if (partnerTmpList != null) {
								// A new list object needs a new adapter, because the old adapter
								// still refers to the previous list. Nulling it makes
								// showPartnerList bind a fresh one. A refresh starts a new list.
								if (mPartnerList == null || isRefreshing) {
									mPartnerList = new ArrayList<Map<String, Object>>();
									partnerListAdapter = null;
								}
								// Needed when the cache was empty at construction, so that
								// unfiltered pages have somewhere to collect.
								if (cacheAllPartnerList == null) {
									cacheAllPartnerList = new ArrayList<Map<String, Object>>();
								}
								if (mPartnerList == cacheAllPartnerList) {
									// 不清空列表数据
								}
								// Both lists receive the same map objects from partnerTmpList, so
								// later edits to a row are seen through both.
								mPartnerList.addAll(partnerTmpList);
								// The whole accumulated unfiltered list is saved with the new
								// toBeContinued. After pages of 10 and 10, the cache holds 20
								// rows.
								if (isCacheData) {
									cacheAllPartnerList.addAll(partnerTmpList);
									savePartnerListToLocal(toBeContinued, cacheAllPartnerList);
								}
							}
							// Recorded only when a result map is present; isTimeToRefresh measures
							// the interval from this time.
							partner_list_lv.setRefreshTime(CommonConstant.refreshTimeFormat.format(new Date()));
						}
						break;
					case 1 :
					default :
						break;
				}
			}
		}
		// This is reached on any status, request id or null result of a current request, so loading
		// views and flags are always reset.
		showPartnerList();
	}

	/**
	 * Only ids that pass Validator.isIdValid are recorded; null rows and rows without "id" are
	 * skipped.
	 */
	private void setPartnerHasFollow(List<Map<String, Object>> partnerFollowList) {
		if (partnerFollowList != null) {
			for (Map<String, Object> partnerFollowMap : partnerFollowList) {
				if (partnerFollowMap != null) {
					if (partnerFollowMap != null) {
						String partnerId = TypeUtil.getString(partnerFollowMap.get("id"), "");
						if (Validator.isIdValid(partnerId)) {
							MyApplication.getInstance(getContext()).setPartnerHasFollow(partnerId, true);
						}
					}
				}
			}
		}
	}

	/**
	 * Lets a caller replace the default request. It receives the same offset and page size that
	 * paging computes.
	 */
	public interface PartnerNetworkRequest {
		public CommonRequest sendRequest(int offset, int pageSize);
	}

	public PartnerNetworkRequest getPartnerNetworkRequest() {
		return partnerNetworkRequest;
	}

	public void setPartnerNetworkRequest(PartnerNetworkRequest partnerNetworkRequest) {
		this.partnerNetworkRequest = partnerNetworkRequest;
	}

	private void setListPullEnable() {
		if (partner_list_lv != null) {
			// Only the value 1 allows load-more; 0 or any other value turns it off.
			if (1 == toBeContinued) {
				partner_list_lv.setPullLoadEnable(true);
			} else {
				partner_list_lv.setPullLoadEnable(false);
			}
		}
	}

	@Override
	public void updatePartnerLikeCount(String likePartnerId, int likesCount) {
		super.updatePartnerLikeCount(likePartnerId, likesCount);
		// Only the first row with a matching id is updated in each list. This keeps the count
		// current for a later redraw or cache save without sending a request.
		if (mPartnerList != null && mPartnerList.size() > 0) {
			for (int i = 0; i < mPartnerList.size(); i++) {
				Map<String, Object> partnerMap = mPartnerList.get(i);
				if (partnerMap != null) {
					String partnerId = partnerMap.get("id").toString();
					if (Validator.isIdValid(partnerId) && partnerId.equals(likePartnerId)) {
						partnerMap.put("likes_count", likesCount);
						break;
					}
				}
			}
		}
		// Rows in both lists can be the same map objects, so this second put may write an entry
		// that was already updated.
		if (cacheAllPartnerList != null && cacheAllPartnerList.size() > 0) {
			for (int i = 0; i < cacheAllPartnerList.size(); i++) {
				Map<String, Object> partnerMap = cacheAllPartnerList.get(i);
				if (partnerMap != null) {
					String partnerId = partnerMap.get("id").toString();
					if (Validator.isIdValid(partnerId) && partnerId.equals(likePartnerId)) {
						partnerMap.put("likes_count", likesCount);
						break;
					}
				}
			}
		}
	}

	@Override
	public void refreshPartnerList() {
		super.refreshPartnerList();
		// The list is hidden and the spinner shown until the next response reaches
		// showPartnerList.
		RelativeLayout partner_loading_container_rl = (RelativeLayout) contentView.findViewById(R.id.xlistview_main_loading_container_rl);
		partner_loading_container_rl.setVisibility(View.VISIBLE);
		partner_list_lv.setVisibility(View.GONE);

		// 清空列表
		mPartnerList = null;
		// The cache is emptied and saved before the request, so a later construction finds no old
		// rows.
		if (cacheAllPartnerList != null) {
			cacheAllPartnerList.clear();
			savePartnerListToLocal(0, cacheAllPartnerList);
		}
		// mPartnerList is null here, so this sends a request from offset 0 unless one is already
		// pending.
		fetchPartnerList(0);
	}

	@Override
	public void removeFollowPartner(String removePartnerId) {
		super.removeFollowPartner(removePartnerId);
		// 只有在我的关注的情况下取消关注，才执行有效操作
		if (currentListType == PartnerPage.TYPE_MY_FOLLOW_LIST) {
			// Removes the first matching row from the shown list and, separately, from the cached
			// copy.
			if (mPartnerList != null && mPartnerList.size() > 0) {
				for (int i = 0; i < mPartnerList.size(); i++) {
					Map<String, Object> partnerMap = mPartnerList.get(i);
					if (partnerMap != null) {
						String partnerId = partnerMap.get("id").toString();
						if (Validator.isIdValid(partnerId) && partnerId.equals(removePartnerId)) {
							mPartnerList.remove(i);
							break;
						}
					}
				}
			}
			if (cacheAllPartnerList != null && cacheAllPartnerList.size() > 0) {
				for (int i = 0; i < cacheAllPartnerList.size(); i++) {
					Map<String, Object> partnerMap = cacheAllPartnerList.get(i);
					if (partnerMap != null) {
						String partnerId = partnerMap.get("id").toString();
						if (Validator.isIdValid(partnerId) && partnerId.equals(removePartnerId)) {
							cacheAllPartnerList.remove(i);
							break;
						}
					}
				}
			}
		}
		// Runs for every list type. If the last followed partner was removed, the empty view
		// appears; it also clears the loading flags.
		showPartnerList();
	}

}
