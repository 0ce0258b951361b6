/*
 * Runs a global search for a keyword and shows the videos and partners that match. The inflated
 * layout has three states: loading, no-record text and the result list. start switches to loading
 * and sends the request. The render hook splits the response into the video and partner lists, and
 * showGlobalSearchResultList picks the no-record state or builds a GlobalSearchResultAdapter. The
 * adapter's load-more opens GlobalSearchDetailActivity for one section, and item taps open video
 * or partner detail screens. Row data reaches those screens through MyApplication. When the video
 * detail screen returns RESULT_UPDATE_LIST for REQUEST_UPDATE_LIST, onActivityResult redraws the
 * current adapter.
 */
package cn.bratatro.drabevia.view.globalsearch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bratatro.common.component.AutoLoadMoreListView;
import cn.bratatro.common.conn.CommonRequest;
import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.drabevia.MyApplication;
import cn.bratatro.drabevia.activity.GlobalSearchActivity;
import cn.bratatro.drabevia.activity.GlobalSearchDetailActivity;
import cn.bratatro.drabevia.activity.PartnerDetailActivity2;
import cn.bratatro.drabevia.activity.VideoDetailActivity;
import cn.bratatro.drabevia.adapter.GlobalSearchResultAdapter;

import com.drabevia.android.app.R;

import java.util.List;
import java.util.Map;

public class GlobalSearchResultView extends GlobalSearchBaseView {

    /**
     * Request code for opening video detail, matched in onActivityResult.
     */
    private static final int REQUEST_UPDATE_LIST = 0;

    /**
     * Result code the video detail screen must return before the list is redrawn.
     */
    private static final int RESULT_UPDATE_LIST = 1;

    /**
     * Kept from start so that load-more can pass the same keyword to the detail search.
     */
    private String query;

    private List<Map<String, Object>> videoResultList;
    private List<Map<String, Object>> partnerResultList;

    private GlobalSearchResultAdapter resultAdapter;

    private AutoLoadMoreListView result_list_xlv;

    private TextView result_no_record_tv;

    private RelativeLayout result_loading_rl;

    public GlobalSearchResultView(Context context) {
        super(context);
        addView();
        initUI();
    }

    @SuppressLint("InflateParams")
    private void addView(){
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_global_search_result, null, false);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(view, params);
    }

    private void initUI(){
        View result_main_v = findViewById(R.id.global_search_result_main);
        result_no_record_tv = (TextView) result_main_v.findViewById(R.id.xlistview_main_no_record_tv);
        result_loading_rl = (RelativeLayout) result_main_v.findViewById(R.id.xlistview_main_loading_container_rl);
        result_list_xlv = (AutoLoadMoreListView) result_main_v.findViewById(R.id.xlistview_main_list_xlv);
        // Paging and pull-to-refresh are both disabled. The list shows exactly one response, and
        // more results are reached through load-more instead.
        result_list_xlv.setPullLoadEnable(false);
        result_list_xlv.setPullRefreshEnable(false);
    }

    @Override
    public void start(String query) {
        super.start(query);
        // An empty query changes nothing, and whatever state was showing stays.
        if (!TextUtils.isEmpty(query)){
            this.query = query;
            // Loading state: the spinner container is shown and the other two views are hidden
            // until the response arrives.
            result_loading_rl.setVisibility(View.VISIBLE);
            result_no_record_tv.setVisibility(View.GONE);
            result_list_xlv.setVisibility(View.GONE);
            CommonRequest globalSearchRequest = new CommonRequest();
            globalSearchRequest.setRequestApiName("/search/global_search");
            globalSearchRequest.setRequestID("REQUEST_ID_SEARCH_GOLBAL_SEARCH");
            globalSearchRequest.addRequestParam("keyword", query);
            // The keyword also goes into the additional args, which reach the Bundle and Map
            // render hooks.
            globalSearchRequest.addAdditionalArg("keyword", query);
            addRequestAsyncTask(globalSearchRequest);
        }
    }

    private void showGlobalSearchResultList() {
        // The no-record text appears only when both lists are null. Videos [] with partners null
        // still shows the list.
        if (videoResultList == null && partnerResultList == null) {
            result_list_xlv.setVisibility(View.GONE);
            result_loading_rl.setVisibility(View.GONE);
            result_no_record_tv.setVisibility(View.VISIBLE);
            result_no_record_tv.setText(getContext().getString(R.string.global_search_result_no_record));
        } else {
            result_list_xlv.setVisibility(View.VISIBLE);
            result_loading_rl.setVisibility(View.GONE);
            result_no_record_tv.setVisibility(View.GONE);
            // A new adapter is built for each response, replacing the previous one.
            resultAdapter = new GlobalSearchResultAdapter(getContext(), videoResultList, partnerResultList);
            resultAdapter.setOnLoadMoreListener(new GlobalSearchResultAdapter.LoadMoreListener() {
                @Override
                public void performLoadMore(int type) {
                    // Opens the section's full results: the adapter supplies the section type, and
                    // the keyword stored in start goes with it.
                    Intent openSearchIntent = new Intent(getContext(), GlobalSearchDetailActivity.class);
                    openSearchIntent.putExtra("SEARCH_TYPE", type);
                    openSearchIntent.putExtra("SEARCH_KEYWORD", query);
                    getContext().startActivity(openSearchIntent);
                }
            });
            result_list_xlv.setAdapter(resultAdapter);
            result_list_xlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (resultAdapter != null) {
                        // Header rows are subtracted so the position indexes the adapter.
                        // Positions outside its count are ignored.
                        position = position - ((ListView) parent).getHeaderViewsCount();
                        if (position >= 0 && position < resultAdapter.getCount()) {
                            int itemType = resultAdapter.getItemViewType(position);
                            Map<String, Object> videoDetailMap;
                            Map<String, Object> partnerDetailMap;
                            // View type 1 opens video detail, 3 opens partner detail, and any
                            // other type does nothing.
                            switch (itemType) {
                                // video item
                                case 1:
                                    videoDetailMap = resultAdapter.getItem(position);
                                    if (videoDetailMap != null) {
                                        // The row map is handed over through the application
                                        // object, and the intent carries only the player type.
                                        MyApplication.getInstance(getContext())
                                        .setVideoDetailMap(videoDetailMap);
                                        Intent openVideoDetailIntent = new Intent(
                                                getContext(), VideoDetailActivity.class);
                                        openVideoDetailIntent.putExtra("TYPE_MEDIA_PLAYER", "TYPE_COMPLEX_MEDIA_PLAYER");
                                        ((GlobalSearchActivity) getContext())
                                        .startActivityForResult(
                                                openVideoDetailIntent,
                                                REQUEST_UPDATE_LIST);
                                    }
                                    break;

                                // partner item
                                case 3:
                                    partnerDetailMap = resultAdapter.getItem(position);
                                    if (partnerDetailMap != null) {
                                        MyApplication.getInstance(getContext())
                                        .setPartnerDetailMap(partnerDetailMap);
                                        // A missing type is read as 1. Type 1 opens the partner
                                        // view and 4 the organization view. Any other type starts
                                        // the activity without a detail-type extra.
                                        int type = TypeUtil.getInteger(partnerDetailMap.get("type"), 1);
                                        Intent openPartnerDetailIntent = new Intent(getContext(), PartnerDetailActivity2.class);
                                        if (1 == type){
                                            openPartnerDetailIntent.putExtra(PartnerDetailActivity2.KEY_DETAIL_TYPE, PartnerDetailActivity2.DETAIL_TYPE_PARTNER);
                                        } else if (4 == type){
                                            openPartnerDetailIntent.putExtra(PartnerDetailActivity2.KEY_DETAIL_TYPE, PartnerDetailActivity2.DETAIL_TYPE_PARTNER_ORG);
                                        }
                                        getContext().startActivity(openPartnerDetailIntent);
                                    }
                                    break;

                                default:
                                    break;
                            }
                        }
                    }
                }
            });
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onResponseAsyncTaskRender(Map<String, Object> result, String requestID) {
        super.onResponseAsyncTaskRender(result, requestID);
        if ("REQUEST_ID_SEARCH_GOLBAL_SEARCH".equals(requestID)){
            if (result != null){
                // A null response or a missing "result" map clears both lists, which leads to the
                // no-record state.
                Map<String, Object> resultMap = TypeUtil.getMap(result.get("result"));
                if (resultMap == null){
                    videoResultList = null;
                    partnerResultList = null;
                } else {
                    videoResultList = TypeUtil.getList(resultMap.get("videos"), null);
                    partnerResultList = TypeUtil.getList(resultMap.get("partners"), null);
                }
            } else{
                videoResultList = null;
                partnerResultList = null;
            }
            // The list is redrawn after every response for this ID, including failed ones.
            showGlobalSearchResultList();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both codes must match. The adapter then redraws its existing data without sending a new
        // request.
        if (requestCode == REQUEST_UPDATE_LIST && resultCode == RESULT_UPDATE_LIST) {
            if (resultAdapter != null) {
                resultAdapter.notifyDataSetChanged();
            }
        }
    }

}
