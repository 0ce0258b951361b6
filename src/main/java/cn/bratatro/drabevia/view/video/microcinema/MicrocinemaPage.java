/*
 * Shows the videos entered in one activity (activityID "11"), with the activity's own record kept
 * as the first row of the list. The constructor restores a cached list and continuation flag for
 * the chosen list type from DataCacheEntity. Pull-to-refresh, load-more and the public refresh
 * hooks each queue up to two requests through addRequestAsyncTask: one for the activity record and
 * one for a page of activity videos. onResponseAsyncTaskRender stores each result and raises its
 * slot in isAsyncResultReady, and showMicrocinemaList renders only once both slots are true, then
 * writes the list back to the cache and clears the busy flags. Tapping a video row passes its
 * details to MyApplication and opens VideoDetailActivity.
 */
package cn.bratatro.drabevia.view.video.microcinema;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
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
import cn.bratatro.drabevia.activity.VideoDetailActivity;
import cn.bratatro.drabevia.entity.DataCacheEntity;
import cn.bratatro.drabevia.view.video.VideoBasePage;

import com.drabevia.android.app.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class MicrocinemaPage extends VideoBasePage {

    /**
     * Selects which DataCacheEntity slot is read and written; any other value leaves
     * microcinemaList null and toBeContinued 0, and saves nothing.
     */
    public static final int TYPE_MY_SUBSCRIBE_LIST = 0;
    public static final int TYPE_CHOSEN_LIST = 1;
    public static final int TYPE_HOT_LIST = 2;
    public static final int TYPE_LATEST_LIST = 3;

    /**
     * Copied from the "to_be_continued" field of a video response; setListPullEnable turns on
     * load-more only when it is exactly 1.
     */
    private int toBeContinued = 0;
    /**
     * isRefreshing and isLoading block overlapping pull and load-more requests; all three busy
     * flags are cleared together, and only at the end of showMicrocinemaList.
     */
    private boolean isRefreshing = false;
    private boolean isLoading = false; // 是否正在加载更多
    /**
     * Keeps the spinner path of fetchMicrocinemaList(int) from sending a second pair of requests
     * while one is outstanding.
     */
    private boolean isLoadingData = false; // 是否正在加载LIST列表
    /**
     * Slot 0 tracks the activity request and slot 1 the video request; each fetch sets its slot
     * false, and a successful response sets it true again.
     */
    private boolean isAsyncResultReady[] = new boolean[2];

    private View contentView;
    private AutoLoadMoreListView video_list_lv;

    private MicrocinemaAdapter microcinemaAdapter;
    /**
     * Row 0 is expected to hold the activity record and later rows activity-video maps; null means
     * "start over", so the next video response builds a new list instead of appending.
     */
    private List<Map<String, Object>> microcinemaList;
    private Map<String, Object> microcinemaPoster;

    /**
     * Sent as "id" to the activity request and as "activity_id" to the video request, and compared
     * with row 0's id to tell whether the activity record is already in place.
     */
    private String activityID = "11";
    private int currentListType;

    public MicrocinemaPage(Context context, int startListType) {
        super(context);
        this.currentListType = startListType;
        // Both slots start true so that a render asked for before any request has been sent is not
        // blocked.
        isAsyncResultReady[1] = true;
        isAsyncResultReady[0] = true;
        // Runs before initUI so that setListPullEnable sees the restored toBeContinued value.
        resumeLocalDate();
        initUI();
    }

    /**
     * 恢复本地数据
     */
    private void resumeLocalDate() {
        DataCacheEntity dataCacheEntity = DataCacheEntity.getInstance();
        switch (currentListType) {
        case TYPE_MY_SUBSCRIBE_LIST:
            microcinemaList = dataCacheEntity.getMyVideoList();
            toBeContinued = dataCacheEntity.getMyVideoListToBeContinued();
            break;
        case TYPE_CHOSEN_LIST:
            microcinemaList = dataCacheEntity.getVideoChosenList();
            toBeContinued = dataCacheEntity.getVideoChosenListToBeContinued();
            break;
        case TYPE_HOT_LIST:
            microcinemaList = dataCacheEntity.getVideoHotList();
            toBeContinued = dataCacheEntity.getVideoHotListToBeContinued();
            break;
        case TYPE_LATEST_LIST:
            microcinemaList = dataCacheEntity.getVideoLatestList();
            toBeContinued = dataCacheEntity.getVideoLatestListToBeContinued();
            break;
        }
    }

    /**
     * 本地持久化存储
     * @param video_list
     */
    private void saveVideoListToLocal(int toBeContinued, List<Map<String, Object>> video_list) {
        DataCacheEntity dataCacheEntity = DataCacheEntity.getInstance();
        switch (currentListType) {
        case TYPE_MY_SUBSCRIBE_LIST:
            dataCacheEntity.setMyVideoList(toBeContinued, video_list);
            break;
        case TYPE_CHOSEN_LIST:
            dataCacheEntity.setVideoChosenList(toBeContinued, video_list);
            break;
        case TYPE_HOT_LIST:
            dataCacheEntity.setVideoHotList(toBeContinued, video_list);
            break;
        case TYPE_LATEST_LIST:
            dataCacheEntity.setVideoLatestList(toBeContinued, video_list);
            break;
        }
    }

    @SuppressWarnings("deprecation")
    private void initUI() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated without a parent, then added with MATCH_PARENT params so it fills this page.
        contentView = inflater.inflate(R.layout.view_video, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        addView(contentView, params);

        RelativeLayout video_main_container = (RelativeLayout) contentView.findViewById(R.id.view_video_main);
        video_list_lv = (AutoLoadMoreListView) video_main_container.findViewById(R.id.xlistview_main_list_xlv);

        video_list_lv.setDividerHeight(1);
        video_list_lv.setPullRefreshEnable(true);
        // Load-more starts in the state matching the cached data, before any request has returned.
        setListPullEnable();

        // 在list的结尾添加一条灰色线条的footer，起装饰作用
        View list_bottom_line = inflater.inflate(R.layout.list_bottom_line, null);
        video_list_lv.addFooterView(list_bottom_line);

        // 添加列表点击事件
        video_list_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // ListView positions count header views, so they are subtracted to index
                // microcinemaList; a tap on the footer line lands outside the list size and is
                // ignored by the range check.
                int realPosition = position - ((ListView) parent).getHeaderViewsCount();
                if (microcinemaList == null) {
                    return;
                }

                if (realPosition >= 0 && realPosition < microcinemaList.size()) {

                    // Row 0 is the activity record, not a playable video, so taps on it do
                    // nothing.
                    if (realPosition == 0) {
                        return;
                    }
                    Map<String, Object> activityVideoMap = microcinemaList.get(realPosition);
                    if (activityVideoMap != null) {
                        Object activityVideoID = activityVideoMap.get("id");
                        // Missing counts fall back to 0; the maximum vote count is read from the
                        // nested "activity" map of the row.
                        int videoVoteCount = TypeUtil.getInteger(activityVideoMap.get("vote_count"), 0);
                        int maxVoteCount = 0;
                        Map<String, Object> activityMap = TypeUtil.getMap(activityVideoMap.get("activity"), null);
                        if (activityMap != null) {
                            maxVoteCount = TypeUtil.getInteger(activityMap.get("totle_vote_count"), 0);
                        }
                        Map<String, Object> videoDetailMap = TypeUtil.getMap(activityVideoMap.get("video"), null);
                        // A detail screen opens only when the row has a nested "video" map and a
                        // valid activity-video id.
                        if (videoDetailMap != null && Validator.isIdValid(activityVideoID)) {
                            videoDetailMap.put("IS_MICROCINEMA", true); // 表示是一个活动视频
                            videoDetailMap.put("activity_id", activityID); // 添加活动ID
                            videoDetailMap.put("activity_video_id", activityVideoID.toString());
                            videoDetailMap.put("vote_count", videoVoteCount);
                            videoDetailMap.put("totle_vote_count", maxVoteCount);
                            // The detail map reaches VideoDetailActivity through the application
                            // object; the intent itself carries only the player type.
                            MyApplication.getInstance(getContext()).setVideoDetailMap(videoDetailMap);
                            Intent intent = new Intent(getContext(), VideoDetailActivity.class);
                            intent.putExtra("TYPE_MEDIA_PLAYER", "TYPE_COMPLEX_MEDIA_PLAYER");
                            getContext().startActivity(intent);
                        }
                    }
                }
            }
        });

        // 添加监听事件
        video_list_lv.setXListViewListener(new AutoLoadMoreListView.IAutoLoadMoreListViewListener() {

            @Override
            public void onRefresh() {
                // Refreshes only when nothing is in flight and isTimeToReflesh agrees; otherwise
                // the pull header is closed after 500 ms so its spinner does not stay open.
                if (!isRefreshing && !isLoading && isTimeToReflesh(video_list_lv)) {
                    isRefreshing = true;
                    // With the list cleared, the video response creates a fresh list and drops the
                    // old adapter, so page 0 replaces the old rows instead of being appended to
                    // them.
                    microcinemaList = null;
                    fetchMicrocinemaPoster(0, 10);
                    fetchMicrocinemaList(0, 10); // 请求获取VideoList数据
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (video_list_lv != null) {
                                video_list_lv.stopRefresh();
                            }
                        }
                    }, 500);
                }
            }

            @Override
            public void onLoadMore() {
                if (!isRefreshing && !isLoading) {
                    isLoading = true;
                    if (microcinemaList != null) {
                        // The offset is the number of rows held, row 0 included; for example, 11
                        // rows give offset 11 for the next page of 10.
                        fetchMicrocinemaList(microcinemaList.size(), 10); // 请求获取VideoList数据
                    } else {
                        fetchMicrocinemaList(0, 10); // 请求获取VideoList数据
                    }
                }
            }
        });

        final ImageButton video_scroll_to_top_ib = (ImageButton) contentView.findViewById(R.id.video_scroll_to_top_ib);
        video_scroll_to_top_ib.setOnClickListener(new View.OnClickListener() {

            @Override
            @SuppressLint("NewApi")
            public void onClick(View v) {
                if (video_list_lv != null) {
                    video_list_lv.setSelection(0);
                }
            }
        });

        // The pop-in scales from 0 through 1.1 and 0.9 to 1.0 over 1000 ms; the pop-out below
        // shrinks from 1.0 to 0 in 500 ms.
        ObjectAnimator scaleXIn = ObjectAnimator.ofFloat(video_scroll_to_top_ib, "scaleX", 0f, 1.1f, 0.9f, 1.0f);
        ObjectAnimator scaleYIn = ObjectAnimator.ofFloat(video_scroll_to_top_ib, "scaleY", 0f, 1.1f, 0.9f, 1.0f);
        scaleXIn.setDuration(1000);
        scaleYIn.setDuration(1000);
        final AnimatorSet scaleIn = new AnimatorSet();
        scaleIn.playTogether(scaleXIn, scaleYIn);

        ObjectAnimator scaleXOut = ObjectAnimator.ofFloat(video_scroll_to_top_ib, "scaleX", 1.0f, 0f);
        ObjectAnimator scaleYOut = ObjectAnimator.ofFloat(video_scroll_to_top_ib, "scaleY", 1.0f, 0f);
        scaleXOut.setDuration(500);
        scaleYOut.setDuration(500);
        final AnimatorSet scaleOut = new AnimatorSet();
        scaleOut.playTogether(scaleXOut, scaleYOut);

        // The tag records whether the button is shown, so each animation starts only when that
        // state changes, not on every onScroll call.
        video_scroll_to_top_ib.setTag(Boolean.valueOf(false));
        video_list_lv.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 空实现
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                boolean isShowing = TypeUtil.getBoolean(video_scroll_to_top_ib.getTag(), false);
                // With item 5 or later at the top the button pops in; scrolling back so that item
                // 4 or earlier is at the top shrinks it away.
                if (firstVisibleItem >= 5) {
                    if (!isShowing) {
                        video_scroll_to_top_ib.setVisibility(View.VISIBLE);
                        scaleIn.start();
                        video_scroll_to_top_ib.setTag(Boolean.valueOf(true));
                    }
                } else {
                    if (isShowing) {
                        scaleOut.start();
                        video_scroll_to_top_ib.setTag(Boolean.valueOf(false));
                    }
                }
            }
        });
    }

    /**
     * The subscribe list refreshes every time. Other lists refresh when no refresh time has been
     * stored yet, or when the list view judges enough time has passed since the stored time; a
     * string that fails to parse yields false, so that pull is skipped.
     */
    private boolean isTimeToReflesh(AutoLoadMoreListView mListView) {
        boolean isTime = false;

        if (currentListType == TYPE_MY_SUBSCRIBE_LIST) {
            isTime = true;
        } else {
            if (mListView != null) {
                String oldTimeStr = mListView.getRefreshTime();
                if (oldTimeStr == null || TextUtils.isEmpty(oldTimeStr)) {
                    isTime = true;
                } else {
                    Date oldDate;
                    try {
                        oldDate = CommonConstant.refreshTimeFormat.parse(oldTimeStr);
                        Date newDate = new Date();
                        isTime = mListView.isTimeToRefresh(newDate, oldDate);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return isTime;
    }

    @Override
    public void onVideoInfoUpdate(Bundle bundle) {
        super.onVideoInfoUpdate(bundle);

        if (bundle == null) {
            return;
        }

        String videoId = bundle.getString("video_id");
        String partnerId = bundle.getString("partner_id");
        int repostCount = bundle.getInt("reposts_count");
        int likeCount = bundle.getInt("likes_count");
        int favouritesCount = bundle.getInt("favourites_count");
        int partnerFollowCount = bundle.getInt("follows_count");
        int videoVoteCount = bundle.getInt("vote_count");

        if (microcinemaList != null && microcinemaList.size() > 0) {
            // Every row is scanned. Counts go only to the row whose video id matches, but the
            // partner check runs for each row with a video map, so all rows sharing that partner
            // get the new follower count.
            for (int i = 0; i < microcinemaList.size(); i++) {
                Map<String, Object> activityVideoMap = microcinemaList.get(i);
                if (activityVideoMap == null) {
                    continue;
                }

                // 获取微影院视频列表里的视频信息
                Map<String, Object> videoMap = TypeUtil.getMap(activityVideoMap.get("video"), null);
                if (videoMap == null) {
                    continue;
                } else {
                    String mVideoId = videoMap.get("id").toString();
                    if (Validator.isIdValid(mVideoId) && Validator.isIdValid(videoId) && mVideoId.equals(videoId)) {
                        // 更新视频转发数/点赞数/收藏数
                        if (repostCount >= 0) {
                            videoMap.put("reposts_count", repostCount);
                        }
                        if (likeCount >= 0) {
                            videoMap.put("likes_count", likeCount);
                        }
                        if (favouritesCount >= 0) {
                            videoMap.put("favourites_count", favouritesCount);
                        }
                        // 更新活动视频投票数
                        if (videoVoteCount >= 0) {
                            activityVideoMap.put("vote_count", videoVoteCount);
                        }
                    }
                    // 不管上述语句的判断是否满足条件，此处继续处理
                    // 更新渠道关注数
                    Map<String, Object> partnerMap = TypeUtil.getMap(videoMap.get("partner"));
                    if (partnerMap == null) {
                        continue;
                    } else {
                        String mPartnerId = partnerMap.get("id").toString();
                        if (Validator.isIdValid(mPartnerId) && Validator.isIdValid(partnerId) && mPartnerId.equals(partnerId)) {
                            // 更新渠道关注数
                            if (partnerFollowCount >= 0) {
                                partnerMap.put("follows_count", partnerFollowCount);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void refreshVideoList() {
        // Clearing the list first gets fetchMicrocinemaList(0) past its early return, so both
        // requests are sent again from offset 0.
        super.refreshVideoList();

        // 相当于下拉刷新流程
        microcinemaList = null;
        fetchMicrocinemaList(0);
    }

    @Override
    public void refreshVideoListWithouRequest() {
        super.refreshVideoListWithouRequest();

        // The list is not cleared here: a non-empty list is only re-rendered, and a request goes
        // out only when the list is null or empty.
        fetchMicrocinemaList(0);
    }

    @Override
    public void filterList(int categoryType, String categoryCondition) {
        super.filterList(categoryType, categoryCondition);
    }

    @Override
    public void getDataList() {
        super.getDataList();
        // Same path as above: cached rows are shown directly, and a request is sent only when
        // there are none.
        fetchMicrocinemaList(0);
    }

    /**
     * Renders a non-empty list already held; otherwise shows the spinner, hides the empty-state
     * views and sends both requests at the given offset.
     */
    private void fetchMicrocinemaList(int toOffset) {
        if (microcinemaList != null) {
            if (microcinemaList == null || microcinemaList.size() != 0) {
                // If a request is still pending, showMicrocinemaList returns without doing
                // anything.
                showMicrocinemaList();
                return;
            }
        }

        if (isLoadingData) {
            return;
        }
        isLoadingData = true;

        // 显示转圈
        RelativeLayout video_loading_container_rl = (RelativeLayout) contentView.findViewById(R.id.xlistview_main_loading_container_rl);
        // 找到设置好的组件，并显示不同的提示语
        TextView no_record_tv = (TextView) contentView.findViewById(R.id.xlistview_main_no_record_tv);
        ImageView no_record_pic_iv = (ImageView) contentView.findViewById(R.id.xlistview_main_no_record_pic_iv);
        // 先全部清空提示语
        no_record_tv.setVisibility(View.GONE);
        no_record_pic_iv.setVisibility(View.GONE);
        no_record_pic_iv.setImageResource(R.drawable.ic_no_record_home_page);
        video_loading_container_rl.setVisibility(View.VISIBLE);
        video_list_lv.setVisibility(View.GONE);

        fetchMicrocinemaPoster(toOffset, 10);
        fetchMicrocinemaList(toOffset, 10);
    }

    private void fetchMicrocinemaList(int offset, int pageSize) {
        // The slot goes false before queuing, so no render happens until this response arrives.
        isAsyncResultReady[1] = false;

        CommonRequest microcinemaRequest = new CommonRequest();
        microcinemaRequest.setRequestApiName("/activity_video/fetch");
        microcinemaRequest.setRequestID("REQUEST_ID_ACTIVITY_VIDEO_FETCH");
        microcinemaRequest.addRequestParam("offset", offset);
        microcinemaRequest.addRequestParam("page_size", pageSize);
        microcinemaRequest.addRequestParam("activity_id", activityID);
        // Asks for a page of activity videos, newest first by creation time.
        microcinemaRequest.addRequestParam("sort_types", "desc");
        microcinemaRequest.addRequestParam("sort_fields", "created_at");
        addRequestAsyncTask(microcinemaRequest);
    }

    private void fetchMicrocinemaPoster(int offset, int pageSize) {
        isAsyncResultReady[0] = false;

        CommonRequest posterRequest = new CommonRequest();
        posterRequest.setRequestApiName("/activity/fetch");
        posterRequest.setRequestID("REQUEST_ID_ACTIVITY_FETCH");
        posterRequest.addRequestParam("id", activityID);
        posterRequest.addRequestParam("offset", offset);
        posterRequest.addRequestParam("page_size", pageSize);
        posterRequest.addRequestParam("sort_types", "desc");
        posterRequest.addRequestParam("sort_fields", "created_at");
        addRequestAsyncTask(posterRequest);
    }

    private void showMicrocinemaList() {
        // Waits for both requests. A response without status 0 or without its list leaves its slot
        // false, so no render and no reset of the busy flags happens until a later request
        // succeeds.
        if (!isAsyncResultReady[0] || !isAsyncResultReady[1]) {
            return;
        }

        TextView video_no_record_tv = (TextView) contentView.findViewById(R.id.xlistview_main_no_record_tv);
        ImageView video_no_record_pic_iv = (ImageView) contentView.findViewById(R.id.xlistview_main_no_record_pic_iv);
        RelativeLayout loading_container_rl = (RelativeLayout) contentView.findViewById(R.id.xlistview_main_loading_container_rl);

        // If row 0's id equals activityID, the activity record is already in place and is replaced
        // by the newest one when one arrived. Otherwise the record is inserted at index 0; for
        // example, 10 fresh videos become 11 rows. If row 0 has no valid id, nothing is inserted
        // and nothing is saved.
        if (microcinemaList != null && microcinemaList.size() > 0) {
            Map<String, Object> headMap = microcinemaList.get(0);
            if (headMap != null) {
                Object id = headMap.get("id");
                if (Validator.isIdValid(id)) {
                    if (activityID.equals(id.toString())) {
                        if (microcinemaPoster != null) {
                            microcinemaList.set(0, microcinemaPoster);
                        }
                        saveVideoListToLocal(toBeContinued, microcinemaList);
                    } else {
                        microcinemaList.add(0, microcinemaPoster);
                        saveVideoListToLocal(toBeContinued, microcinemaList);
                    }
                }
            }

            // The adapter is rebuilt whenever the response handler created a new list, because the
            // old adapter still holds the old list; otherwise the shared list is simply redrawn.
            if (microcinemaAdapter == null) {
                microcinemaAdapter = new MicrocinemaAdapter(getContext(), microcinemaList);
                video_list_lv.setAdapter(microcinemaAdapter);
            } else {
                microcinemaAdapter.notifyDataSetChanged();
            }
            video_list_lv.setVisibility(View.VISIBLE);
            video_no_record_tv.setVisibility(View.GONE);
            video_no_record_pic_iv.setVisibility(View.GONE);
        } else {
            // 显示没有数据的提示
            video_list_lv.setVisibility(View.GONE);
            video_no_record_tv.setVisibility(View.VISIBLE);
            video_no_record_pic_iv.setVisibility(View.VISIBLE);
        }

        // 隐藏加载动画
        loading_container_rl.setVisibility(View.GONE);
        // Applies the toBeContinued value from the latest video response to load-more.
        setListPullEnable();
        video_list_lv.stopRefresh();
        video_list_lv.stopLoadMore();
        isRefreshing = false;
        isLoading = false;
        isLoadingData = false;
    }

    private void setListPullEnable() {
        if (video_list_lv != null) {
            // 判断是否继续加载，即能否继续往视频列表后续加载数据
            if (1 == toBeContinued) {
                video_list_lv.setPullLoadEnable(true);
            } else {
                video_list_lv.setPullLoadEnable(false);
            }
        }
    }

    @Override
    protected void onResponseAsyncTaskRender(Map<String, Object> responseMap, String requestID) {
        super.onResponseAsyncTaskRender(responseMap, requestID);

        if (responseMap != null) {
            if ("REQUEST_ID_ACTIVITY_FETCH".equals(requestID)) {
                // Status 0 means success; a missing status becomes -1 and the response is ignored.
                int status = TypeUtil.getInteger(responseMap.get("status"), -1);
                if (status == 0) {
                    Map<String, Object> resultMap = TypeUtil.getMap(responseMap.get("result"));
                    if (resultMap != null) {
                        List<Map<String, Object>> activityList = TypeUtil.getList(resultMap.get("activities"), null);
                        if (activityList != null) {
                            // The first activity in the result becomes the record shown in row 0.
                            microcinemaPoster = activityList.get(0);
                            isAsyncResultReady[0] = true;
                        }
                    }
                }
            }

            if ("REQUEST_ID_ACTIVITY_VIDEO_FETCH".equals(requestID)) {
                int status = TypeUtil.getInteger(responseMap.get("status"), -1);
                if (status == 0) {
                    Map<String, Object> resultMap = TypeUtil.getMap(responseMap.get("result"));
                    if (resultMap != null) {
                        // Updated whenever a result map is present, even if the video list in it
                        // is missing.
                        toBeContinued = TypeUtil.getInteger(resultMap.get("to_be_continued"), 0);
                        List<Map<String, Object>> activityVideoList = TypeUtil.getList(resultMap.get("activity_videos"), null);
                        if (activityVideoList != null) {
                            if (microcinemaList == null) {
                                // Set to null here as well, so showMicrocinemaList builds a new
                                // adapter for the new list.
                                microcinemaList = new ArrayList<Map<String, Object>>();
                                // 新获取的数据和已有的视频列表是两个列表，因此将适配器对象变为空对象
                                microcinemaAdapter = null;
                            }
                            microcinemaList.addAll(activityVideoList);
                            isAsyncResultReady[1] = true;
                        }
                        // 存储刷新时间
                        video_list_lv.setRefreshTime(CommonConstant.refreshTimeFormat.format(new Date()));
                    }
                }
            }
        }
        // Called after every response, so the second of the two responses to arrive is the one
        // that renders.
        showMicrocinemaList();
    }
}
