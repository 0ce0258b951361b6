/*
 * Shows the list of circle sections flagged "best", with pull-to-refresh and automatic load-more.
 * The constructor first loads the cached list for its page type, then builds the views, then
 * starts, showing the cache or, when it is empty, a loading view and a request for the first ten
 * sections. Each response appends the returned sections, updates whether more pages exist and
 * saves the list to the cache unless it was filtered. showKSCircleList then switches between list,
 * empty and loading views and clears the refresh and load flags. Refresh and filter changes drop
 * the list and adapter and fetch from offset 0, while load-more uses the current list size as the
 * offset.
 */
package cn.bratatro.drabevia.view.kscircle;

import android.content.Context;
import android.content.Intent;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bratatro.common.component.AutoLoadMoreListView;
import cn.bratatro.common.conn.CommonRequest;
import cn.bratatro.common.constant.CommonConstant;
import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.drabevia.MyApplication;
import cn.bratatro.drabevia.activity.TopicKSCircleActivity;
import cn.bratatro.drabevia.adapter.KSCircleAdapter;
import cn.bratatro.drabevia.constant.APIKey;
import cn.bratatro.drabevia.entity.DataCacheEntity;

import com.drabevia.android.app.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class KSCircleChoicenessPage extends KSCircleBasePage {

	private RelativeLayout ks_circle_loading_container_rl;
	private AutoLoadMoreListView ks_circle_list_xlv;
	private TextView ks_circle_no_record_tv;

	/**
	 * isRefreshing and isLoading let the listener start only one fetch at a time; both are cleared
	 * in showKSCircleList.
	 */
	private boolean isRefreshing = false;
	private boolean isLoading = false;
	/**
	 * Whether the server reported more pages; it controls the load-more setting after each
	 * display.
	 */
	private boolean toBeContinue = false;

	private List<Map<String, Object>> mKSCircleChoicenessList;
	private KSCircleAdapter mKSCircleAdapter;

	/**
	 * Selects which cache slot is read and saved, and is sent along with a clicked item.
	 */
	private int pageType = KSCircleBasePage.TYPE_CHOICENESS_PAGE;

	// 包含过滤
	private boolean isFilterState = false;
	/**
	 * Category sent as category_id while filtering; filterList always overwrites it.
	 */
	private String categoryID = null;

	/**
	 * The cache must load before start() so fetchKSCircleList can see it, and initUI must run
	 * before start() because the fetch changes view visibility.
	 */
	public KSCircleChoicenessPage(Context context) {
		super(context);
		// 加载数据
		loadKSCircleChoicenessListFromLocal(pageType);
		// 初始化UI
		initUI();
		// 启动
		start();
	}

	/**
	 * Types outside 0 to 3 leave both the list and toBeContinue unchanged.
	 */
	private void loadKSCircleChoicenessListFromLocal(int type) {
		switch (type) {
		case KSCircleBasePage.TYPE_SELF_PAGE:
			mKSCircleChoicenessList = DataCacheEntity
					.getInstance().getMyKSCircleList();
			toBeContinue = isToBeContinue(DataCacheEntity.getInstance()
					.getMyKSCircleListToBeContinued());
			break;
		case KSCircleBasePage.TYPE_HOT_PAGE:
			mKSCircleChoicenessList = DataCacheEntity
					.getInstance().getKSCircleHotList();
			toBeContinue = isToBeContinue(DataCacheEntity.getInstance()
					.getKSCircleHotListToBeContinued());
			break;
		case KSCircleBasePage.TYPE_LATEST_PAGE:
			mKSCircleChoicenessList = DataCacheEntity
					.getInstance().getKSCircleLatestList();
			toBeContinue = isToBeContinue(DataCacheEntity.getInstance()
					.getKSCircleLatestListToBeContinued());
			break;
		case KSCircleBasePage.TYPE_CHOICENESS_PAGE:
			mKSCircleChoicenessList = DataCacheEntity
					.getInstance().getKSCircleChosenList();
			toBeContinue = isToBeContinue(DataCacheEntity.getInstance()
					.getKSCircleChosenListToBeContinued());
			break;
		default:
			break;
		}
	}

	/**
	 * The continuation flag is stored with the raw server value, not the boolean, so loading can
	 * convert it the same way.
	 */
	private void saveKSCircleChoicenessListToLocal(int type,
			int tempToBeContinued,
			List<Map<String, Object>> tempKSCircleList) {
		switch (type) {
		case KSCircleBasePage.TYPE_SELF_PAGE:
			DataCacheEntity.getInstance().setMyKSCircleList(tempToBeContinued,
					tempKSCircleList);
			break;
		case KSCircleBasePage.TYPE_HOT_PAGE:
			DataCacheEntity.getInstance().setKSCircleHotList(tempToBeContinued,
					tempKSCircleList);
			break;
		case KSCircleBasePage.TYPE_LATEST_PAGE:
			DataCacheEntity.getInstance().setKSCircleLatestList(
					tempToBeContinued, tempKSCircleList);
			break;
		case KSCircleBasePage.TYPE_CHOICENESS_PAGE:
			DataCacheEntity.getInstance().setKSCircleChosenList(
					tempToBeContinued, tempKSCircleList);
			break;
		default:
			break;
		}
	}

	private void initUI() {
		View contentView = LayoutInflater.from(getContext()).inflate(
				R.layout.view_ks_circle, null);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		addView(contentView, params);

		View ks_circle_main_rl = contentView.findViewById(R.id.view_ks_circle_main);

		// 正在加载提示UI
		ks_circle_loading_container_rl = (RelativeLayout) ks_circle_main_rl
				.findViewById(R.id.xlistview_main_loading_container_rl);
		// 无记录提示UI
		ks_circle_no_record_tv = (TextView) ks_circle_main_rl
				.findViewById(R.id.xlistview_main_no_record_tv);
		// 数据显示UI
		ks_circle_list_xlv = (AutoLoadMoreListView) ks_circle_main_rl
				.findViewById(R.id.xlistview_main_list_xlv);
		ks_circle_list_xlv.setDividerHeight(0);
		ks_circle_list_xlv.setPullRefreshEnable(true);
		ks_circle_list_xlv.setPullLoadEnable(true);
		// Pull and load gestures are routed to MyAutoLoadMoreListener.
		ks_circle_list_xlv.setXListViewListener(new MyAutoLoadMoreListener());
	}

	private void start() {
		fetchKSCircleList();
	}

	private void fetchKSCircleList() {
		// A non-empty cache is shown straight away and no request is made at startup.
		if (null != mKSCircleChoicenessList && mKSCircleChoicenessList.size() > 0) {
			showKSCircleList();
		} else {
			ks_circle_list_xlv.setVisibility(View.GONE);
			ks_circle_no_record_tv.setVisibility(View.GONE);
			ks_circle_loading_container_rl.setVisibility(View.VISIBLE);

			fetchKSCircleList(0, 10);
		}
	}

	private void fetchKSCircleList(int offset, int pageSize) {
		CommonRequest myKSCircleRequest = new CommonRequest();
		myKSCircleRequest.setRequestApiName("/section/fetch");
		myKSCircleRequest.setRequestID("REQUEST_ID_SETCTION_FETCH");
		myKSCircleRequest.addRequestParam("offset", offset);
		myKSCircleRequest.addRequestParam("page_size", pageSize);
		myKSCircleRequest.addRequestParam("status", APIKey.STATUS_AVAILABLE);
		myKSCircleRequest.addRequestParam("best", 1);
		myKSCircleRequest.addRequestParam("sort_types", "desc");
		myKSCircleRequest.addRequestParam("sort_fields", "created_at");
		// A filtered request adds the category and tags the request with true under
		// STATE_FILTER_LIST, so its response is kept out of the cache.
		if (isFilterState) {
			myKSCircleRequest.addRequestParam("category_id", categoryID);
			myKSCircleRequest.addAdditionalArg(STATE_FILTER_LIST, true);
		} else {
			myKSCircleRequest.addAdditionalArg(STATE_FILTER_LIST, false);
		}
		this.addRequestAsyncTask(myKSCircleRequest);
	}

	private void fetchFilterKSCircleList() {
		ks_circle_list_xlv.setVisibility(View.GONE);
		ks_circle_no_record_tv.setVisibility(View.GONE);
		ks_circle_loading_container_rl.setVisibility(View.VISIBLE);

		// Both are nulled so the next response starts a fresh list and showKSCircleList binds a
		// new adapter to it.
		mKSCircleAdapter = null;
		mKSCircleChoicenessList = null;
		dropPendingResults();
		fetchKSCircleList(0, 10);
	}

	@Override
	public void filterList(int categoryType, String categoryCondition) {
		// Stored before the switch, so even an ignored type replaces the category.
		this.categoryID = categoryCondition;
		// 0 clears the filter, 1 filters by categoryCondition, and any other type changes nothing
		// else.
		switch (categoryType) {
		case 0:
			isFilterState = false;
			fetchFilterKSCircleList();
			break;
		case 1:
			isFilterState = true;
			fetchFilterKSCircleList();
			break;
		default:
			break;
		}

	}

	private void showKSCircleList() {
		if (null != mKSCircleChoicenessList && mKSCircleChoicenessList.size() > 0) {
			// A new adapter is only built when none exists; otherwise responses have appended to
			// the list it was built with, so notifying it is enough.
			if (null == mKSCircleAdapter) {
				mKSCircleAdapter = new KSCircleAdapter(getContext(),
						mKSCircleChoicenessList);
				ks_circle_list_xlv.setAdapter(mKSCircleAdapter);
				ks_circle_list_xlv
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								int headerViewsCount = ((ListView) parent)
										.getHeaderViewsCount();
								// Position 0 and header rows open nothing; with one header,
								// position 1 maps to adapter item 0.
								if (position <= 0
										|| null == mKSCircleAdapter
										|| headerViewsCount > position) {
									return;
								}
								Map<String, Object> item = mKSCircleAdapter
										.getItem(position - headerViewsCount);
								if (null != item) {
									// The page type travels with the item through the application
									// object, for the topic screen to read after it starts.
									Pair<Integer, Map<String, Object>> topicHeadPair = new Pair<Integer, Map<String, Object>>(
											pageType, item);
									MyApplication.getInstance(getContext())
											.setTopicHeadPair(
													topicHeadPair);
									Intent intent = new Intent(getContext(),TopicKSCircleActivity.class);
									getContext().startActivity(intent);
								}
							}
						});
			} else {
				mKSCircleAdapter.notifyDataSetChanged();
			}

			ks_circle_list_xlv.setVisibility(View.VISIBLE);
			ks_circle_no_record_tv.setVisibility(View.GONE);
			ks_circle_loading_container_rl.setVisibility(View.GONE);
		} else {
			ks_circle_list_xlv.setVisibility(View.GONE);
			ks_circle_no_record_tv.setVisibility(View.VISIBLE);
			ks_circle_loading_container_rl.setVisibility(View.GONE);
		}

		isRefreshing = false;
		isLoading = false;
		ks_circle_list_xlv.stopRefresh();
		ks_circle_list_xlv.stopLoadMore();
		// Load-more stays enabled only while the server says more pages exist.
		ks_circle_list_xlv.setPullLoadEnable(toBeContinue);
	}

	@Override
	protected void onResponseAsyncTaskRender(Map<String, Object> result,
			String requestID,
			Map<String, Object> additionalArgsMap) {
		if (requestID == "REQUEST_ID_SETCTION_FETCH") {
			if (null != result) {
				// Missing status defaults to -1, so only an explicit 0 counts as success; any
				// other status shows the message instead.
				int status = TypeUtil.getInteger(result.get("status"), -1);
				String message = TypeUtil
						.getString(result.get("message"), "");
				if (status == 0) {
					Map<String, Object> resultMap = TypeUtil.getMap(
							result.get("result"), null);
					if (null != resultMap) {
						List<Map<String, Object>> tempKSCircleChoicenessList = TypeUtil
								.getList(resultMap.get("sections"), null);
						if (null != tempKSCircleChoicenessList) {
							if (mKSCircleChoicenessList == null) {
								mKSCircleChoicenessList = new ArrayList<>();
							}
							// Pages accumulate: after offsets 0 and 10 the list holds 20 entries,
							// in request order.
							mKSCircleChoicenessList
									.addAll(tempKSCircleChoicenessList);

							ks_circle_list_xlv
									.setRefreshTime(CommonConstant.refreshTimeFormat
											.format(new Date()));
						}
						// A missing flag becomes -1, which isToBeContinue turns into false.
						int tempToBeContinued = TypeUtil.getInteger(
								resultMap.get("to_be_continued"), -1);
						toBeContinue = isToBeContinue(tempToBeContinued);

						boolean isFilter = TypeUtil.getBoolean(
								additionalArgsMap.get(STATE_FILTER_LIST), false);
						// Only unfiltered results are saved, as the whole list so far together
						// with the latest flag.
						if (!isFilter) {
							// 保存到本地
							saveKSCircleChoicenessListToLocal(pageType,
									tempToBeContinued, mKSCircleChoicenessList);
						}
					}
				} else {
					this.showToast(message);
				}
			}
		}
		// Called for every current response, so the loading view never stays up after a failure or a null
		// result.
		showKSCircleList();
	}
	
	/**
	 * Only 1 means more pages; 0 and every other value give false.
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

	private class MyAutoLoadMoreListener implements
			AutoLoadMoreListView.IAutoLoadMoreListViewListener {

		@Override
		public void onRefresh() {
			// Ignored while another refresh or load is still pending.
			if (!isRefreshing && !isLoading) {
				isRefreshing = true;

				// If the refresh response brings nothing, the list stays null and the no-record
				// view is shown.
				mKSCircleChoicenessList = null;
				mKSCircleAdapter = null;
				fetchKSCircleList(0, 10);
			}
		}

		@Override
		public void onLoadMore() {
			if (!isRefreshing && !isLoading) {
				isLoading = true;

				if (mKSCircleChoicenessList != null) {
					// The offset is the count already loaded, so with 20 items the next request
					// asks for items 20 to 29.
					fetchKSCircleList(mKSCircleChoicenessList.size(),
							10);
				} else {
					fetchKSCircleList(0,
							10);
				}
			}

		}
	}

}
