/*
 * Shows search suggestions for a typed query. start clears the list and, for a non-empty query,
 * requests the first ten hints through BasePage's async loader. The render hook takes the
 * search_hints list from the response's result map and fills the list with a
 * GlobalSearchHintAdapter. Tapping a hint sends its search_key to performStartSearch, which hands
 * it to the main search screen.
 */
package cn.bratatro.drabevia.view.globalsearch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.bratatro.common.conn.CommonRequest;
import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.drabevia.adapter.GlobalSearchHintAdapter;

import com.drabevia.android.app.R;

import java.util.List;
import java.util.Map;

public class GlobalSearchHintView extends GlobalSearchBaseView {

    private List<Map<String, Object>> globalSearchHintList;

    private ListView search_hint_list_lv;

    public GlobalSearchHintView(Context context) {
        super(context);
        // The layout has to be inflated and added before initUI, because findViewById looks up the
        // list inside it.
        addView();
        initUI();
    }

    @SuppressLint("InflateParams")
    private void addView(){
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_global_search_hint, null, false);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(view, params);
    }

    private void initUI(){
        search_hint_list_lv = (ListView) findViewById(R.id.global_search_hint_list_lv);
    }

    @Override
    public void start(String query) {
        super.start(query);
        // Old hints are cleared first, so an empty query leaves an empty list instead of stale
        // suggestions.
        search_hint_list_lv.setAdapter(null);
        if (!TextUtils.isEmpty(query)){
            CommonRequest keywordSearchRequest = new CommonRequest();
            keywordSearchRequest.setRequestApiName("/search_hint/search");
            keywordSearchRequest.setRequestID("REQUEST_ID_SEARCH_HINT_SEARCH");
            keywordSearchRequest.addRequestParam("keyword", query);
            // Offset 0 with page_size 10 asks for the first page of ten hints.
            keywordSearchRequest.addRequestParam("offset", 0);
            keywordSearchRequest.addRequestParam("page_size", 10);
            addRequestAsyncTask(keywordSearchRequest);
        }
    }

    private void showGlobalSearchHintList() {
        // With a null or empty hint list nothing is set, and the list stays cleared from start.
        if (globalSearchHintList != null && globalSearchHintList.size() > 0){
            GlobalSearchHintAdapter globalSearchHintAdapter = new GlobalSearchHintAdapter(getContext(), globalSearchHintList);
            search_hint_list_lv.setAdapter(globalSearchHintAdapter);
            search_hint_list_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Header rows are subtracted so the position indexes globalSearchHintList.
                    // Positions outside 0..size-1 are ignored.
                    position = position - ((ListView) parent).getHeaderViewsCount();
                    if (null != globalSearchHintList && position >= 0 && position < globalSearchHintList.size()){
                        // A hint without a usable search_key passes null on to performStartSearch.
                        String query = TypeUtil.getString(globalSearchHintList.get(position).get("search_key"), null);
                        performStartSearch(query);
                    }
                }
            });
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onResponseAsyncTaskRender(Map<String, Object> result, String requestID) {
        super.onResponseAsyncTaskRender(result, requestID);
        // Only the hint request's ID is handled. Results for any other ID are left to other hooks.
        if ("REQUEST_ID_SEARCH_HINT_SEARCH".equals(requestID)){
            if (result != null){
                // A null response or a missing "result" map both end in a null list, and
                // showGlobalSearchHintList then shows nothing.
                Map<String, Object> resultMap = TypeUtil.getMap(result.get("result"));
                if (resultMap == null){
                    globalSearchHintList = null;
                } else {
                    globalSearchHintList = TypeUtil.getList(resultMap.get("search_hints"), null);
                }
            } else{
                globalSearchHintList = null;
            }
            showGlobalSearchHintList();
        }
    }

}
