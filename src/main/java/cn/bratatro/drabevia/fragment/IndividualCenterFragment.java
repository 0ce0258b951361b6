/*
 * Builds the personal center screen. It inflates a layout with five clickable rows, and each row
 * opens its own activity with a fade transition. It also prepares a list of partner pages whose
 * request builders page through "/partner/fetch" with different sort and filter parameters.
 * onCreateView wires the rows and then builds the partner list, which reads login state from
 * MyApplication through the attached activity. onAttach casts the host to HomeActivity to set its
 * section title, so this fragment can only live in that activity. Page visits are timed with
 * MobclickAgent between onStart and onPause.
 */
package cn.bratatro.drabevia.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cn.bratatro.common.activity.BaseFragment;
import cn.bratatro.common.component.BasicDialog;
import cn.bratatro.common.conn.CommonRequest;
import cn.bratatro.drabevia.MyApplication;
import cn.bratatro.drabevia.activity.FeedbackActivity;
import cn.bratatro.drabevia.activity.HomeActivity;
import cn.bratatro.drabevia.activity.MyVideoDownloadActivity;
import cn.bratatro.drabevia.activity.VideoFavouritesActivity;
import cn.bratatro.drabevia.activity.VideoSubscribeActivity;
import cn.bratatro.drabevia.activity.VideoViewHistoryActivity;
import cn.bratatro.drabevia.view.BasePage;
import cn.bratatro.drabevia.view.partner.PartnerPage;

import com.drabevia.android.app.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 个人中心 Fragment
 *
 */
public class IndividualCenterFragment extends BaseFragment implements View.OnClickListener{
    private View fragmentView;
    /**
     * Partner pages in display order: the user's own page first when logged in, then chosen,
     * hottest and newest. The field is reassigned every time onCreateView runs.
     */
    private List<BasePage> mPartnerSections;
    private BasicDialog filterDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate, before any view exists, so the host includes this fragment when it
        // builds and shows the options menu.
        setMenuVisibility(true);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
            savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        fragmentView = inflater.inflate(R.layout.fragment_individual_center,container,false);

        RelativeLayout video_subscribe_contains_rl = (RelativeLayout)fragmentView.findViewById
                (R.id.individual_video_subscribe_contains_rl);
        RelativeLayout my_collection_contains_ll = (RelativeLayout)fragmentView.findViewById(R.id.my_collection_contains_rl);
        RelativeLayout my_download_contains_ll = (RelativeLayout)fragmentView.findViewById(R.id.my_download_contains_rl);
        RelativeLayout view_record_contains_ll = (RelativeLayout)fragmentView.findViewById(R
                .id.view_record_contains_rl);
        RelativeLayout feedback_contains_ll = (RelativeLayout)fragmentView.findViewById(R.id
                .feedback_contains_rl);
        // All five rows share this fragment as their listener, and onClick picks the target
        // activity by the clicked view's id.
        video_subscribe_contains_rl.setOnClickListener(this);
        my_collection_contains_ll.setOnClickListener(this);
        my_download_contains_ll.setOnClickListener(this);
        view_record_contains_ll.setOnClickListener(this);
        feedback_contains_ll.setOnClickListener(this);

        // Built here rather than in onCreate because the login check and PartnerPage construction
        // both need the attached activity.
        mPartnerSections = fetchPartnerSections();

        return fragmentView;
    }

    /**
     * 抓取合伙人世界列表
     * @return
     */
    private List<BasePage> fetchPartnerSections() {
        // A fresh list on each call, so recreating the view does not keep pages from an earlier
        // build.
        mPartnerSections = new ArrayList<BasePage>();
        MyApplication myApplication = MyApplication.getInstance(getAttachActivity());
        boolean isLogon = myApplication.isLogon();

        // Only a logged-in user gets the personal section at index 0; for a guest, the chosen
        // section becomes index 0.
        if (isLogon) {
            PartnerPage myPartnerSection = new PartnerPage(getAttachActivity(),0);
            myPartnerSection.setPartnerNetworkRequest(new PartnerPage.PartnerNetworkRequest() {
                @Override
                public CommonRequest sendRequest(int offset, int page_size) {
                    // The user id is read each time a page of data is requested, not when the
                    // section is built, so every request uses the id stored at that moment.
                    MyApplication myApplication = MyApplication.getInstance(getAttachActivity());
                    String user_id = myApplication.getUserId_2();

                    CommonRequest fetchPartnerRequest = new CommonRequest();
                    fetchPartnerRequest.setRequestApiName("/partner/fetch");
                    fetchPartnerRequest.setRequestID("REQUEST_ID_PARTNER_FETCH");
                    // offset and page_size are supplied by PartnerPage on each load, so one
                    // builder serves every page of results.
                    fetchPartnerRequest.addRequestParam("offset",offset);
                    fetchPartnerRequest.addRequestParam("page_size",page_size);
                    // Newest first by creation time, limited to the current user's partners
                    // through user_id.
                    fetchPartnerRequest.addRequestParam("sort_types","desc");
                    fetchPartnerRequest.addRequestParam("sort_fields", "created_at");
                    fetchPartnerRequest.addRequestParam("user_id",user_id);
                    return fetchPartnerRequest;
                }
            });
            mPartnerSections.add(myPartnerSection);
        }

        PartnerPage newestPartnerSection = new PartnerPage(getAttachActivity(),3);
        PartnerPage hottestPartnerSection = new PartnerPage(getAttachActivity(),2);
        PartnerPage chosenPartnerSection = new PartnerPage(getAttachActivity(),1);
        // Hottest section: all partners sorted by likes_count in descending order, with no user
        // filter.
        hottestPartnerSection.setPartnerNetworkRequest(new PartnerPage
                .PartnerNetworkRequest() {
            @Override
            public CommonRequest sendRequest(int offset, int page_size) {
                CommonRequest fetchPartnerRequest = new CommonRequest();
                fetchPartnerRequest.setRequestApiName("/partner/fetch");
                fetchPartnerRequest.setRequestID("REQUEST_ID_PARTNER_FETCH");
                fetchPartnerRequest.addRequestParam("offset",offset);
                fetchPartnerRequest.addRequestParam("page_size", page_size);
                fetchPartnerRequest.addRequestParam("sort_types", "desc");
                fetchPartnerRequest.addRequestParam("sort_fields","likes_count");

                return fetchPartnerRequest;
            }
        });

        // Chosen section: the same creation-time order as the personal section, but filtered by
        // best=1 instead of by user.
        chosenPartnerSection.setPartnerNetworkRequest(new PartnerPage
                .PartnerNetworkRequest() {
            @Override
            public CommonRequest sendRequest(int offset, int page_size) {
                CommonRequest fetchBestPartnerRequest = new CommonRequest();
                fetchBestPartnerRequest.setRequestApiName("/partner/fetch");
                fetchBestPartnerRequest.setRequestID("REQUEST_ID_PARTNER_FETCH");
                fetchBestPartnerRequest.addRequestParam("offset", offset);
                fetchBestPartnerRequest.addRequestParam("page_size", page_size);
                fetchBestPartnerRequest.addRequestParam("sort_types", "desc");
                fetchBestPartnerRequest.addRequestParam("sort_fields", "created_at");
                fetchBestPartnerRequest.addRequestParam("best", 1);

                return fetchBestPartnerRequest;
            }
        });

        // The order of these adds fixes the display order after the optional personal section:
        // chosen, hottest, newest.
        mPartnerSections.add(chosenPartnerSection);
        mPartnerSections.add(hottestPartnerSection);
        mPartnerSections.add(newestPartnerSection);

        return mPartnerSections;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pairs with onPageEnd in onPause; both calls must use the same page name for the visit to
        // be timed as one page.
        MobclickAgent.onPageStart("个人中心");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("个人中心");
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast below throws ClassCastException if the host is not a HomeActivity.
        super.onAttach(activity);
        // update the centerActivity title
        ((HomeActivity) activity).onSectionAttached(getString(R.string.drawer_menu_individual_center_page));
    }


    /**
     * 点击跳转到对应的页面
     */
    @Override
    public void onClick(View v) {
        // The switch is keyed on the clicked view's id; ids that are not listed are ignored.
        switch (v.getId()) {
            case R.id.individual_video_subscribe_contains_rl:
                startActivity(VideoSubscribeActivity.class);
                // Called straight after the launch so the fade animations replace the default
                // transition for this one activity switch.
                getAttachActivity().overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
                break;
            case R.id.my_collection_contains_rl:
                startActivity(VideoFavouritesActivity.class);
                getAttachActivity().overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
                break;
            case R.id.my_download_contains_rl:
                startActivity(MyVideoDownloadActivity.class);
                getAttachActivity().overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
                break;
            case R.id.view_record_contains_rl:
                startActivity(VideoViewHistoryActivity.class);
                getAttachActivity().overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
                break;
            case R.id.feedback_contains_rl:
                startActivity(FeedbackActivity.class);
                getAttachActivity().overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
                break;
            default:
                break;
        }

    }

    /**
     * 跳转页面的操作
     * @param toActivity
     */
    private void startActivity(Class<?> toActivity) {
        // An explicit intent from the attached activity, so the target starts in the same task as
        // the host.
        Intent intent = new Intent(getAttachActivity(),toActivity);
        getAttachActivity().startActivity(intent);
    }

}
