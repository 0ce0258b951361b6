/*
 * Shows the followed circles of the signed-in user in a list with pull-to-refresh and auto
 * load-more. It takes rows from the DataCacheEntity singleton when they are cached and otherwise
 * sends paged requests to "/section_favourite/fetch". The constructor loads the cache, builds the
 * views and starts the first fetch. Responses arrive in onResponseAsyncTaskRender, which appends
 * each entry's "section" map, updates toBeContinue, caches unfiltered results and ends in
 * showKSCircleList. That method switches between the list, loading and empty views and clears the
 * isRefreshing and isMoreDataLoading flags that keep refresh and load-more from overlapping.
 */
package cn.bratatro.drabevia.view.kscircle;

import android.content.Context;
import android.content.Intent;
import android.util.Pair;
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
import cn.bratatro.drabevia.activity.TopicKSCircleActivity;
import cn.bratatro.drabevia.adapter.KSCircleAdapter;
import cn.bratatro.drabevia.entity.DataCacheEntity;

import com.drabevia.android.app.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class KSCircleSelfPage extends KSCircleBasePage {

	private AutoLoadMoreListView ks_circle_list_xlv;
	private RelativeLayout ks_circle_loading_container_rl;
	private TextView ks_circle_no_record_tv;
	private ImageView ks_circle_no_record_pic_iv;

	/**
	 * Rows backing the adapter; null means nothing is loaded. The adapter wraps this same list
	 * instance, so appending in place plus notifyDataSetChanged shows new rows, while every path
	 * that replaces the list also nulls mKSCircleAdapter so a new adapter gets built.
	 */
	private List<Map<String, Object>> myKSCircleList;
	private KSCircleAdapter mKSCircleAdapter;
	private boolean isRefreshing = false;
	private boolean isMoreDataLoading = false;
	/**
	 * True only when the last cached or fetched page reported more data; it drives
	 * setPullLoadEnable.
	 */
	private boolean toBeContinue = false;

	/**
	 * When true, requests carry category_id and are flagged as filtered so their results are not
	 * written to the cache.
	 */
	private boolean isFilterState = false;
	private String categoryID = null;
	/**
	 * Fixed to the self page; it selects the cache slot, filters onUpdate calls and is sent to the
	 * topic screen.
	 */
	private int pageType = KSCircleBasePage.TYPE_SELF_PAGE;// 0-我的

	public KSCircleSelfPage(Context context) {
		super(context);
		// initOperation
		loadMyKSCircleListFromLocal(pageType);
		initUI();
		start();
	}

	/**
	 * Reads the cached list and its continuation flag for the given page type; an unmatched type
	 * leaves both fields unchanged.
	 */
	private void loadMyKSCircleListFromLocal(int type) {
		switch (type) {
		case KSCircleBasePage.TYPE_SELF_PAGE:// 0-我的
			myKSCircleList = DataCacheEntity.getInstance().getMyKSCircleList();
			toBeContinue = isToBeContinue(DataCacheEntity.getInstance().getMyKSCircleListToBeContinued());
			break;
		case KSCircleBasePage.TYPE_HOT_PAGE:// 1-最热,
			myKSCircleList = DataCacheEntity.getInstance().getKSCircleHotList();
			toBeContinue = isToBeContinue(DataCacheEntity.getInstance().getKSCircleHotListToBeContinued());
			break;
		case KSCircleBasePage.TYPE_LATEST_PAGE:// 2-最新
			myKSCircleList = DataCacheEntity.getInstance().getKSCircleLatestList();
			toBeContinue = isToBeContinue(DataCacheEntity.getInstance().getKSCircleLatestListToBeContinued());
			break;
		case KSCircleBasePage.TYPE_CHOICENESS_PAGE:// 3-精选
			myKSCircleList = DataCacheEntity.getInstance().getKSCircleChosenList();
			toBeContinue = isToBeContinue(DataCacheEntity.getInstance().getKSCircleChosenListToBeContinued());
			break;
		}
	}

	/**
	 * Mirror of the loader: stores the list together with the raw server flag, not the boolean, in
	 * the slot for the page type.
	 */
	private void saveMyKSCircleListToLocal(int type, int tempToBeContinued, List<Map<String, Object>> tempKSCircleList) {
		switch (type) {
		case KSCircleBasePage.TYPE_SELF_PAGE:// 0-我的
			DataCacheEntity.getInstance().setMyKSCircleList(tempToBeContinued, tempKSCircleList);
			break;
		case KSCircleBasePage.TYPE_HOT_PAGE:// 1-最热,
			DataCacheEntity.getInstance().setKSCircleHotList(tempToBeContinued, tempKSCircleList);
			break;
		case KSCircleBasePage.TYPE_LATEST_PAGE:// 2-最新
			DataCacheEntity.getInstance().setKSCircleLatestList(tempToBeContinued, tempKSCircleList);
			break;
		case KSCircleBasePage.TYPE_CHOICENESS_PAGE:// 3-精选
			DataCacheEntity.getInstance().setKSCircleChosenList(tempToBeContinued, tempKSCircleList);
			break;
		}
	}

	/**
	 * Records each row with a valid "id" as followed in app-wide state, keyed by the id's string
	 * form; null rows and invalid ids are skipped.
	 */
	private void saveMyFollowKSCircleToLocal(List<Map<String, Object>> myFollowKSCircleList) {
		for (Map<String, Object> tmpKSCircleMap : myFollowKSCircleList) {
			if (tmpKSCircleMap != null) {
				Object sectionID = tmpKSCircleMap.get("id");
				if (Validator.isIdValid(sectionID)) {
					MyApplication.getInstance(getContext()).setKSCircleHasFollow(sectionID.toString(), true);
				}
			}
		}
	}

	private void initUI() {
		// Inflated without a parent and then added with explicit MATCH_PARENT params, since
		// inflating with a null root drops the root's layout params.
		View contentView = LayoutInflater.from(getContext()).inflate(R.layout.view_ks_circle, null);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		addView(contentView, params);
		
		View ks_circle_main_rl = contentView.findViewById(R.id.view_ks_circle_main);
		// 加载中
		ks_circle_loading_container_rl = (RelativeLayout) ks_circle_main_rl.findViewById(R.id.xlistview_main_loading_container_rl);
		// 没有记录
		ks_circle_no_record_tv = (TextView) ks_circle_main_rl.findViewById(R.id.xlistview_main_no_record_tv);
		// Looked up from contentView, not from the main container like its neighbours.
		ks_circle_no_record_pic_iv = (ImageView) contentView.findViewById(R.id.xlistview_main_no_record_pic_iv);
		ks_circle_no_record_pic_iv.setImageResource(R.drawable.ic_no_record_kscircle);
		
		// The empty-state text is chosen once here from the login state at construction time.
		if (MyApplication.getInstance(getContext()).isLogon()) {
			ks_circle_no_record_tv.setText("暂未关注康视圈");
		} else {
			ks_circle_no_record_tv.setText("需登录才能看到我关注的康视圈");
		}

		// 康视圈列表
		ks_circle_list_xlv = (AutoLoadMoreListView) ks_circle_main_rl.findViewById(R.id.xlistview_main_list_xlv);
		ks_circle_list_xlv.setDividerHeight(0);
		// 设置下拉刷新及加载更多
		ks_circle_list_xlv.setPullRefreshEnable(true);
		// Load-more starts enabled only when the cached data said more pages exist.
		ks_circle_list_xlv.setPullLoadEnable(toBeContinue);
		ks_circle_list_xlv.setXListViewListener(new MyAutoLoadMoreListener());
	}

	private void start() {
		// fetch-康视圈列表
		fetchKSCircleList();
	}

	/**
	 * First-load entry: a signed-in user sees the loading view while data is fetched, and a
	 * signed-out user gets the empty state with no request.
	 */
	private void fetchKSCircleList() {
		if (MyApplication.getInstance(getContext()).isLogon()) {
			ks_circle_list_xlv.setVisibility(View.GONE);
			ks_circle_no_record_tv.setVisibility(View.GONE);
			ks_circle_no_record_pic_iv.setVisibility(View.GONE);
			ks_circle_loading_container_rl.setVisibility(View.VISIBLE);

			fetchKSCircleList(0);
		} else {
			ks_circle_list_xlv.setVisibility(View.GONE);
			ks_circle_no_record_tv.setVisibility(View.VISIBLE);
			ks_circle_no_record_pic_iv.setVisibility(View.VISIBLE);
			ks_circle_loading_container_rl.setVisibility(View.GONE);
		}
	}

	private void fetchKSCircleList(int offset) {
		// A non-empty cached list is rendered without any request, and offset is then ignored;
		// only a null or empty list leads to a fetch of 10 rows.
		if (myKSCircleList != null && myKSCircleList.size() > 0) {
			showKSCircleList();
		} else {

			String userID = MyApplication.getInstance(getContext()).getUserId_2();
			fetchKSCircleList(offset, 10, userID);
		}
	}
	
	/**
	 * Asks for one page sorted newest first by created_at. The additional arg keyed by "" carries
	 * the filter flag back to onResponseAsyncTaskRender.
	 */
	private void fetchKSCircleList(int offset, int pageSize, String userID) {
		CommonRequest myKSCircleRequest = new CommonRequest();
		myKSCircleRequest.setRequestApiName("/section_favourite/fetch");
		myKSCircleRequest.setRequestID("REQUEST_ID_SETCTION_FAVOURITE_FETCH");
		// request-api-params
		myKSCircleRequest.addRequestParam("offset", offset);
		myKSCircleRequest.addRequestParam("page_size", pageSize);
		myKSCircleRequest.addRequestParam("user_id", userID);
		myKSCircleRequest.addRequestParam("sort_types", "desc");
		myKSCircleRequest.addRequestParam("sort_fields", "created_at");

		// filterData
		if (isFilterState) {
			myKSCircleRequest.addRequestParam("category_id", categoryID);
			myKSCircleRequest.addAdditionalArg("", true);
		} else {
			myKSCircleRequest.addAdditionalArg("", false);
		}
		// fetch
		addRequestAsyncTask(myKSCircleRequest);
	}

	/**
	 * Unlike fetchKSCircleList(), this drops the list and adapter first and goes through
	 * updateKSCircleList, so the cache is bypassed.
	 */
	private void fetchFilterKSCircleList() {
		if (MyApplication.getInstance(getContext()).isLogon()) {
			ks_circle_list_xlv.setVisibility(View.GONE);
			ks_circle_no_record_tv.setVisibility(View.GONE);
			ks_circle_no_record_pic_iv.setVisibility(View.GONE);
			ks_circle_loading_container_rl.setVisibility(View.VISIBLE);

			myKSCircleList = null;
			mKSCircleAdapter = null;

			updateKSCircleList(0);
		} else {
			ks_circle_list_xlv.setVisibility(View.GONE);
			ks_circle_no_record_tv.setVisibility(View.VISIBLE);
			ks_circle_no_record_pic_iv.setVisibility(View.VISIBLE);
			ks_circle_loading_container_rl.setVisibility(View.GONE);
		}
	}

	@Override
	public void filterList(int categoryType, String categoryCondition) {}

	/**
	 * Builds the adapter and click handler only once per list instance; later calls just notify.
	 * Whatever the data, it ends any refresh or load-more and re-applies toBeContinue.
	 */
	private void showKSCircleList() {
		// refresh
		if (myKSCircleList != null && myKSCircleList.size() > 0) {
			if (mKSCircleAdapter == null) {
				mKSCircleAdapter = new KSCircleAdapter(getContext(), myKSCircleList);
				ks_circle_list_xlv.setAdapter(mKSCircleAdapter);
				ks_circle_list_xlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						
						// Converts a list position to an adapter index; with one header, position
						// 3 maps to item 2, and position 0 is never opened.
						int headViewsCount = ((ListView)parent).getHeaderViewsCount();
						if (position > 0 && mKSCircleAdapter != null && headViewsCount <= position) {
							Map<String, Object> ksCircleDetailMap = mKSCircleAdapter.getItem(position - headViewsCount);
							if (ksCircleDetailMap != null) {
								// The selected row and page type are left in the application
								// singleton before the activity starts, so the topic screen reads
								// them from there.
								Pair<Integer, Map<String, Object>> topicHeadPair = new Pair<Integer, Map<String, Object>>(pageType , ksCircleDetailMap);
								MyApplication.getInstance(getContext()).setTopicHeadPair(topicHeadPair);
								Intent intent = new Intent(getContext(), TopicKSCircleActivity.class);
								getContext().startActivity(intent);
							}
						}
					}
				});
			} else {
				mKSCircleAdapter.notifyDataSetChanged();
			}
			ks_circle_list_xlv.setVisibility(View.VISIBLE);
			ks_circle_no_record_tv.setVisibility(View.GONE);
			ks_circle_no_record_pic_iv.setVisibility(View.GONE);
			ks_circle_loading_container_rl.setVisibility(View.GONE);
		} else {
			ks_circle_list_xlv.setVisibility(View.GONE);
			ks_circle_no_record_tv.setVisibility(View.VISIBLE);
			ks_circle_no_record_pic_iv.setVisibility(View.VISIBLE);
			ks_circle_loading_container_rl.setVisibility(View.GONE);
		}
		isRefreshing = false;
		isMoreDataLoading = false;
		ks_circle_list_xlv.stopRefresh();
		ks_circle_list_xlv.stopLoadMore();
		// refresh
		ks_circle_list_xlv.setPullLoadEnable(toBeContinue);
	}

	@Override
	protected void onResponseAsyncTaskRender(Map<String, Object> result, String requestID, Map<String, Object> additionalArgsMap) {
		Map<String, Object> resultMap;
		String message;
		int status;

		// Only the favourites request is parsed, but showKSCircleList runs for every response so
		// the loading view and refresh state are always cleared.
		if (requestID == "REQUEST_ID_SETCTION_FAVOURITE_FETCH") {
			if (result != null) {
				// A missing status becomes -1 and is handled as a failure, showing the server
				// message as a toast.
				status = TypeUtil.getInteger(result.get("status"), Integer.valueOf(-1));
				message = TypeUtil.getString(result.get("message"), "");

				if (status == 0) {
					resultMap = TypeUtil.getMap(result.get("result"), null);
					if (resultMap != null) {
						// 关注的康视圈
						List<Map<String, Object>> tempKSCircleSelfList = TypeUtil.getList(resultMap.get("section_favourites"), null);

						// An empty or missing page leaves the list and toBeContinue as they were;
						// a non-empty page is appended, so load-more extends the list while
						// refresh has already nulled it.
						if (tempKSCircleSelfList != null && tempKSCircleSelfList.size() > 0) {
							if (myKSCircleList == null) {
								myKSCircleList = new ArrayList<Map<String, Object>>();
							}

							for (Map<String, Object> map : tempKSCircleSelfList) {
								Map<String, Object> sectionMap = TypeUtil.getMap(map.get("section"), null);
								if (sectionMap != null) {
									myKSCircleList.add(sectionMap);
								}
							}
							ks_circle_list_xlv.setRefreshTime(CommonConstant.refreshTimeFormat.format(new Date()));
							// A missing flag becomes -1, which isToBeContinue turns into false and
							// so disables load-more.
							int tempToBeContinue = TypeUtil.getInteger(resultMap.get("to_be_continued"), Integer.valueOf(-1));
							// to-be-continue
							toBeContinue = isToBeContinue(tempToBeContinue);
							// Filtered results are kept only in memory; unfiltered ones update
							// both the followed-state map and the page cache.
							boolean isFilter = TypeUtil.getBoolean(additionalArgsMap.get(""), false);
							if (!isFilter) {
								// 缓存"我关注的康视圈"
								saveMyFollowKSCircleToLocal(myKSCircleList);
								// 缓存"我的"
								saveMyKSCircleListToLocal(pageType, tempToBeContinue, myKSCircleList);
							}
						}
					}
				} else {
					// show-message
					showToast(message);
				}
			}
		}
		// show-康视圈
		showKSCircleList();
	}

	/**
	 * Maps 1 to true; 0 and every other value, including the -1 default, give false.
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
		}
		return toBeContinueTmp;
	}

	/**
	 * After a join, the list is reloaded from offset 0 through updateKSCircleList, which skips the
	 * cache, with the loading view shown meanwhile.
	 */
	@Override
	public void onIncreaseMembersCount(String sectionID, int membersCount) {
		super.onIncreaseMembersCount(sectionID, membersCount);
		ks_circle_list_xlv.setVisibility(View.GONE);
		ks_circle_loading_container_rl.setVisibility(View.VISIBLE);
		
		myKSCircleList = null;
		mKSCircleAdapter = null;
		updateKSCircleList(0);
	}

	@Override
	public void onDecreaseMembersCount(String sectionID, int membersCount) {
		super.onDecreaseMembersCount(sectionID, membersCount);
		// Removes the first row whose stored id equals sectionID; the loop exits right after the
		// removal, so iteration never goes on over the changed list.
		if (myKSCircleList != null) {
			loop:
			for (Map<String, Object> myKSCircleMap : myKSCircleList) {
				if (myKSCircleMap != null) {
					Object tempSectionID = myKSCircleMap.get("id");
					if (Validator.isIdValid(tempSectionID)) {
						if (tempSectionID.equals(sectionID)) {
							myKSCircleList.remove(myKSCircleMap);
							break loop;
						}
					}
				}
			}
		}
		showKSCircleList();
	}

	@Override
	public void onUpdateTopicsCount(String sectionID, int topicsCount) {
		super.onUpdateTopicsCount(sectionID, topicsCount);
		if (myKSCircleList != null) {
			loop:
			for (Map<String, Object> myKSCircleMap : myKSCircleList) {
				if (myKSCircleMap != null) {
					Object tempSectionID = myKSCircleMap.get("id");
					if (Validator.isIdValid(tempSectionID)) {
						if (tempSectionID.equals(sectionID)) {
							// Edits the row in place; because the adapter shares this list, the
							// following showKSCircleList only needs notifyDataSetChanged.
							myKSCircleMap.put("today_topics_count", topicsCount);
							break loop;
						}
					}
				}
			}
		}
		showKSCircleList();
	}

	@Override
	public void onUpdate(int type) {
		// Reacts only to updates for this page type; the list is nulled so fetchKSCircleList
		// cannot take the cache path and must send a request.
		if (type == pageType) {
			myKSCircleList = null;
			mKSCircleAdapter = null;
			fetchKSCircleList();
		}
	}
	
	/**
	 * Refresh and load-more path: always requests, never reads the cache; when signed out it
	 * clears everything and shows the empty state.
	 */
	private void updateKSCircleList(int offset) {
		if (MyApplication.getInstance(getContext()).isLogon()) {
			String userID = MyApplication.getInstance(getContext()).getUserId_2();
			fetchKSCircleList(offset, 10, userID);
		} else {
			myKSCircleList = null;
			mKSCircleAdapter = null;
			showKSCircleList();
		}
	}

	private class MyAutoLoadMoreListener implements AutoLoadMoreListView.IAutoLoadMoreListViewListener {

		@Override
		public void onRefresh() {
			// Ignores the gesture while either action is in flight; the flags are reset only in
			// showKSCircleList after a response.
			if (isRefreshing || isMoreDataLoading) {
				return;
			}
			isRefreshing = true;

			// Clearing before the request makes the response rebuild the list from scratch instead
			// of appending to old rows.
			myKSCircleList = null;
			mKSCircleAdapter = null;
			updateKSCircleList(0);
		}

		@Override
		public void onLoadMore() {
			if (isRefreshing || isMoreDataLoading) {
				return;
			}
			isMoreDataLoading = true;

			// The next offset is the current row count; with 20 rows loaded, the request asks for
			// rows from offset 20 with page size 10.
			if (myKSCircleList != null) {
				updateKSCircleList(myKSCircleList.size());
			} else {
				updateKSCircleList(0);
			}
		}
	}
}
