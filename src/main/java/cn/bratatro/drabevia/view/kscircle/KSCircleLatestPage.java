/*
 * Shows a paged list of sections from the /section/fetch API, ordered by creation time, and starts
 * from a copy cached in DataCacheEntity when one exists. Construction reads the cache, builds the
 * views, and either renders the cached rows or requests the first page. Pull-to-refresh, load-more
 * and category filtering all go through fetchKSCircleList(offset, pageSize).
 * onResponseAsyncTaskRender appends each page to one shared list, records whether more rows exist,
 * caches unfiltered results and finishes in showKSCircleList. A tapped row is handed, with
 * pageType, to the application object before TopicKSCircleActivity is opened.
 */
package cn.bratatro.drabevia.view.kscircle;

import android.content.Context;
import android.content.Intent;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class KSCircleLatestPage extends KSCircleBasePage {

    /**
     * The one list backing the adapter. Pages are appended to this object. It is null until data
     * arrives and is set back to null by refresh and filter so the next response begins a new
     * list.
     */
    private List<Map<String, Object>> mKSCircleLatestList;
    /**
     * Created in showKSCircleList the first time a list has rows, and recreated after refresh or
     * filter clears it.
     */
    private KSCircleAdapter mKSCircleAdapter;

    private RelativeLayout ks_circle_loading_container_rl;
    private TextView ks_circle_no_record_tv;
    private AutoLoadMoreListView ks_circle_list_xlv;

    /**
     * Keeps refresh and load-more from overlapping. Both flags are reset only by showKSCircleList,
     * which every response reaches.
     */
    private boolean isRefreshing = false;
    private boolean isLoading = false;

    /**
     * Server has-more flag. It is applied to pull-load after each render.
     */
    private boolean toBeContinue = false;

    // 最新2
    private int pageType = KSCircleBasePage.TYPE_LATEST_PAGE;

    // 是否为分类筛选状态
    private boolean isFilterState = false;

    // Category ID
    private String categoryID = null;

    /**
     * The cache is read first so start() can render stored rows without a request, and views must
     * exist before start() changes their visibility.
     */
    public KSCircleLatestPage(Context context) {
        super(context);
        // pageType stays TYPE_LATEST_PAGE in this class, so only the latest-list branch is taken.
        loadKSCircleLatestListFromLocal(pageType);
        initUI();
        start();
    }

    /**
     * Copies the cached list and has-more flag for the given tab into this page. For an
     * unrecognised type neither field changes.
     */
    private void loadKSCircleLatestListFromLocal(int type) {
        switch (type) {
            // 我的百科圈
            case KSCircleBasePage.TYPE_SELF_PAGE:
                mKSCircleLatestList = DataCacheEntity.getInstance().getMyKSCircleList();
                toBeContinue = isToBeContinue(DataCacheEntity.getInstance().getMyKSCircleListToBeContinued());
                break;
            // 热门
            case KSCircleBasePage.TYPE_HOT_PAGE:
                mKSCircleLatestList = DataCacheEntity.getInstance().getKSCircleHotList();
                toBeContinue = isToBeContinue(DataCacheEntity.getInstance().getKSCircleHotListToBeContinued());
                break;
            // 最新
            case KSCircleBasePage.TYPE_LATEST_PAGE:
                mKSCircleLatestList = DataCacheEntity.getInstance().getKSCircleLatestList();
                toBeContinue = isToBeContinue(DataCacheEntity.getInstance().getKSCircleLatestListToBeContinued());
                break;
            // 精选
            case KSCircleBasePage.TYPE_CHOICENESS_PAGE:
                mKSCircleLatestList = DataCacheEntity.getInstance().getKSCircleChosenList();
                toBeContinue = isToBeContinue(DataCacheEntity.getInstance().getKSCircleChosenListToBeContinued());
                break;

            // Unknown types fall through without touching the fields.
            default:
                break;
        }
    }

    /**
     * The unconverted to_be_continued value is stored next to the list, and loading turns it back
     * into a boolean through isToBeContinue.
     */
    private void saveKSCircleLatestListToLocal(int type, int tempToBeContinued, List<Map<String, Object>> tempKSCircleList) {
        switch (type) {
            // 我的百科圈
            case KSCircleBasePage.TYPE_SELF_PAGE:
                DataCacheEntity.getInstance().setMyKSCircleList(tempToBeContinued, tempKSCircleList);
                break;
            // 热门
            case KSCircleBasePage.TYPE_HOT_PAGE:
                DataCacheEntity.getInstance().setKSCircleHotList(tempToBeContinued, tempKSCircleList);
                break;
            // 最新
            case KSCircleBasePage.TYPE_LATEST_PAGE:
                DataCacheEntity.getInstance().setKSCircleLatestList(tempToBeContinued, tempKSCircleList);
                break;
            // 精选
            case KSCircleBasePage.TYPE_CHOICENESS_PAGE:
                DataCacheEntity.getInstance().setKSCircleChosenList(tempToBeContinued, tempKSCircleList);
                break;

            default:
                break;
        }
    }

    private void initUI() {
        // With no parent given at inflate time, the match-parent params are applied when the view
        // is added below.
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.view_ks_circle, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // The page fills itself with the inflated layout at full width and height.
        this.addView(contentView, params);
        View ks_circle_main_rl = contentView.findViewById(R.id.view_ks_circle_main);

        // Loading
        ks_circle_loading_container_rl = (RelativeLayout) ks_circle_main_rl.findViewById(R.id.xlistview_main_loading_container_rl);

        // 没有记录
        ks_circle_no_record_tv = (TextView) ks_circle_main_rl.findViewById(R.id.xlistview_main_no_record_tv);

        // 百科圈列表
        ks_circle_list_xlv = (AutoLoadMoreListView) ks_circle_main_rl.findViewById(R.id.xlistview_main_list_xlv);
        ks_circle_list_xlv.setDividerHeight(0);
        // 开启刷新
        ks_circle_list_xlv.setPullRefreshEnable(true);
        // 开启加载
        ks_circle_list_xlv.setPullLoadEnable(true);
        // Pull-load starts enabled. After each render showKSCircleList switches it on or off from
        // toBeContinue.
        ks_circle_list_xlv.setXListViewListener(new MyAutoLoadMoreListener());
    }

    private void start() {
        fetchKSCircleList();
    }

    /**
     * Forwards refresh and load-more gestures as page requests unless one is already running.
     */
    private class MyAutoLoadMoreListener implements AutoLoadMoreListView.IAutoLoadMoreListViewListener {

        @Override
        public void onRefresh() {
            // Skipped while a refresh or load-more reply is still outstanding.
            if (!isRefreshing && !isLoading) {
                isRefreshing = true;
                // The old list and adapter are dropped so the reply forms a new list with its own
                // adapter rather than being added to the old rows.
                mKSCircleLatestList = null;
                mKSCircleAdapter = null;
                fetchKSCircleList(0, 10);
            }
        }

        @Override
        public void onLoadMore() {
            if (!isRefreshing && !isLoading) {
                // Set before the request so a second gesture is ignored until the reply is
                // rendered.
                isLoading = true;
                if (mKSCircleLatestList != null) {
                    // The next page starts after the rows held. For example, with 30 rows held
                    // this requests offset 30, page size 10.
                    fetchKSCircleList(mKSCircleLatestList.size(), 10);
                } else {
                    fetchKSCircleList(0, 10);
                }
            }
        }

    }

    private void fetchKSCircleList() {
        // Cached rows are shown with no network call. A pull-to-refresh fetches new data.
        if (mKSCircleLatestList != null && mKSCircleLatestList.size() > 0) {
            showKSCircleList();
        } else {
            ks_circle_list_xlv.setVisibility(View.GONE);
            ks_circle_no_record_tv.setVisibility(View.GONE);
            ks_circle_loading_container_rl.setVisibility(View.VISIBLE);
            // With nothing cached, the loading view is shown and page one, 10 rows, is requested.
            fetchKSCircleList(0, 10);
        }
    }

    /**
     * 百科圈列表
     *
     * @param offset   页面已显示的行数
     * @param pageSize 页面每页显示的行数
     */
    private void fetchKSCircleList(int offset, int pageSize) {
        // Builds one page request. The reply is routed back by the request ID set here.
        CommonRequest myKSCircleRequest = new CommonRequest();
        myKSCircleRequest.setRequestApiName("/section/fetch");

        // onResponseAsyncTaskRender compares against this exact ID.
        myKSCircleRequest.setRequestID("REQUEST_ID_SETCTION_FETCH");
        // offset
        myKSCircleRequest.addRequestParam("offset", offset);
        // page_size
        myKSCircleRequest.addRequestParam("page_size", pageSize);
        myKSCircleRequest.addRequestParam("status", APIKey.STATUS_AVAILABLE);
        // 按创建时间降序排序
        myKSCircleRequest.addRequestParam("sort_types", "desc");
        // The sort field is the only request difference from the hot page.
        myKSCircleRequest.addRequestParam("sort_fields", "created_at");

        // 分类筛选
        if (isFilterState) {
            // category_id is added only while filtering. The matching flag rides along as an
            // additional argument so the reply handler knows not to cache.
            myKSCircleRequest.addRequestParam("category_id", categoryID);
            // 补充参数，是否筛选
            myKSCircleRequest.addAdditionalArg("", true);
        } else {
            // An explicit false is attached so the reply always carries the flag.
            myKSCircleRequest.addAdditionalArg("", false);
        }

        // The request is queued asynchronously. onResponseAsyncTaskRender receives its result.
        addRequestAsyncTask(myKSCircleRequest);
    }

    /**
     * Runs once per finished request. A response to a request sent before the latest category
     * change is dropped. Otherwise the showKSCircleList call at the end runs on every path,
     * including a null result, a non-zero status or a missing result map, so the busy flags and
     * the refresh and load indicators are always reset.
     */
    @Override
    protected void onResponseAsyncTaskRender(Map<String, Object> result, String requestID, Map<String, Object> additionalArgsMap) {
        // Replies with any other ID skip parsing but still reach the final render.
        if (requestID.equals("REQUEST_ID_SETCTION_FETCH")) {
            if (null != result) {
                // 状态
                int status = TypeUtil.getInteger(result.get("status"), -1);
                // 描述消息
                String message = TypeUtil.getString(result.get("message"), "");
                // Success is status 0 only. A missing status defaults to -1 and goes to the toast
                // branch.
                if (status == 0) {
                    // Without a result map nothing changes before the final render.
                    Map<String, Object> resultMap = TypeUtil.getMap(result.get("result"), null);
                    if (null != resultMap) {
                        // 百科圈
                        List<Map<String, Object>> tempKSCircleLatestList = TypeUtil.getList(resultMap.get("sections"), null);
                        if (null != tempKSCircleLatestList) {

                            // The first page after a refresh, filter or empty start creates the
                            // list. Later pages extend it.
                            if (mKSCircleLatestList == null) {
                                mKSCircleLatestList = new ArrayList<Map<String, Object>>();
                            }

                            // Appending to the adapter's own list means the later
                            // notifyDataSetChanged shows the new rows.
                            mKSCircleLatestList.addAll(tempKSCircleLatestList);
                            // The refresh time changes only when sections were returned.
                            ks_circle_list_xlv.setRefreshTime(CommonConstant.refreshTimeFormat.format(new Date()));
                        }
                        // to_be_continued(NUMBER)
                        // 是否有后续记录：0-无后续汇总记录，1-有后续汇总记录
                        int tempToBeContinued = TypeUtil.getInteger(resultMap.get("to_be_continued"),
                                -1);
                        // A missing flag defaults to -1, which maps to false and turns load-more
                        // off.
                        toBeContinue = isToBeContinue(tempToBeContinued);

                        // 非筛选状态下缓存到本地
                        boolean isFilter = TypeUtil.getBoolean(additionalArgsMap.get(""), false);
                        // Only unfiltered data is written back, so a category subset never
                        // replaces the cached full list.
                        if (!isFilter) {
                            saveKSCircleLatestListToLocal(pageType, tempToBeContinued, mKSCircleLatestList);
                        }
                    }
                } else {
                    // On failure the server message is toasted and the list is kept as it was.
                    showToast(message);
                }
            }
        }

        showKSCircleList();
    }

    /**
     * Only flag 1 means more rows exist; 0, -1 and any other value mean none.
     */
    private boolean isToBeContinue(int flag) {
        boolean toBeContinueTmp = false;
        switch (flag) {
            // 无后续汇总记录
            case 0:
                toBeContinueTmp = false;
                break;
            // 有后续汇总记录
            case 1:
                toBeContinueTmp = true;
                break;

            // Any value other than 0 or 1 is treated as no more rows.
            default:
                break;
        }
        return toBeContinueTmp;
    }

    /**
     * Chooses between the list and the no-record view, then releases the busy flags and
     * indicators.
     */
    private void showKSCircleList() {
        if (mKSCircleLatestList != null && mKSCircleLatestList.size() > 0) {
            // 绑定Adapter
            if (mKSCircleAdapter == null) {
                // The adapter keeps a reference to this list, so appended rows show after a
                // data-set-changed call.
                mKSCircleAdapter = new KSCircleAdapter(getContext(), mKSCircleLatestList);
                ks_circle_list_xlv.setAdapter(mKSCircleAdapter);
                // The listener is attached together with each new adapter.
                ks_circle_list_xlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Header rows come before adapter items in the click position, so their
                        // count is subtracted.
                        int headViewsCount = ((ListView) parent).getHeaderViewsCount();
                        // Header rows and position 0 do nothing on click.
                        if (position > 0 && mKSCircleAdapter != null && headViewsCount <= position) {
                            // For example, with two header rows, position 5 is adapter item 3.
                            Map<String, Object> item = mKSCircleAdapter.getItem(position - headViewsCount);
                            if (item != null) {
                                // pageType goes with the row so the receiver of the pair gets this
                                // tab's type alongside the section data.
                                Pair<Integer, Map<String, Object>> topicHeadPair = new Pair<Integer, Map<String, Object>>(pageType, item);
                                MyApplication.getInstance(getContext()).setTopicHeadPair(topicHeadPair);
                                Intent intent = new Intent(getContext(), TopicKSCircleActivity.class);
                                getContext().startActivity(intent);
                            }
                        }
                    }
                });
            } else {
                // The same list object grew in place, so a redraw is enough.
                mKSCircleAdapter.notifyDataSetChanged();
            }
            ks_circle_list_xlv.setVisibility(View.VISIBLE);
            ks_circle_no_record_tv.setVisibility(View.GONE);
            ks_circle_loading_container_rl.setVisibility(View.GONE);
        } else {
            // A null or empty list, for example after a failed first fetch, shows the no-record
            // view.
            ks_circle_list_xlv.setVisibility(View.GONE);
            ks_circle_no_record_tv.setVisibility(View.VISIBLE);
            ks_circle_loading_container_rl.setVisibility(View.GONE);
        }

        // Clearing the flags lets the next refresh or load through. Pull-load follows the server's
        // has-more flag.
        isRefreshing = false;
        isLoading = false;
        // 停止刷新
        ks_circle_list_xlv.stopRefresh();
        // 停止加载
        ks_circle_list_xlv.stopLoadMore();
        // 是否有后续记录
        ks_circle_list_xlv.setPullLoadEnable(toBeContinue);
    }

    /**
     * Category搜索
     *
     * @param categoryType      分类类型(0-全部，1-其它)
     * @param categoryCondition 分类条件
     */
    @Override
    public void filterList(int categoryType, String categoryCondition) {
        // categoryID is stored for every call. Only types 0 and 1 change the filter state and
        // reload; any other type does neither.
        categoryID = categoryCondition;
        // 0 reloads without a category and 1 reloads with the stored one, both from offset 0.
        switch (categoryType) {
            // 全部
            case 0:
                isFilterState = false;
                fetchFilterKSCircleList();
                break;
            // 其它
            case 1:
                isFilterState = true;
                fetchFilterKSCircleList();
                break;
        }
    }

    /**
     * Resets to the loading state and requests the first page under the current filter state.
     */
    private void fetchFilterKSCircleList() {
        ks_circle_list_xlv.setVisibility(View.GONE);
        ks_circle_no_record_tv.setVisibility(View.GONE);
        ks_circle_loading_container_rl.setVisibility(View.VISIBLE);
        // With the adapter and list cleared, the filtered reply becomes a new list and is bound to
        // a new adapter.
        mKSCircleAdapter = null;
        mKSCircleLatestList = null;
        // Runs after the local state is cleared and before the new request is queued.
        dropPendingResults();
        // The filtered list always restarts at offset 0 with 10 rows.
        fetchKSCircleList(0, 10);
    }

}
