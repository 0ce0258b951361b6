/*
 * Loads and shows one partner's comments. The constructor builds the views and requests offset 0.
 * Pull-to-refresh fetches offset 0 again, and load-more (from the list footer or the host's
 * startLoadMore) starts at the number of rows already held. Each response reaches
 * onResponseAsyncTaskRender, which replaces or extends mPartnerCommentList, records whether more
 * pages exist and resets the loading and refresh states. showCommentList then refreshes the
 * adapter and switches between the list and the empty text, while isLoadingData keeps at most one
 * fetch in flight.
 */
package cn.bratatro.drabevia.view.partner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bratatro.common.component.AutoLoadMoreListView;
import cn.bratatro.common.conn.CommonRequest;
import cn.bratatro.common.constant.CommonConstant;
import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.drabevia.adapter.PartnerCommentsAdapter;

import com.drabevia.android.app.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The comments tab of the partner detail screens: the partner's comments, newest first, in pages
 * of 10, with pull-to-refresh and load-more. The screen adds the user's new comment on top.
 */
public class PartnerCommentPage extends PartnerBasePage {

    private static final int PAGE_SIZE = 10;

    private String partnerId;

    private View contentView;
    private AutoLoadMoreListView partner_comment_list_lv;
    /**
     * Every row received so far, in display order; its size is the offset for the next page.
     */
    private final List<Map<String, Object>> mPartnerCommentList = new ArrayList<Map<String, Object>>();
    private PartnerCommentsAdapter partnerCommentsAdapter;

    /* 0:没有后序页了，1:还有后续页 */
    private int toBeContinued = 0;
    // 是否正在请求加载数据
    private boolean isLoadingData = false;
    // Whether the request in flight is for the first page, whose rows replace the list
    private boolean isFirstPageRequest = false;

    public PartnerCommentPage(Context context, String partnerId) {
        super(context);
        this.partnerId = partnerId;
        initUI();
        // The loading overlay stays until the first response arrives, whether it succeeds or
        // fails.
        contentView.findViewById(R.id.xlistview_main_loading_container_rl).setVisibility(View.VISIBLE);
        fetchCommentList(0);
    }

    private void initUI() {
        contentView = LayoutInflater.from(getContext()).inflate(R.layout.view_partner, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        this.addView(contentView, lp);

        TextView partner_comment_no_record_tv = (TextView) contentView.findViewById(R.id.xlistview_main_no_record_tv);
        partner_comment_no_record_tv.setText(R.string.video_comment_no_comment);

        partner_comment_list_lv = (AutoLoadMoreListView) contentView.findViewById(R.id.xlistview_main_list_xlv);
        partner_comment_list_lv.setDividerHeight(1);
        partner_comment_list_lv.setPullRefreshEnable(true);
        // Load-more stays off until a response says there are more pages.
        partner_comment_list_lv.setPullLoadEnable(false);
        partner_comment_list_lv.setXListViewListener(new AutoLoadMoreListView.IAutoLoadMoreListViewListener() {

            @Override
            public void onRefresh() {
                // A request in flight stops the refresh when its response arrives.
                if (!isLoadingData) {
                    fetchCommentList(0);
                }
            }

            @Override
            public void onLoadMore() {
                if (!isLoadingData) {
                    // For example, after two full pages the offset is 20, which asks for rows 20
                    // to 29.
                    fetchCommentList(mPartnerCommentList.size());
                }
            }
        });
    }

    @Override
    public void startLoadMore() {
        super.startLoadMore();
        // The host may call this whenever it reaches the end; it does nothing when there are no
        // more pages or a fetch is running.
        if (1 == toBeContinued && !isLoadingData) {
            fetchCommentList(mPartnerCommentList.size());
        }
    }

    /**
     * Puts a comment into the list at this position, e.g. the user's new comment at 0.
     */
    public void addCommentToList(int position, Map<String, Object> commentMap) {
        // position must be between 0 and the list size, or add throws IndexOutOfBoundsException.
        mPartnerCommentList.add(position, commentMap);
        showCommentList();
    }

    /**
     * Leaves this much room below the list, e.g. for the comment input bar over it.
     */
    public void setMarginBottom(int marginBottom) {
        // The cast holds because initUI adds contentView with LinearLayout params.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) contentView.getLayoutParams();
        lp.bottomMargin = marginBottom;
        contentView.setLayoutParams(lp);
    }

    private void fetchCommentList(int offset) {
        isLoadingData = true;
        // Remembered for the response, which does not say which offset it answered; only one fetch
        // runs at a time, so it cannot be overwritten early.
        isFirstPageRequest = (offset == 0);

        CommonRequest fetchCommentRequest = new CommonRequest();
        fetchCommentRequest.setRequestApiName("/partner_comment/fetch");
        fetchCommentRequest.setRequestID("REQUEST_ID_PARTNER_COMMENT_FETCH");
        fetchCommentRequest.addRequestParam("partner_id", partnerId);
        fetchCommentRequest.addRequestParam("offset", offset);
        fetchCommentRequest.addRequestParam("page_size", PAGE_SIZE);
        fetchCommentRequest.addRequestParam("sort_types", "desc");
        fetchCommentRequest.addRequestParam("sort_fields", "created_at");
        addRequestAsyncTask(fetchCommentRequest);
    }

    @Override
    protected void onResponseAsyncTaskRender(Map<String, Object> resultMap, String requestID) {
        // Responses to other requests are ignored and leave the loading state untouched.
        if (!"REQUEST_ID_PARTNER_COMMENT_FETCH".equals(requestID)) {
            return;
        }
        // A failed or missing response keeps the rows shown; the loading state is reset anyway.
        if (resultMap != null && TypeUtil.getInteger(resultMap.get("status"), -1) == 0) {
            Map<String, Object> commentResultMap = TypeUtil.getMap(resultMap.get("result"));
            if (commentResultMap != null) {
                // A missing flag reads as 0, which turns load-more off below.
                toBeContinued = TypeUtil.getInteger(commentResultMap.get("to_be_continued"), 0);
                List<Map<String, Object>> commentTmpList = TypeUtil.getList(commentResultMap.get("partner_comments"));
                // Clearing here rather than when the refresh starts keeps the old rows visible
                // while it loads.
                if (isFirstPageRequest) {
                    mPartnerCommentList.clear();
                }
                if (commentTmpList != null) {
                    mPartnerCommentList.addAll(commentTmpList);
                }
                partner_comment_list_lv.setRefreshTime(CommonConstant.refreshTimeFormat.format(new Date()));
            }
        }

        isLoadingData = false;
        // After a failure toBeContinued keeps its previous value, so load-more stays as it was.
        partner_comment_list_lv.setPullLoadEnable(1 == toBeContinued);
        showCommentList();
        contentView.findViewById(R.id.xlistview_main_loading_container_rl).setVisibility(View.GONE);
        partner_comment_list_lv.stopRefresh();
        partner_comment_list_lv.stopLoadMore();
    }

    private void showCommentList() {
        // The first call sets the adapter; later calls only notify it, so the list keeps its
        // scroll position.
        if (partnerCommentsAdapter == null) {
            partnerCommentsAdapter = new PartnerCommentsAdapter(getContext(), mPartnerCommentList);
            partner_comment_list_lv.setAdapter(partnerCommentsAdapter);
        } else {
            partnerCommentsAdapter.notifyDataSetChanged();
        }

        TextView partner_comment_no_record_tv = (TextView) contentView.findViewById(R.id.xlistview_main_no_record_tv);
        if (mPartnerCommentList.size() > 0) {
            partner_comment_list_lv.setVisibility(View.VISIBLE);
            partner_comment_no_record_tv.setVisibility(View.GONE);
        } else {
            partner_comment_list_lv.setVisibility(View.GONE);
            partner_comment_no_record_tv.setVisibility(View.VISIBLE);
        }
    }
}
