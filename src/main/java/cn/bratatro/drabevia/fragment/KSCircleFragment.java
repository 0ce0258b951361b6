/*
 * Hosts the circle screen: a ViewPager of circle pages behind a hidden tab strip, plus a filter
 * menu item that is shown or hidden by page selection. It also keeps filter group and child lists,
 * filled from MyApplication's cache or from "/category/fetch", and a broadcast receiver that
 * passes member-count, topic-count and refresh events to every page. onCreateView prepares the
 * filter data and registers the receiver before it builds the pages. onDestroy unregisters that
 * receiver from the attached activity. onAttach casts the host to HomeActivity to set the title.
 */
package cn.bratatro.drabevia.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import cn.bratatro.common.activity.BaseFragment;
import cn.bratatro.common.component.BasicDialog;
import cn.bratatro.common.component.PagerSlidingTabStrip;
import cn.bratatro.common.conn.CommonAsyncConnector;
import cn.bratatro.common.conn.CommonRequest;
import cn.bratatro.common.conn.IConnectorToRenderListener;
import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.drabevia.MyApplication;
import cn.bratatro.drabevia.activity.HomeActivity;
import cn.bratatro.drabevia.adapter.KSCirclePagerAdapter;
import cn.bratatro.drabevia.view.BasePage;
import cn.bratatro.drabevia.view.kscircle.KSCircleBasePage;
import cn.bratatro.drabevia.view.kscircle.KSCircleWholePage;

import com.drabevia.android.app.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 康视圈 Fragment
 *
 */
public class KSCircleFragment extends BaseFragment {
    /**
     * Actions handled by KSCircleUpdateReceiver. Senders put the circle id in the "id" extra, and
     * the count in "members_count" or "today_topics_count".
     */
    public static final String ACTION_INCREASE_MEMBERS_COUNT = "android.drabevia.ACTION_INCREASE_MEMBERS_COUNT";
    public static final String ACTION_DECREASE_MEMBERS_COUNT = "android.drabevia.ACTION_DECREASE_MEMBERS_COUNT";
    public static final String ACTION_UPDATE_TOPICS_COUNT = "android.drabevia.ACTION_UPDATE_KSCIRCLE_TOPICS_COUNT";
    public static final String ACTION_UPDATE_KSCIRCLE_PAGE = "android.drabevia.ACTION_UPDATE_KSCIRCLE_PAGE";
    public static final int CATEGORY_TYPE_ALL = 0;
    public static final int CATEGORY_TYPE_DEPT = 1;
    private KSCircleUpdateReceiver updateReceiver;
    private Menu optionMenu;
    private List<KSCircleBasePage> mKSCircleSections;
    /**
     * Index the pager moves to right after its adapter is set.
     */
    private int defaultKSCircleSection = 0;
    private PagerSlidingTabStrip tabs;
    private View fragmentView;
    private ViewPager pager;
    private BasicDialog filterDialog;
    /**
     * Tab titles, one per page returned by fetchKSCircleSections; there is a single title for the
     * single whole page.
     */
    private String[] sectionsName = {"全部"};
    /**
     * groupFilteredList and childFilteredList are parallel: group name i pairs with child list i.
     * Index 0 is "全部" with an empty child list, and index 1 is "科室专长" with the department
     * categories once they are available.
     */
    private List<String> groupFilteredList;
    private List<List<Map<String, Object>>> childFilteredList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_ks_circle, container, false);

        // Opts this fragment out of the options menu. Until that changes, onCreateOptionsMenu is
        // not called for it, optionMenu stays null, and switchFilterMenu has no effect.
        setHasOptionsMenu(false);
        setMenuVisibility(false);

        // Filter data and the receiver are set up before the pages exist. The receiver's null
        // checks on mKSCircleSections cover the gap until the pages are assigned.
        initFilteredDialogData();
        initKSCircleUpdateReceiver();

        tabs = (PagerSlidingTabStrip) fragmentView.findViewById(R.id.ks_circle_pager_tabs);
        pager = (ViewPager) fragmentView.findViewById(R.id.ks_circle_pager_vp);

        // Hidden because fetchKSCircleSections returns a single page, so there is nothing to
        // switch between.
        tabs.setVisibility(View.GONE);
        mKSCircleSections = fetchKSCircleSections();
        // With an empty or null list, the pager is left without an adapter and no page listener is
        // set.
        if (mKSCircleSections != null && mKSCircleSections.size() > 0) {
            KSCirclePagerAdapter pagerAdapter = new KSCirclePagerAdapter(mKSCircleSections);
            pagerAdapter.setSectionsName(sectionsName);
            pager.setAdapter(pagerAdapter);
            tabs.setViewPager(pager);
            pager.setCurrentItem(defaultKSCircleSection, true);

            tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int pageID) {
                    // The first page hides the filter item and every other page shows it.
                    if (pageID == 0) {
                        switchFilterMenu(false);
                    } else {
                        switchFilterMenu(true);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
        }
        return fragmentView;
    }

    /**
     * Creates both lists lazily and then appends to them. "科室专长" is added at once from the cache,
     * or later when the network reply arrives. If the request fails or returns a non-zero status,
     * only "全部" stays.
     */
    private void initFilteredDialogData() {
        if (groupFilteredList == null) {
            groupFilteredList = new ArrayList<String>();
        }

        if (childFilteredList == null) {
            childFilteredList = new ArrayList<List<Map<String, Object>>>();
        }
        groupFilteredList.add("全部");
        childFilteredList.add(new ArrayList<Map<String, Object>>());

        // A null value means the department list has not been cached in MyApplication yet.
        List<Map<String, Object>> fileredList = MyApplication.getInstance(getAttachActivity()).getKSCircleDeptList();

        if (fileredList == null) {
            CommonRequest fetchFilterList = new CommonRequest();
            fetchFilterList.setRequestApiName("/category/fetch");
            fetchFilterList.setRequestID("REQUEST_ID_CATEGORY_FETCH");
            // Asks for up to 100 categories starting at offset 0 in a single request.
            fetchFilterList.addRequestParam("offset", 0);
            fetchFilterList.addRequestParam("page_size", 100);
            fetchFilterList.addRequestParam("category_id", -1);
            fetchFilterList.addRequestParam("type",3);
            fetchFilterList.addRequestParam("status",1);
            CommonAsyncConnector commonAsyncConnector = new CommonAsyncConnector(getAttachActivity(),new
                    IConnectorToRenderListener() {
                        @Override
                        public void toRender(Map<String, Object> result) {
                           if(result != null) {
                               // Only status 0 counts as success; a missing or unreadable status
                               // defaults to -1 and is treated as a failure.
                               int status = TypeUtil.getInteger(result.get("status"),-1);
                               Map<String, Object> resultMap = TypeUtil.getMap(result.get("result"));
                               if(status == 0 && resultMap != null) {
                                   List<Map<String,Object>> tempListfileredList = TypeUtil.getList(resultMap.get("categories"));
                                   // Caching the result lets later calls take the else branch and
                                   // skip the network.
                                   MyApplication.getInstance(getAttachActivity()).setKSCircleDeptList(tempListfileredList);
                                   // This runs in the callback after initFilteredDialogData has
                                   // returned, so the group list holds only "全部" until the reply
                                   // arrives.
                                   groupFilteredList.add("科室专长");
                                   childFilteredList.add(tempListfileredList);
                               }
                           }
                        }
                    });
            commonAsyncConnector.execute(fetchFilterList);
        } else {
            groupFilteredList.add("科室专长");
            childFilteredList.add(fileredList);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        MobclickAgent.onPageStart("康视圈");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("康视圈");
    }


    /**
     * 初始化康视圈更新数据广播
     */
    private void initKSCircleUpdateReceiver() {
        // Registered on the attached activity, so onDestroy must unregister it from that same
        // activity.
        updateReceiver = new KSCircleUpdateReceiver();
        IntentFilter updateFilter = new IntentFilter();
        updateFilter.addAction(ACTION_INCREASE_MEMBERS_COUNT);
        updateFilter.addAction(ACTION_DECREASE_MEMBERS_COUNT);
        updateFilter.addAction(ACTION_UPDATE_TOPICS_COUNT);
        updateFilter.addAction(ACTION_UPDATE_KSCIRCLE_PAGE);
        getAttachActivity().registerReceiver(updateReceiver, updateFilter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Keeps the menu so switchFilterMenu can later show or hide the filter item.
        optionMenu = menu;
        inflater.inflate(R.menu.menu_filter, menu);
    }

    /**
     * 改变标题中的筛选按钮是否显示
     *
     * @param isAvailable 　true则显示，反之false不显示
     */
    private void switchFilterMenu(boolean isAvailable) {
        try {
            if (optionMenu != null) {
                MenuItem item = optionMenu.findItem(R.id.menu_filter);
                if (item != null) {
                    item.setVisible(isAvailable);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The filter item is reported as handled by returning true; every other item is passed to
        // the superclass.
        boolean isSelected = false;
        switch (item.getItemId()) {
            case R.id.menu_filter:
                isSelected = true;
                break;
            default:
                break;
        }
        return isSelected ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // update the centerActivity title
        ((HomeActivity) activity).onSectionAttached(getString(R.string.drawer_menu_ks_circle_page));
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters only when the receiver was created and the activity is still reachable,
        // which avoids a NullPointerException after detach.
        if (updateReceiver != null && getAttachActivity() != null) {
            getAttachActivity().unregisterReceiver(updateReceiver);
        }
    }

    /**
     * 按条件刷选康视圈的内容
     */
    private void updateWholeKSCircleSection(int categoryType, String categoryCondition) {
        ViewPager viewpager_vp = (ViewPager) fragmentView.findViewById(R.id.ks_circle_pager_vp);
        // The pager's current index selects the page that is filtered first, so the visible page
        // updates before the others.
        int currentItem = viewpager_vp.getCurrentItem();
        if (mKSCircleSections != null) {
            BasePage currentPage = mKSCircleSections.get(currentItem);
            if (currentPage != null) {
                currentPage.filterList(categoryType, categoryCondition);
            }

            // Applies the same category filter to every remaining page, skipping the one already
            // done above.
            for (int i = 0; i < mKSCircleSections.size(); i++) {
                if (i != currentItem) {
                    BasePage otherPage = mKSCircleSections.get(i);
                    if (otherPage != null) {
                        otherPage.filterList(categoryType, categoryCondition);
                    }
                }
            }
        }
    }

    /**
     * 获取康视圈列表
     *
     * @return
     */
    private List<KSCircleBasePage> fetchKSCircleSections() {
        // Builds the single "whole" page; the list size of one matches the one title in
        // sectionsName.
        KSCircleWholePage mWholeSection = new KSCircleWholePage(getAttachActivity());
        List<KSCircleBasePage> mKSCircleSections = new ArrayList<KSCircleBasePage>();
        mKSCircleSections.add(mWholeSection);
        return mKSCircleSections;
    }
    /**
     * 更新康视圈Frgament动态信息的广播
     *
     *
     */
    private class KSCircleUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The circle id is passed to each page, which decides whether the update applies to
            // it; it is null when the sender omits "id".
            String sectionID = intent.getStringExtra("id");
            if (action.equals(ACTION_INCREASE_MEMBERS_COUNT)) {
                // Defaults to 0 when the sender omits the count.
                int membersCount = intent.getIntExtra("members_count", 0);
                if (mKSCircleSections != null) {
                    for (KSCircleBasePage sectionPager : mKSCircleSections) {
                        if (sectionPager != null) {
                            sectionPager.onIncreaseMembersCount(sectionID, membersCount);
                        }
                    }
                }
            } else if (action.equals(ACTION_DECREASE_MEMBERS_COUNT)) {
                int membersCount = intent.getIntExtra("members_count", 0);
                if (mKSCircleSections != null) {
                    for (KSCircleBasePage sectionPager : mKSCircleSections) {
                        if (sectionPager != null) {
                            sectionPager.onDecreaseMembersCount(sectionID, membersCount);
                        }
                    }
                }
            } else if (action.equals(ACTION_UPDATE_TOPICS_COUNT)) {
                int topicsCount = intent.getIntExtra("today_topics_count", 0);
                if (mKSCircleSections != null) {
                    for (KSCircleBasePage sectionPager : mKSCircleSections) {
                        if (sectionPager != null) {
                            sectionPager.onUpdateTopicsCount(sectionID, topicsCount);
                        }
                    }
                }
            } else if (action.equals(ACTION_UPDATE_KSCIRCLE_PAGE)) {
                // Defaults to -1 when the page-type extra is missing; each page's onUpdate
                // receives that value as is.
                int pageType = intent.getIntExtra(KSCircleBasePage.TYPE_PAGE, -1);
                if (mKSCircleSections != null) {
                    for (KSCircleBasePage sectionPager : mKSCircleSections) {
                        if (sectionPager != null) {
                            sectionPager.onUpdate(pageType);
                        }
                    }
                }
            }

        }

    }
}
