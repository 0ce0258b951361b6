package cn.bratatro.drabevia.view.video;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bratatro.common.activity.BaseActivity;
import cn.bratatro.common.component.AutoLoadMoreListView;
import cn.bratatro.common.conn.CommonRequest;
import cn.bratatro.common.constant.CommonConstant;
import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.drabevia.MyApplication;
import cn.bratatro.drabevia.activity.VideoDetailActivity;
import cn.bratatro.drabevia.adapter.PartnerVideoAdapter;
import cn.bratatro.drabevia.constant.APIKey;
import cn.bratatro.drabevia.view.partner.PartnerBasePage;

import com.drabevia.android.app.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Paged video list for one partner or one category, with pull-to-refresh and load-more in pages of
 * 10.
 */
public class BasicVideoListPage extends PartnerBasePage {

    // REQUEST CODE FOR OPENING VIDEO DETAIL
    private static final int REQUEST_UPDATE_LIST = 0;
    // PARTNER LIST DATA
    private List<Map<String, Object>> mPartnerVideoList;
    // PARTNER LIST VIEW ADAPTER
    private PartnerVideoAdapter partnerVideoListAdapter;
    // REFRESH FLAG FOR PARTNER LIST
    private boolean isRefreshing = false;

    // LOADING MORE FLAG FOR PARTNER LIST
    private boolean isLoading = false;
    // MORE DATA FLAG FOR PARTNER LIST
    private int toBeContinued = 0;
    // FIRST REFRESH FLAG FOR PARTNER LIST
    private boolean isFirstLoading = true;

    private String partnerId;
    private String categoryId;

    // VIEW CONTENT OF VIEW PARTNER
    private View contentView;
    // PARTNER LIST VIEW
    private AutoLoadMoreListView partner_video_list_lv;
    
    private boolean isFromPartnerDetail = true;

    /**
     * Constructor Function
     * 
     * @param context
     *            : Context
     * @param partnerId
     *            : String partner's id
     */
    public BasicVideoListPage(Context context, String partnerId) {
        super(context);
        this.partnerId = partnerId;
        isFromPartnerDetail = true;
        initUI();
    }
    
    /**
     * The two-argument constructor runs initUI before categoryId is set. This works because
     * categoryId is read only when a request is built.
     */
    public BasicVideoListPage(Context context, String partnerId, String categoryId) {
        this(context, partnerId);
        this.categoryId = categoryId;
        // Overrides the true set by the delegated constructor. Category pages report false to the
        // detail screen.
        isFromPartnerDetail = false;
    }

    /**
     * UI initialization function
     */
    private void initUI() {
        // MAIN VIEW OF PARTNER CONTENT
        contentView = LayoutInflater.from(getContext()).inflate(
                R.layout.view_partner, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        this.addView(contentView, lp);

        // PARTNER LIST
        RelativeLayout partner_main_rl = (RelativeLayout) contentView
                .findViewById(R.id.view_partner_main);
        // PARTNER LIST
        this.partner_video_list_lv = (AutoLoadMoreListView) partner_main_rl
                .findViewById(R.id.xlistview_main_list_xlv);
        this.partner_video_list_lv.setDividerHeight(1);

        // PULL TO FRESH ENABLE
        this.partner_video_list_lv.setPullRefreshEnable(true);
        this.partner_video_list_lv
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        Map<String, Object> videoDetailMap;
                        // Row positions include the list's header views, so the header count is
                        // subtracted to get the data index; with one header, a click on row 1
                        // opens item 0. The bounds check drops clicks on header and footer rows.
                        position = position
                                - ((ListView) parent).getHeaderViewsCount();
                        if (null != mPartnerVideoList
                                && position >= 0
                                && position < mPartnerVideoList
                                        .size()) {
                            videoDetailMap = (Map<String, Object>) mPartnerVideoList
                                    .get(position);

                            // The selected row's map is handed over through the application
                            // object; only flags travel in the intent.
                            MyApplication.getInstance(getContext())
                                    .setVideoDetailMap(videoDetailMap);

                            Intent intent = new Intent(BasicVideoListPage.this
                                    .getContext(), VideoDetailActivity.class);
                            
                            intent.putExtra("IS_FROM_PARTNER_DETAIL", isFromPartnerDetail);
                            intent.putExtra("TYPE_MEDIA_PLAYER",
                                    "TYPE_COMPLEX_MEDIA_PLAYER");
                            ((BaseActivity) BasicVideoListPage.this.getContext()).startActivityForResult(intent, REQUEST_UPDATE_LIST);
                        }
                    }

                });

        // Applied before any data arrives, so pull-to-load reflects the initial toBeContinued of
        // 0.
        setListPullEnable();
        this.partner_video_list_lv
                .setXListViewListener(new AutoLoadMoreListView.IAutoLoadMoreListViewListener() {

                    @Override
                    public void onRefresh() {
                        // Refresh and load-more exclude each other. Both flags are cleared only in
                        // showPartnerList, which runs after every response, including failed ones.
                        if (!isRefreshing && !isLoading) {
                            isRefreshing = true;
                            // REFRESH PARTNER LIST; the response drops the old rows, a failed
                            // refresh keeps them
                            fetchPartnerList(0, 10);
                        }
                    }

                    @Override
                    public void onLoadMore() {
                        if (!isRefreshing && !isLoading) {
                            isLoading = true;
                            // LOADING MORE PARTNER LIST
                            if (mPartnerVideoList != null) {
                                // The offset is the number of rows already loaded, so with 20 rows
                                // the next request asks for offset 20 and page size 10.
                                fetchPartnerList(mPartnerVideoList
                                        .size(), 10);
                            } else {
                                fetchPartnerList(0, 10);
                            }
                        }
                    }

                });
    }

    /**
     * load the first page of the video list
     */
    @Override
    public void getDataList() {
        super.getDataList();
        // REFRESH PARTNER LIST
        fetchPartnerList(0);
    }

    /**
     * scroll the list back to the top
     */
    @Override
    public void resetList() {
        super.resetList();

        if (partner_video_list_lv != null) {
            partner_video_list_lv.setSelection(0);
        }
    }

    /**
     * show the loaded list, or fetch it from server when it is empty
     * 
     * @param offset
     *            : int
     */
    private void fetchPartnerList(int offset) {
        // Once rows are loaded, this only redraws them and sends no request. A refetch calls the
        // two-argument form, as onRefresh does.
        if (mPartnerVideoList != null && mPartnerVideoList.size() > 0) {
            // SHOW PARTNER LIST
            showPartnerList();
        } else {
            TextView partner_no_record_tv = (TextView) contentView
                    .findViewById(R.id.xlistview_main_no_record_tv);
            // Hides the no-record text while the request is in flight, so an earlier empty result
            // does not show during loading.
            partner_no_record_tv.setVisibility(View.GONE);

            // FETCH PARTNER LIST
            fetchPartnerList(offset, 10);
        }
    }

    /**
     * task for fetching partner list
     * 
     * @param offset
     *            : int
     * @param pageSize
     *            : int
     */
    private void fetchPartnerList(int offset, int pageSize) {
        CommonRequest fetchPartnerRequest = new CommonRequest();
        fetchPartnerRequest
                .setRequestApiName("/video/fetch");
        fetchPartnerRequest
                .setRequestID("REQUEST_ID_VIDEO_FETCH");

        fetchPartnerRequest.addRequestParam("offset",
                offset);
        fetchPartnerRequest.addRequestParam("page_size",
                pageSize);

        fetchPartnerRequest.addRequestParam("sort_types",
                "desc");
        fetchPartnerRequest.addRequestParam("sort_fields",
                "created_at");
        fetchPartnerRequest.addRequestParam("status",
                APIKey.VIDEO_AVAILABLE);// FETCH PARTNER STATUS
                      // PARAM
        if (!TextUtils.isEmpty(partnerId)) {
            fetchPartnerRequest.addRequestParam("partner_id",
                partnerId);// FETCH PARTNER BY PARTNER ID PARAM
        }
        if (!TextUtils.isEmpty(categoryId)) {
            fetchPartnerRequest.addRequestParam("category_id",
                categoryId);// FETCH VIDEO BY CATEGORY ID
        }
        
        addRequestAsyncTask(fetchPartnerRequest);
    }

    /**
     * show partner list
     */
    private void showPartnerList() {
        // FIRST LOADING PARTNER LIST
        initFirstLoading();

        // SET PULL PARTNER LIST ENABLE
        setListPullEnable();

        // NO RECORD TEXT VIEW
        TextView partner_no_record_tv = (TextView) contentView
                .findViewById(R.id.xlistview_main_no_record_tv);

        if (mPartnerVideoList != null && mPartnerVideoList.size() > 0) {
            // The adapter is null on the first load and after a refresh response. In those cases a
            // new one is bound to the current list; otherwise the existing one is only notified.
            if (partnerVideoListAdapter == null) {
                // NEW PARTNER LIST ADAPTER
                partnerVideoListAdapter = new PartnerVideoAdapter(
                        this.getContext(), mPartnerVideoList);

                // SET PARTNER LIST ADAPTER
                partner_video_list_lv.setAdapter(partnerVideoListAdapter);
            } else {
                // REFRESH PARTNER LIST VIEW ADAPTER
                partnerVideoListAdapter.notifyDataSetChanged();
            }

            partner_video_list_lv.setVisibility(View.VISIBLE);
            partner_no_record_tv.setVisibility(View.GONE);
        } else {
            partner_video_list_lv.setVisibility(View.GONE);
            partner_no_record_tv.setVisibility(View.VISIBLE);
        }

        // LOADING CONTAINER
        RelativeLayout partner_loading_container_rl = (RelativeLayout) contentView
                .findViewById(R.id.xlistview_main_loading_container_rl);
        // The loading overlay is hidden after every response, whether it succeeded or not.
        partner_loading_container_rl.setVisibility(View.GONE);

        // STOP REFRESH PARTNER LIST
        partner_video_list_lv.stopRefresh();
        // STOP LOADING PARTNER LIST
        partner_video_list_lv.stopLoadMore();

        this.isRefreshing = false;
        this.isLoading = false;
    }

    /**
     * first loading partner list
     */
    private void initFirstLoading() {
        // Runs on the first showPartnerList call only. The page-change callback fires just when
        // that first result is empty or missing.
        if (isFirstLoading) {
            if (null == mPartnerVideoList || mPartnerVideoList.size() <= 0) {
                isFirstLoading = false;

                // FIRST LOADING PARTNER LIST
                performOnPartnerPageChange(1);
            } else {
                isFirstLoading = false;
            }
        }
    }

    /**
     * response data for request
     * 
     * @param mResult
     *            : Map<String, Object>
     * @param mRequestID
     *            : String
     */
    @Override
    protected void onResponseAsyncTaskRender(Map<String, Object> mResult,
            String mRequestID) {
        // RESPONSE TO REQUEST
        if (mRequestID == "REQUEST_ID_VIDEO_FETCH"
                && null != mResult) {
            // REQUEST STATUS
            int status = TypeUtil.getInteger(mResult
                    .get("status"), Integer.valueOf(-1));
            // REQUEST ERROR MESSAGE
            TypeUtil.getString(mResult
                    .get("message"), "");

            // Any status other than 0, or a missing result, keeps the current rows.
            // showPartnerList below still runs, so the refresh and loading states are reset.
            if (status == 0) {
                // RESPONSE RESULT
                Map<String, Object> result = TypeUtil.getMap(mResult
                        .get("result"));
                if (null != result) {
                    if (isRefreshing) {
                        mPartnerVideoList = null;
                    }
                    // PARAMETER TO BE CONTINUE
                    toBeContinued = TypeUtil.getInteger(result
                            .get("to_be_continued"));
                    List<Map<String, Object>> partnerTmpList = null;
                    // RESPONSE PARTNER LIST
                    partnerTmpList = TypeUtil.getList(result
                            .get("videos"));
                    // If a refresh's response has no videos, the list stays null and the no-record
                    // view is shown.
                    if (partnerTmpList != null) {
                        // PARTNER LIST IS NEW
                        if (mPartnerVideoList == null) {
                            // NEW PARTNER LIST
                            mPartnerVideoList = new ArrayList<Map<String, Object>>();
                            // REFRESH PARTNER LIST ADAPTER
                            partnerVideoListAdapter = null;
                        }

                        // ADD RESPONSE PARTNER LIST TO PARTNER LIST
                        mPartnerVideoList.addAll(partnerTmpList);
                    }
                    partner_video_list_lv
                            .setRefreshTime(CommonConstant.refreshTimeFormat
                                    .format(new Date()));
                }
            }
        }

        // SHOW PARTNER LIST
        showPartnerList();
    }

    /**
     * refresh the video list view
     */
    public void refreshVideoList() {
        // Redraws the current rows without any server request, and does nothing before the first
        // adapter exists.
        if (partnerVideoListAdapter != null) {
            partnerVideoListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * set partner list enable
     */
    private void setListPullEnable() {
        if (partner_video_list_lv != null) {
            // Load-more is enabled only when the server's to_be_continued is exactly 1. Before any
            // response it is 0, so load-more starts disabled.
            if (1 == toBeContinued) {
                partner_video_list_lv.setPullLoadEnable(true);
            } else {
                partner_video_list_lv.setPullLoadEnable(false);
            }
        }
    }
}
