/*
 * Paged list of the full results for one search type and keyword. onCreate reads the extras and
 * asks for the first page. Each load-more asks for the next page by the count of rows already
 * held. onResponseAsyncTaskRender appends a successful page. showResultList then draws the list or
 * an empty message, re-enables load-more only when the server reports more pages, and clears
 * isLoading. Tapping a row hands its map to the application object and opens the video or partner
 * detail screen.
 */
package cn.bratatro.drabevia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bratatro.common.activity.BaseActivity;
import cn.bratatro.common.component.AutoLoadMoreListView;
import cn.bratatro.common.conn.CommonRequest;
import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.drabevia.MyApplication;
import cn.bratatro.drabevia.adapter.GlobalSearchResultAdapter;
import cn.bratatro.drabevia.adapter.PartnerAdapter;
import cn.bratatro.drabevia.adapter.PartnerVideoAdapter;
import cn.bratatro.drabevia.constant.APIKey;

import com.drabevia.android.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * All results of a global search for one type (videos or partners), in pages, opened from the
 * "more" link of GlobalSearchResultView. Extras: SEARCH_TYPE (GlobalSearchResultAdapter's
 * TYPE_VIDEO_HEADER or TYPE_PARTNER_HEADER) and SEARCH_KEYWORD.
 */
public class GlobalSearchDetailActivity extends BaseActivity {

    /**
     * Intent extra keys; callers must put the type and keyword under these same strings.
     */
    private static final String SEARCH_TYPE = "SEARCH_TYPE";
    private static final String SEARCH_KEYWORD = "SEARCH_KEYWORD";

    /**
     * Rows asked for per request. The next request's offset is the row count so far, not a page
     * number.
     */
    private static final int PAGE_SIZE = 10;

    /**
     * As in GlobalSearchResultView: the video detail screen answers RESULT_UPDATE_LIST when the
     * rows must be redrawn.
     */
    private static final int REQUEST_UPDATE_LIST = 0;
    private static final int RESULT_UPDATE_LIST = 1;

    /**
     * Request ids let the base activity's shared response callback tell these answers apart from
     * any other request.
     */
    private static final String REQUEST_ID_VIDEO_SEARCH = "REQUEST_ID_VIDEO_SEARCH";
    private static final String REQUEST_ID_PARTNER_SEARCH = "REQUEST_ID_PARTNER_SEARCH";

    /**
     * Any type other than the video header, including the partner header or an unknown value,
     * selects the partner search.
     */
    private boolean isVideoSearch;
    private String keyword;

    private List<Map<String, Object>> resultList;
    private BaseAdapter resultAdapter;
    /**
     * The to_be_continued flag from the last successful page; 1 means more pages exist.
     */
    private int toBeContinued = 0;
    /**
     * True from sending a request until its response is drawn, so another scroll to the bottom
     * does not ask for the same offset twice.
     */
    private boolean isLoading = false;

    private AutoLoadMoreListView result_list_xlv;
    private TextView result_no_record_tv;
    private RelativeLayout result_loading_rl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_global_search_detail);

        Intent intent = getIntent();
        // A missing extra defaults to the video header, so no type means a video search.
        isVideoSearch = intent.getIntExtra(SEARCH_TYPE, GlobalSearchResultAdapter.TYPE_VIDEO_HEADER)
                == GlobalSearchResultAdapter.TYPE_VIDEO_HEADER;
        keyword = intent.getStringExtra(SEARCH_KEYWORD);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(isVideoSearch ? R.string.global_search_detail_video_title
                : R.string.global_search_detail_partner_title, keyword));

        initUI();
        fetchResultList(0);
    }

    private void initUI() {
        result_list_xlv = (AutoLoadMoreListView) findViewById(R.id.xlistview_main_list_xlv);
        result_no_record_tv = (TextView) findViewById(R.id.xlistview_main_no_record_tv);
        result_loading_rl = (RelativeLayout) findViewById(R.id.xlistview_main_loading_container_rl);

        // Video rows get a one-pixel divider; partner rows are drawn without one.
        result_list_xlv.setDividerHeight(isVideoSearch ? 1 : 0);
        // Pull-to-refresh stays off. Load-more is only turned on in showResultList, once a
        // response reports more pages.
        result_list_xlv.setPullRefreshEnable(false);
        result_list_xlv.setPullLoadEnable(false);
        result_list_xlv.setXListViewListener(new AutoLoadMoreListView.IAutoLoadMoreListViewListener() {
            @Override
            public void onRefresh() {
            }

            @Override
            public void onLoadMore() {
                if (!isLoading) {
                    // The next offset is the number of rows held: after two pages of 10 it asks
                    // for offset 20.
                    fetchResultList(resultList == null ? 0 : resultList.size());
                }
            }
        });
        result_list_xlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list's header rows count in position, so they are subtracted to index
                // resultList. With one header, the first result at position 1 maps to index 0.
                position = position - ((ListView) parent).getHeaderViewsCount();
                if (isVideoSearch) {
                    openVideoDetail(resultList.get(position));
                } else {
                    openPartnerDetail(resultList.get(position));
                }
            }
        });

        // Until the first response arrives, only the loading panel is visible.
        result_no_record_tv.setVisibility(View.GONE);
        result_list_xlv.setVisibility(View.GONE);
        result_loading_rl.setVisibility(View.VISIBLE);
    }

    private void fetchResultList(int offset) {
        isLoading = true;
        CommonRequest searchRequest = new CommonRequest();
        if (isVideoSearch) {
            searchRequest.setRequestApiName("/video/search");
            searchRequest.setRequestID(REQUEST_ID_VIDEO_SEARCH);
            // Videos come newest first by creation time, limited to the available status. Partners
            // are filtered by status only.
            searchRequest.addRequestParam("sort_types", "desc");
            searchRequest.addRequestParam("sort_fields", "created_at");
            searchRequest.addRequestParam("status", APIKey.VIDEO_AVAILABLE);
        } else {
            searchRequest.setRequestApiName("/partner/search");
            searchRequest.setRequestID(REQUEST_ID_PARTNER_SEARCH);
            searchRequest.addRequestParam("status", APIKey.PARTNER_AVAILABLE);
        }
        searchRequest.addRequestParam("keyword", keyword);
        searchRequest.addRequestParam("offset", offset);
        searchRequest.addRequestParam("page_size", PAGE_SIZE);
        // Sent through the base activity; the answer comes back in onResponseAsyncTaskRender under
        // this request id.
        addRequestAsyncTask(searchRequest);
    }

    @Override
    protected void onResponseAsyncTaskRender(Map<String, Object> result, String requestID) {
        if (REQUEST_ID_VIDEO_SEARCH.equals(requestID) || REQUEST_ID_PARTNER_SEARCH.equals(requestID)) {
            // A failed page keeps the rows already shown.
            if (result != null && TypeUtil.getInteger(result.get("status"), -1) == 0) {
                Map<String, Object> resultMap = TypeUtil.getMap(result.get("result"));
                if (resultMap != null) {
                    // Only a successful page updates the flag, and a page without it reads as 0,
                    // which stops load-more. After a failed request the previous value stands, so
                    // load-more stays available.
                    toBeContinued = TypeUtil.getInteger(resultMap.get("to_be_continued"), 0);
                    List<Map<String, Object>> pageList = TypeUtil.getList(
                            resultMap.get(isVideoSearch ? "videos" : "partners"), null);
                    if (pageList != null) {
                        // The list is created with the first non-null page. A page list that is
                        // missing or not a list adds nothing, and with no rows held the no-record
                        // text is shown.
                        if (resultList == null) {
                            resultList = new ArrayList<Map<String, Object>>();
                        }
                        resultList.addAll(pageList);
                    }
                }
            }
            // Runs for failed answers too, so the loading panel goes away and isLoading is cleared
            // either way.
            showResultList();
        }
    }

    private void showResultList() {
        if (resultList != null && resultList.size() > 0) {
            // The adapter is given resultList once. Later pages are added to that same list
            // object, and the adapter is only notified.
            if (resultAdapter == null) {
                if (isVideoSearch) {
                    resultAdapter = new PartnerVideoAdapter(this, resultList);
                } else {
                    resultAdapter = new PartnerAdapter(this, resultList);
                }
                result_list_xlv.setAdapter(resultAdapter);
            } else {
                resultAdapter.notifyDataSetChanged();
            }
            result_list_xlv.setVisibility(View.VISIBLE);
            result_no_record_tv.setVisibility(View.GONE);
        } else {
            result_list_xlv.setVisibility(View.GONE);
            result_no_record_tv.setVisibility(View.VISIBLE);
            result_no_record_tv.setText(getString(R.string.global_search_result_no_record));
        }
        result_loading_rl.setVisibility(View.GONE);
        // Ends the footer's loading state whether or not rows were added.
        result_list_xlv.stopLoadMore();
        // Load-more only while the server says there is more.
        result_list_xlv.setPullLoadEnable(1 == toBeContinued);
        isLoading = false;
    }

    /**
     * Opens a video row as GlobalSearchResultView does.
     */
    private void openVideoDetail(Map<String, Object> videoDetailMap) {
        // The row is handed over through the application object; the intent carries only the
        // player type.
        MyApplication.getInstance(this).setVideoDetailMap(videoDetailMap);
        Intent openVideoDetailIntent = new Intent(this, VideoDetailActivity.class);
        openVideoDetailIntent.putExtra("TYPE_MEDIA_PLAYER", "TYPE_COMPLEX_MEDIA_PLAYER");
        // Started for result, so a RESULT_UPDATE_LIST answer redraws the rows in onActivityResult.
        startActivityForResult(openVideoDetailIntent, REQUEST_UPDATE_LIST);
    }

    /**
     * Opens a partner row as GlobalSearchResultView does: types 1 and 4 tell the detail screen
     * their type.
     */
    private void openPartnerDetail(Map<String, Object> partnerDetailMap) {
        MyApplication.getInstance(this).setPartnerDetailMap(partnerDetailMap);
        // A missing or unreadable type reads as 1; other types open the detail screen without the
        // extra.
        int type = TypeUtil.getInteger(partnerDetailMap.get("type"), 1);
        Intent openPartnerDetailIntent = new Intent(this, PartnerDetailActivity2.class);
        if (1 == type || 4 == type) {
            openPartnerDetailIntent.putExtra(PartnerDetailActivity2.KEY_DETAIL_TYPE, type);
        }
        // Not started for result, so nothing is redrawn when returning from a partner.
        startActivity(openPartnerDetailIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request or result codes, or a return before any rows were shown, leave the list as
        // it is.
        if (requestCode == REQUEST_UPDATE_LIST && resultCode == RESULT_UPDATE_LIST && resultAdapter != null) {
            resultAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
