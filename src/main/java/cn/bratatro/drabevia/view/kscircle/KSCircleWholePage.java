/*
 * Shows the whole circle list as a pull-to-refresh, auto-load-more list, starting from the shared
 * DataCacheEntity cache and falling back to paged network requests. The constructor reads the
 * cached rows and their continuation flag, builds the views, then either renders the cache or
 * shows the loading panel and requests the first page. Each response to the recommended-sections
 * request is merged into the list, written back to the cache and rendered by showKSCircleList.
 * showKSCircleList also clears the isRefreshing and isLoading flags that keep refresh and
 * load-more from overlapping. Member and topic count callbacks patch matching rows in place and
 * redraw.
 */
package cn.bratatro.drabevia.view.kscircle;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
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
import cn.bratatro.drabevia.constant.APIKey;
import cn.bratatro.drabevia.entity.DataCacheEntity;

import com.drabevia.android.app.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class KSCircleWholePage extends KSCircleBasePage {
	/**
	 * Used as the page size of every request and, through onLoadMore, as the step between offsets;
	 * e.g. with 40 rows loaded the next request asks for offset 40 with page_size 20.
	 */
	public static final int MSG_PAGE_SIZE = 20; // 接口请求返回数据每页显示的条数

	/**
	 * Starts as whatever DataCacheEntity returns for the page type and may be null; once the
	 * adapter exists it shares this list, so appended rows appear after notifyDataSetChanged.
	 */
	private List<Map<String, Object>> mKSCircleWholeList; // 全部课选圈列表

	private KSCircleAdapter mKSCircleAdapter; // 列表适配器

	private RelativeLayout ks_circle_loading_container_rl; // 加载
	private TextView ks_circle_no_record_tv; // 无记录
	private ImageView ks_circle_no_record_pic_iv; // 无记录图片
	private AutoLoadMoreListView ks_circle_list_xlv; // 列表

	/**
	 * Set while a first-page refresh or a next-page request is pending; showKSCircleList clears
	 * both, and the listener ignores new requests while either is set.
	 */
	private boolean isRefreshing = false;
	private boolean isLoading = false;
	/**
	 * True only when the cached or received flag equals 1; showKSCircleList uses it to turn
	 * pull-to-load-more on or off.
	 */
	private boolean toBeContinue = false; // 列表是否继续加载

	// 页面类型，对应本地缓存中的全部课选圈列表
	private int pageType = KSCircleBasePage.TYPE_WHOLE_PAGE;

	/**
	 * The cache must be read before start so cached rows can be shown without a request, and
	 * initUI must run before start because fetchKSCircleList touches the views.
	 */
	public KSCircleWholePage(Context context) {
		super(context);

		// 课选圈表本地加载
		loadKSCircleWholeListFromLocal(pageType);

		// 初始化UI
		initUI();

		start();
	}

	/**
	 * 本地课选圈列表加载
	 * 
	 * @param type 页面类型
	 */
	private void loadKSCircleWholeListFromLocal(int type) {
		// Only the case matching type assigns; an unknown type leaves the list null and
		// toBeContinue false, which makes start request the first page.
		switch (type) {
		case KSCircleBasePage.TYPE_SELF_PAGE: // 我的课选圈
			mKSCircleWholeList = DataCacheEntity.getInstance()
					.getMyKSCircleList();
			toBeContinue = isToBeContinue(DataCacheEntity.getInstance()
					.getMyKSCircleListToBeContinued());
			break;
		case KSCircleBasePage.TYPE_HOT_PAGE: // 热门
			mKSCircleWholeList = DataCacheEntity.getInstance()
					.getKSCircleHotList();
			toBeContinue = isToBeContinue(DataCacheEntity.getInstance()
					.getKSCircleHotListToBeContinued());
			break;
		case KSCircleBasePage.TYPE_LATEST_PAGE: // 最新
			mKSCircleWholeList = DataCacheEntity.getInstance()
					.getKSCircleLatestList();
			toBeContinue = isToBeContinue(DataCacheEntity.getInstance()
					.getKSCircleLatestListToBeContinued());
			break;
		case KSCircleBasePage.TYPE_CHOICENESS_PAGE: // 精选
			mKSCircleWholeList = DataCacheEntity.getInstance()
					.getKSCircleChosenList();
			toBeContinue = isToBeContinue(DataCacheEntity.getInstance()
					.getKSCircleChosenListToBeContinued());
			break;
		case KSCircleBasePage.TYPE_WHOLE_PAGE: // 全部
			mKSCircleWholeList = DataCacheEntity.getInstance()
					.getKSCircleWholeList();
			toBeContinue = isToBeContinue(DataCacheEntity.getInstance()
					.getKSCircleWholeListToBeContinued());
			break;
		}
	}

	/**
	 * 本地课选圈列表保存
	 * 
	 * @param type 页面类型
	 */
	private void saveKSCircleWholeListToLocal(int type,
			int tempToBeContinued,
			List<Map<String, Object>> tempKSCircleList) {
		// The continuation flag is stored as received, including the -1 default when the response
		// lacks to_be_continued.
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
		case KSCircleBasePage.TYPE_WHOLE_PAGE:
			DataCacheEntity.getInstance().setKSCircleWholeList(
					tempToBeContinued, tempKSCircleList);
			break;
		}
	}

	private void initUI() {
		View contentView = LayoutInflater.from(getContext()).inflate(
				R.layout.view_ks_circle, null);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The layout was inflated without a parent, so these params supply its size.
		addView(contentView, params);

		View ks_circle_main_rl = contentView
				.findViewById(R.id.view_ks_circle_main);

		ks_circle_loading_container_rl = (RelativeLayout) ks_circle_main_rl
				.findViewById(R.id.xlistview_main_loading_container_rl);
		ks_circle_no_record_tv = (TextView) ks_circle_main_rl
				.findViewById(R.id.xlistview_main_no_record_tv);
		// Looked up from contentView rather than the main layout, unlike its neighbours.
		ks_circle_no_record_pic_iv = (ImageView) contentView
				.findViewById(R.id.xlistview_main_no_record_pic_iv);
		ks_circle_no_record_pic_iv
				.setImageResource(R.drawable.ic_no_record_kscircle);

		ks_circle_list_xlv = (AutoLoadMoreListView) ks_circle_main_rl
				.findViewById(R.id.xlistview_main_list_xlv);
		ks_circle_list_xlv.setDividerHeight(0);
		ks_circle_list_xlv.setPullRefreshEnable(true);
		ks_circle_list_xlv.setPullLoadEnable(true);
		ks_circle_list_xlv.setXListViewListener(new MyAutoLoadMoreListener());
	}

	private void start() {
		fetchKSCircleList();
	}

	/**
	 * 有本地数据时直接显示，否则网络请求课选圈列表
	 */
	private void fetchKSCircleList() {
		// Cached rows skip the network on construction; fresh data then comes only from a pull.
		if (mKSCircleWholeList != null && mKSCircleWholeList.size() > 0) {
			showKSCircleList();
		} else {
			ks_circle_list_xlv.setVisibility(View.GONE);
			ks_circle_no_record_tv.setVisibility(View.GONE);
			ks_circle_no_record_pic_iv.setVisibility(View.GONE);
			ks_circle_loading_container_rl.setVisibility(View.VISIBLE);

			// Offset 0 asks for the first page while the loading panel is visible.
			fetchKSCircleList(0, MSG_PAGE_SIZE);
		}
	}

	/**
	 * 网络请求课选圈列表
	 */
	private void fetchKSCircleList(int offset, int pageSize) {
		CommonRequest KSCircleRequest = new CommonRequest();
		// The response handler recognises this request by the ID set next, so the ID string there
		// and here must stay equal.
		KSCircleRequest.setRequestApiName("/section/fetch_recommended");
		KSCircleRequest
				.setRequestID("REQUEST_ID_SECTION_FETCH_RECOMMENDED");
		KSCircleRequest.addRequestParam("status", APIKey.STATUS_AVAILABLE);
		KSCircleRequest.addRequestParam("offset", offset);
		KSCircleRequest.addRequestParam("page_size", pageSize);
		addRequestAsyncTask(KSCircleRequest);
	}

	private void showKSCircleList() {
		if (mKSCircleWholeList != null && mKSCircleWholeList.size() > 0) {
			// The adapter is built once per list; later calls only notify it, and a refresh nulls
			// it so a new one is made for the new list.
			if (mKSCircleAdapter == null) {
				mKSCircleAdapter = new KSCircleAdapter(getContext(),
						mKSCircleWholeList);

				ks_circle_list_xlv.setAdapter(mKSCircleAdapter);

				ks_circle_list_xlv
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								// Positions count header rows, so the row index is position minus
								// the header count; e.g. with one header, position 3 opens row 2.
								// Position 0 is always ignored.
								int headViewsCount = ((ListView) parent)
										.getHeaderViewsCount();
								if (position > 0
										&& mKSCircleAdapter != null
										&& headViewsCount <= position) {
									Map<String, Object> item = mKSCircleAdapter
											.getItem(position
													- headViewsCount);
									if (item != null) {
										// 进入详情页面
										Pair<Integer, Map<String, Object>> topicHeadPair = new Pair<Integer, Map<String, Object>>(
												pageType, item);
										// The detail activity gets the page type and row through
										// the application object, not through Intent extras.
										MyApplication
												.getInstance(getContext())
												.setTopicHeadPair(
														topicHeadPair);
										Intent intent = new Intent(
												getContext(),
												TopicKSCircleActivity.class);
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
			// Reached when the list is null or empty, for example after a failed first request.
			ks_circle_list_xlv.setVisibility(View.GONE);
			ks_circle_no_record_tv.setVisibility(View.VISIBLE);
			ks_circle_no_record_pic_iv.setVisibility(View.VISIBLE);
			ks_circle_loading_container_rl.setVisibility(View.GONE);
		}

		// Runs on every path, so a finished, failed or unrelated response still ends the pending
		// state and stops both spinners.
		isRefreshing = false;
		isLoading = false;

		ks_circle_list_xlv.stopRefresh();
		ks_circle_list_xlv.stopLoadMore();
		// Load-more stays enabled only when the last flag was 1.
		ks_circle_list_xlv.setPullLoadEnable(toBeContinue);
	}

	@Override
	protected void onResponseAsyncTaskRender(Map<String, Object> result,
			String requestID) {
		if (requestID
				.equals("REQUEST_ID_SECTION_FETCH_RECOMMENDED")) {// 课选圈推荐列表
			if (result != null) {
				int status = TypeUtil.getInteger(result.get("status"),
						Integer.valueOf(-1));
				// A missing or non-integer status becomes -1 and, like any nonzero status, leaves
				// the list untouched; the final showKSCircleList still runs.
				if (status == 0) {
					Map<String, Object> resultMap = TypeUtil.getMap(
							result.get("result"), null);
					if (resultMap != null) {
						// 课选圈列表
						List<Map<String, Object>> tempKSCircleWholeList = TypeUtil
								.getList(resultMap.get("sections"), null);

						if (tempKSCircleWholeList != null) {
							// A refresh response replaces the old rows with a new list and adapter.
							if (isRefreshing) {
								mKSCircleWholeList = null;
								mKSCircleAdapter = null;
							}
							if (mKSCircleWholeList == null) {
								mKSCircleWholeList = new ArrayList<Map<String, Object>>();
							}

							// Results are appended, so a refresh shows only the new page because
							// the old list was dropped just above.
							mKSCircleWholeList.addAll(tempKSCircleWholeList);
							// Stamped only when rows arrive; isTimeToRefresh parses it back with
							// the same format.
							ks_circle_list_xlv
									.setRefreshTime(CommonConstant.refreshTimeFormat
											.format(new Date()));
						}

						// 列表是否继续加载
						int tempToBeContinued = TypeUtil.getInteger(
								resultMap.get("to_be_continued"),
								Integer.valueOf(-1));
						// Read even when sections was absent, so the flag and the cache can change
						// without new rows.
						toBeContinue = isToBeContinue(tempToBeContinued);

						// 本地数据保存
						saveKSCircleWholeListToLocal(pageType,
								tempToBeContinued, mKSCircleWholeList);
					}
				}
			}
		}

		showKSCircleList();
	}

	/**
	 * Maps 1 to true and every other value, including 0 and the -1 default, to false.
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

	@Override
	public void onIncreaseMembersCount(String sectionID, int membersCount) {
		super.onIncreaseMembersCount(sectionID, membersCount);
		// Increase and decrease share one patch because the count passed in is the new absolute
		// value.
		onUpdateMembersCount(sectionID, membersCount);
	}

	@Override
	public void onDecreaseMembersCount(String sectionID, int membersCount) {
		super.onDecreaseMembersCount(sectionID, membersCount);
		onUpdateMembersCount(sectionID, membersCount);
	}

	/**
	 * Updates only the first row whose id passes Validator.isIdValid and equals sectionID, then
	 * redraws even when no row matched; no save call is made here.
	 */
	public void onUpdateMembersCount(String sectionID, int membersCount) {
		if (mKSCircleWholeList != null) {
			for (Map<String, Object> wholeKSCircleMap : mKSCircleWholeList) {
				if (wholeKSCircleMap != null) {
					Object tempSectionID = wholeKSCircleMap.get("id");
					if (Validator.isIdValid(tempSectionID)) {
						if (tempSectionID.equals(sectionID)) {
							wholeKSCircleMap.put("members_count", membersCount);
							break;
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

		if (mKSCircleWholeList != null) {
			for (Map<String, Object> wholeKSCircleMap : mKSCircleWholeList) {
				if (wholeKSCircleMap != null) {
					Object tempSectionID = wholeKSCircleMap.get("id");
					if (Validator.isIdValid(tempSectionID)) {
						if (tempSectionID.equals(sectionID)) {
							wholeKSCircleMap.put("today_topics_count",
									topicsCount);
							break;
						}
					}
				}
			}
		}

		showKSCircleList();
	}

	// 是否该刷新
	private boolean isTimeToRefresh(AutoLoadMoreListView mListView) {
		boolean isTime = false;
		if (mListView != null) {
			String oldTimeStr = mListView.getRefreshTime();
			// An empty time allows the refresh; a time that fails to parse leaves isTime false, so
			// the pull is refused.
			if (oldTimeStr == null || TextUtils.isEmpty(oldTimeStr)) {
				isTime = true;
			} else {
				try {
					Date oldDate = CommonConstant.refreshTimeFormat
							.parse(oldTimeStr);

					Date newDate = new Date();

					// The list view decides from the two dates whether enough time has passed.
					isTime = mListView.isTimeToRefresh(newDate, oldDate);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}

		return isTime;
	}

	/**
	 * 列表下拉刷新与加载更多监听器
	 * 
	 */
	private class MyAutoLoadMoreListener implements
			AutoLoadMoreListView.IAutoLoadMoreListViewListener {

		@Override
		public void onRefresh() {
			// A refused pull still shows the refresh header, so it is stopped after 500 ms instead
			// of waiting for a response.
			if (!isRefreshing && !isLoading
					&& isTimeToRefresh(ks_circle_list_xlv)) {
				isRefreshing = true;
				// The response clears both so it fills a new list and showKSCircleList builds a
				// new adapter, instead of appending the first page again to the old rows.
				fetchKSCircleList(0, MSG_PAGE_SIZE);
			} else {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (ks_circle_list_xlv != null) {
							ks_circle_list_xlv.stopRefresh();
						}
					}
				}, 500);
			}
		}

		@Override
		public void onLoadMore() {
			// Ignored while any request is pending; the offset is the current row count so pages
			// follow without overlap, or 0 when no list exists.
			if (!isRefreshing && !isLoading) {
				isLoading = true;
				if (mKSCircleWholeList != null) {
					fetchKSCircleList(mKSCircleWholeList.size(), MSG_PAGE_SIZE);
				} else {
					fetchKSCircleList(0, MSG_PAGE_SIZE);
				}
			}
		}
	}
}
