/*
 * Drives the partner screens end to end under Robolectric and checks both the views and the
 * backend store behind them. Each test opens the home screen, switches to the partner section,
 * picks a tab, and opens a detail screen by tapping a row. It then acts through real clicks and
 * reads back toasts, view texts and store rows. Calls to settle() follow every action whose effect
 * is asserted, so pending work finishes before anything is read. Helpers turn a tab index into its
 * page and read a list's data rows, skipping header and footer views.
 */
package cn.bratatro.drabevia;

import android.app.Activity;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import cn.bratatro.common.component.AutoLoadMoreListView;
import cn.bratatro.common.constant.CommonConstant;
import cn.bratatro.common.geo.Address;
import cn.bratatro.drabevia.activity.HomeActivity;
import cn.bratatro.drabevia.activity.PartnerDetailActivity2;
import cn.bratatro.drabevia.activity.VideoDetailActivity;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.drabevia.android.app.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The partner lists, their filter, the partner detail screen and what it does. */
public class PartnerJobsTest extends AppTestBase {

    /**
     * Default order of the expert tab's first rows, asserted before any filter and again after the
     * "全部" filter resets it.
     */
    private static final List<String> EXPERTS = Arrays.asList("陈静", "王芳", "李华", "张明");
    private static final List<String> ORGS = Arrays.asList("沪东眼耳鼻喉医院", "京华眼科医院");
    /**
     * What the followed tab lists for the logged-in user, given the two partner_follow rows the
     * store starts with.
     */
    private static final List<String> FOLLOWED = Arrays.asList("张明", "京华眼科医院");

    // ---- jobs ----

    @Test
    public void partnerListsShowEachTabAndLoadMorePages() throws Exception {
        // Eight extra experts give twelve in all, more than the first page of ten, so a second
        // page exists; i = 3 gives a created_at of "20230103100000".
        for (int i = 0; i < 8; i++) {
            addExpert("新人" + i, "2023010" + i + "100000");
        }
        HomeActivity home = openPartners();
        assertEquals("专家机构", title(home));
        List<String> firstPage = names(home, 1);
        assertEquals(10, firstPage.size());
        assertEquals(EXPERTS, firstPage.subList(0, 4));
        // a tap on the list's last row, the "more" footer, loads the next page
        ListView experts = list(page(home, 1));
        // The adapter's last position is the footer, so a fresh view built for it and clicked asks
        // for page two; after it the tab holds 10 + 2 = 12 rows.
        experts.getAdapter().getView(experts.getCount() - 1, null, experts).performClick();
        settle();
        assertEquals(12, names(home, 1).size());
        assertEquals(ORGS, names(home, 2));
        // Without a logon the followed tab hides its list and shows only the no-record text, which
        // names() returns as a one-item list.
        assertEquals(Collections.singletonList("需登录才能看到我关注的专家"), names(home, 0));

        logon();
        // Logging in does not refill the tab by itself; a pull refresh is needed before the
        // followed partners appear.
        startRefresh(home, 0);
        assertEquals(FOLLOWED, names(home, 0));
    }

    /**
     * A city or department filter applies to all three tabs at once, not just the visible one, so
     * each tab is checked after one pick.
     */
    @Test
    public void filterRefetchesEveryTabByCityOrDepartment() throws Exception {
        Address shanghai = new Address();
        shanghai.setProvince("上海");
        shanghai.setCity("上海");
        shanghai.setLatitude(31.23);
        shanghai.setLongitude(121.47);
        // The "附近" group uses this latest address, which is why the title then shows its city.
        app().setLatestAddress(shanghai);
        logon();
        HomeActivity home = openPartners();
        // Starts on the followed tab so the filter's effect on a tab other than the visible one is
        // also covered.
        tab(home, "我的专家");

        // the organisations tab offers no departments
        tab(home, "机构");
        // filter() returns the groups offered before any pick; on the organisation tab that is
        // only the two groups without departments.
        assertEquals(Arrays.asList("全部", "附近"), filter(home, "附近"));
        assertEquals("分类：上海", title(home));
        assertEquals(Collections.singletonList("沪东眼耳鼻喉医院"), names(home, 2));
        assertEquals(Collections.singletonList("王芳"), names(home, 1));
        // With the city filter, the followed list comes back empty and the empty-follow text takes
        // its place.
        assertEquals(Collections.singletonList("暂未关注专家或机构"), names(home, 0));

        tab(home, "专家");
        // Picking "眼科" first expands that group, then its child "眼底科" is chosen; only the child
        // sets the title.
        assertEquals(Arrays.asList("全部", "附近", "眼科", "视光科"), filter(home, "眼科", "眼底科"));
        assertEquals("分类：眼底科", title(home));
        assertEquals(Collections.singletonList("张明"), names(home, 1));
        assertEquals(Collections.singletonList("张明"), names(home, 0));

        filter(home, "全部");
        assertEquals("专家机构", title(home));
        assertEquals(EXPERTS, names(home, 1));
        assertEquals(FOLLOWED, names(home, 0));
    }

    /**
     * Covers the detail header, each of its pager pages, and the jump to a video for both an
     * expert and an organisation.
     */
    @Test
    public void detailShowsHeaderAndTabsAndOpensAVideo() throws Exception {
        HomeActivity home = openPartners();
        PartnerDetailActivity2 detail = openDetail(home, 1, "张明");
        assertEquals("专家详情", toolbarTitle(detail));
        List<String> header = texts(detail.findViewById(R.id.partner_detail_main_ll));
        assertTrue(header.containsAll(Arrays.asList("张明", "眼底科主任", "京华眼科医院", "36 感谢")));
        List<String> videos = rows(list(detailPage(detail, 0)), R.id.basic_video_name_tv);
        assertEquals(5, videos.size());
        assertTrue(videos.contains("高度近视的风险"));

        ListView videoList = list(detailPage(detail, 0));
        // Item positions include the list headers, so the header count is added to the data index
        // of the wanted video.
        int row = videoList.getHeaderViewsCount() + videos.indexOf("高度近视的风险");
        videoList.performItemClick(videoList.getAdapter().getView(row, null, videoList), row, row);
        // The video is started for a result with request code 0, and its data is handed over
        // through the application's video detail map.
        ShadowActivity.IntentForResult opened = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(0, opened.requestCode);
        assertEquals("高度近视的风险", app().getVideoDetailMap().get("title"));
        // The captured intent is launched by hand to check that the video screen accepts it.
        Activity video = launch(VideoDetailActivity.class, opened.intent);
        assertEquals("视频详情", ((AppCompatActivity) video).getSupportActionBar().getTitle());

        // Each header button moves the detail pager; the info button shows page 1 for an expert
        // and page 2 for an organisation.
        detail.findViewById(R.id.partner_detail_info_btn).performClick();
        settle();
        assertTrue(texts(detailPage(detail, 1)).containsAll(Arrays.asList("主任医师", "眼底科", "北京")));

        detail.findViewById(R.id.partner_detail_comment_btn).performClick();
        settle();
        assertEquals(Arrays.asList("讲座很精彩", "手术很成功，谢谢", "张医生很耐心"),
                rows(list(detailPage(detail, 2)), R.id.comment_text_tv));
        // The comment input bar is shown only once the comment page is selected.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.partner_sender_container_rl).getVisibility());

        // an organisation: no videos, so its experts tab comes up
        tab(home, "机构");
        PartnerDetailActivity2 org = openDetail(home, 2, "京华眼科医院");
        assertEquals("机构详情", toolbarTitle(org));
        assertEquals(View.GONE, org.findViewById(R.id.partner_detail_dot).getVisibility());
        ViewPager pager = (ViewPager) org.findViewById(R.id.partner_detail_vp);
        // An organisation with no videos opens on page 1, its expert list, instead of page 0.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(Arrays.asList("张明", "李华"), rows(list(detailPage(org, 1)), R.id.partner_name_tv));
        org.findViewById(R.id.partner_detail_info_btn).performClick();
        settle();
        assertTrue(texts(detailPage(org, 2)).contains("一所以眼科为特色的三级专科医院。"));
    }

    /**
     * Thanking toggles a count that is shared with the home list row and the store; following adds
     * to the followed tab, and unfollowing needs a confirmation.
     */
    @Test
    public void thankAndFollowUpdateCountsAndLists() throws Exception {
        // Store edits hold the store's monitor, as every write in this class does.
        synchronized (store) {
            // Starting from zero thanks makes the count view hidden, so the first thank shows "1
            // 感谢" and makes the count visible.
            store.find("partner", "5").addProperty("likes_count", 0);
        }
        logon();
        HomeActivity home = openPartners();
        assertEquals(FOLLOWED, names(home, 0));
        PartnerDetailActivity2 detail = openDetail(home, 1, "陈静");
        Button thanks = (Button) detail.findViewById(R.id.partner_detail_thanks_btn);
        Button follow = (Button) detail.findViewById(R.id.partner_detail_follow_btn);
        TextView count = (TextView) detail.findViewById(R.id.partner_detail_thanks_count_tv);
        View dot = detail.findViewById(R.id.partner_detail_dot);
        assertEquals(View.GONE, count.getVisibility());

        thanks.performClick();
        settle();
        assertEquals("您成功感谢了陈静", lastToast());
        assertEquals("1 感谢", count.getText().toString());
        assertEquals(View.VISIBLE, count.getVisibility());
        assertEquals(View.VISIBLE, dot.getVisibility());
        assertEquals("取消感谢", thanks.getText().toString());
        assertEquals("1", store.find("partner", "5").get("likes_count").getAsString());
        // The home list row's map is updated in place, so the count changes there without a
        // refresh.
        assertEquals(1, ((Number) row(home, 1, "陈静").get("likes_count")).intValue());
        thanks.performClick();
        settle();
        assertEquals("您取消了对陈静的感谢", lastToast());
        assertEquals(View.GONE, count.getVisibility());
        assertEquals(View.GONE, dot.getVisibility());
        // Undoing the thank removes its partner_like row instead of keeping a zero row.
        assertTrue(store.rows("partner_like").isEmpty());

        follow.performClick();
        settle();
        assertEquals("关注成功", lastToast());
        assertEquals("取消关注", follow.getText().toString());
        // A new follow is listed ahead of the two existing ones.
        assertEquals(Arrays.asList("陈静", "张明", "京华眼科医院"), names(home, 0));

        // Unfollowing asks first; nothing changes until the dialog's positive button is clicked.
        follow.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(texts(confirm.getWindow().getDecorView()).contains("确定取消对该专家的关注？"));
        confirm.findViewById(R.id.positiveButton).performClick();
        settle();
        assertEquals("已取消关注", lastToast());
        assertEquals("关注", follow.getText().toString());
        // Only the two original follows remain once the new one is removed.
        assertEquals(2, store.rows("partner_follow").size());
        assertEquals(FOLLOWED, names(home, 0));
    }

    @Test
    public void commentGoesOnTopAndACommentCanBeLiked() throws Exception {
        HomeActivity home = openPartners();
        PartnerDetailActivity2 detail = openDetail(home, 1, "张明");
        detail.findViewById(R.id.partner_detail_comment_btn).performClick();
        settle();
        EditText input = (EditText) detail.findViewById(R.id.partner_sender_input_et);
        View send = detail.findViewById(R.id.partner_sender_send_message_btn);
        input.setText("讲得很清楚");
        settle();
        send.performClick();
        // Without a logon the send is refused with a toast, and the typed text stays for the next
        // attempt.
        assertEquals("需要登录才能进行评论", lastToast());

        logon();
        // After the logon the same text is sent again without being typed again.
        send.performClick();
        settle();
        assertEquals("评论成功", lastToast());
        assertEquals("", input.getText().toString());
        ListView comments = list(detailPage(detail, 2));
        assertEquals("讲得很清楚", rows(comments, R.id.comment_text_tv).get(0));
        // The partner started with three comments, so the new one makes four rows with partner_id
        // 1.
        assertEquals(4, store.rows("partner_comment").stream().filter(c -> c.get("partner_id").getAsString().equals("1")).count());

        // like the second comment ("讲座很精彩", no likes yet)
        View row = comments.getChildAt(comments.getHeaderViewsCount() + 1 - comments.getFirstVisiblePosition());
        assertEquals("讲座很精彩", ((TextView) row.findViewById(R.id.comment_text_tv)).getText().toString());
        // The like is read back from the same attached row view, which must be updated in place.
        row.findViewById(R.id.partner_comment_likes_count_ll).performClick();
        settle();
        assertEquals("1", ((TextView) row.findViewById(R.id.partner_comment_likes_count_tv)).getText().toString());
        assertEquals("1", store.find("partner_comment", "3").get("likes_count").getAsString());
    }

    /**
     * The share data is built from the partner's name, title and organisation plus the share
     * address, and the image path is joined to the backend base URL.
     */
    @Test
    public void shareHandsThePartnerToTheShareScreen() throws Exception {
        HomeActivity home = openPartners();
        PartnerDetailActivity2 detail = openDetail(home, 1, "张明");
        detail.findViewById(R.id.partner_detail_share_btn).performClick();
        Map<String, Object> shared = OnekeyShare.getLastShown();
        String url = "http://api.app.example/wiki/partner/share/1";
        assertEquals("Drabevia | 张明-京华眼科医院", shared.get("title"));
        assertEquals("张明 眼底科主任\n京华眼科医院\n点击查看：" + url + "\n", shared.get("text"));
        assertEquals(url, shared.get("url"));
        assertEquals(backend.getBaseUrl() + "/files/img/p1.png", shared.get("imageUrl"));
    }

    // ---- branches the jobs rest on ----

    @Test
    public void refreshWaitsAMinuteAndAnEmptyFollowListSaysSo() throws Exception {
        // The follow rows are only read after a logon, which the last part of this test needs.
        logon();
        HomeActivity home = openPartners();
        addExpert("新人", "20250101100000");
        // Refreshing right after the first load keeps the old rows, since less than a minute has
        // passed.
        startRefresh(home, 1);
        assertEquals(EXPERTS, names(home, 1));
        // Backdating the last refresh by 61 seconds, just past one minute, lets the next refresh
        // fetch again, and the newest expert then comes first.
        list(page(home, 1)).setRefreshTime(CommonConstant.refreshTimeFormat.format(new Date(System.currentTimeMillis() - 61000)));
        startRefresh(home, 1);
        assertEquals("新人", names(home, 1).get(0));

        synchronized (store) {
            // Clearing all follows makes the next refresh of tab 0 show the empty-follow text
            // instead of an empty list.
            store.rows("partner_follow").clear();
        }
        startRefresh(home, 0);
        assertEquals(Collections.singletonList("暂未关注专家或机构"), names(home, 0));
    }

    /**
     * Each blocked send must leave the partner_comment row count unchanged; before is captured
     * once and checked after every attempt.
     */
    @Test
    public void commentChecksStopWhatCannotBeSent() throws Exception {
        synchronized (store) {
            // Closes comments for the second expert opened below before the app loads it.
            store.find("partner", "2").addProperty("partner_comment_available", 0);
        }
        logon();
        HomeActivity home = openPartners();
        PartnerDetailActivity2 detail = openDetail(home, 1, "张明");
        detail.findViewById(R.id.partner_detail_comment_btn).performClick();
        EditText input = (EditText) detail.findViewById(R.id.partner_sender_input_et);
        View send = detail.findViewById(R.id.partner_sender_send_message_btn);
        int before = store.rows("partner_comment").size();

        // An empty input is sent first; the count check below shows nothing was stored.
        send.performClick();
        settle();
        // 141 characters is one over the 140 limit, which sets an error on the input and disables
        // the send button.
        char[] tooLong = new char[141];
        Arrays.fill(tooLong, '好');
        input.setText(new String(tooLong));
        settle();
        assertEquals("评论过长，最多可输入140个字", input.getError().toString());
        assertFalse(send.isEnabled());
        send.performClick();
        settle();
        assertEquals(before, store.rows("partner_comment").size());

        input.setText("很好");
        // With no network the send stops at a toast before any request; the mobile type is
        // restored so later sends reach the backend.
        network(-1);
        send.performClick();
        assertEquals("网络断开，请检查网络设置", lastToast());
        network(ConnectivityManager.TYPE_MOBILE);
        assertEquals(before, store.rows("partner_comment").size());

        // closed comments: the screen's bar is off; a server that closed them meanwhile says so
        PartnerDetailActivity2 closed = openDetail(home, 1, "李华");
        EditText closedInput = (EditText) closed.findViewById(R.id.partner_sender_input_et);
        assertEquals("评论已关闭", closedInput.getHint().toString());
        assertFalse(closedInput.isEnabled());
        synchronized (store) {
            // Closes comments for the first detail after it loaded, so its still-enabled send
            // reaches the backend and gets a failure toast.
            store.find("partner", "1").addProperty("partner_comment_available", 0);
        }
        send.performClick();
        settle();
        assertEquals("评论失败，请重试", lastToast());
        assertEquals(before, store.rows("partner_comment").size());
    }

    /**
     * Without a logon, thank and follow show a toast and add no row; settle() runs before the
     * store check so any pending write would show up.
     */
    @Test
    public void thankAndFollowNeedALogon() throws Exception {
        HomeActivity home = openPartners();
        PartnerDetailActivity2 detail = openDetail(home, 1, "陈静");
        detail.findViewById(R.id.partner_detail_thanks_btn).performClick();
        assertEquals("登录才能对专家进行感谢", lastToast());
        detail.findViewById(R.id.partner_detail_follow_btn).performClick();
        assertEquals("关注失败，请登录后重试", lastToast());
        settle();
        assertTrue(store.rows("partner_like").isEmpty());
        assertEquals(2, store.rows("partner_follow").size());
    }

    // ---- helpers ----

    private HomeActivity openPartners() {
        // Clicking the drawer entry opens the partner section inside the same home activity.
        HomeActivity home = startApp().get();
        home.findViewById(R.id.drawer_menu_partner_container_rl).performClick();
        settle();
        return home;
    }

    private void addExpert(String name, String createdAt) {
        JsonObject p = new JsonObject();
        // The id is 100 plus the current row count, so each call, which adds one row, gives a new
        // id.
        p.addProperty("id", String.valueOf(100 + store.rows("partner").size()));
        // These values make the row appear among the experts, as the first test asserts.
        for (String k : new String[] {"type", "best"}) {
            p.addProperty(k, 1);
        }
        p.addProperty("status", 2);
        p.addProperty("name", name);
        p.addProperty("created_at", createdAt);
        synchronized (store) {
            store.rows("partner").add(p);
        }
    }

    private static String title(HomeActivity home) {
        return home.getSupportActionBar().getTitle().toString();
    }

    /**
     * Detail screens are read through their toolbar view, while the home screen uses its support
     * action bar.
     */
    private static String toolbarTitle(Activity activity) {
        return ((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString();
    }

    /**
     * Clicks every tab in the strip whose text is exactly the name given.
     */
    private void tab(HomeActivity home, String name) {
        View strip = home.findViewById(R.id.partner_psts);
        ArrayList<View> found = new ArrayList<View>();
        // findViewsWithText matches any text that contains the name, so "专家" also finds "我的专家";
        // the exact check below keeps only the wanted tab.
        strip.findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (((TextView) v).getText().toString().equals(name)) {
                v.performClick();
            }
        }
        settle();
    }

    /** The page the pager shows at this index. */
    private static View pageAt(ViewPager pager, int index) throws Exception {
        Field position = ViewPager.LayoutParams.class.getDeclaredField("position");
        position.setAccessible(true);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (position.getInt(pager.getChildAt(i).getLayoutParams()) == index) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page " + index);
    }

    /**
     * Switches to the tab first so the page is attached; index 0 is the followed tab, 1 the
     * experts and 2 the organisations.
     */
    private View page(HomeActivity home, int index) throws Exception {
        ViewPager pager = (ViewPager) home.findViewById(R.id.partner_vp);
        if (pager.getCurrentItem() != index) {
            tab(home, new String[] {"我的专家", "专家", "机构"}[index]);
        }
        return pageAt(pager, index);
    }

    private View detailPage(Activity detail, int index) throws Exception {
        return pageAt((ViewPager) detail.findViewById(R.id.partner_detail_vp), index);
    }

    private static AutoLoadMoreListView list(View page) {
        return (AutoLoadMoreListView) page.findViewById(R.id.xlistview_main_list_xlv);
    }

    /** The names on a partner tab, or its no-record text when it shows no list. */
    private List<String> names(HomeActivity home, int index) throws Exception {
        View page = page(home, index);
        if (list(page).getVisibility() != View.VISIBLE) {
            TextView none = (TextView) page.findViewById(R.id.xlistview_main_no_record_tv);
            return Collections.singletonList(none.getText().toString());
        }
        return rows(list(page), R.id.partner_name_tv);
    }

    /** The text of this view in every data row of the list, as the rows show it. */
    private static List<String> rows(ListView list, int textId) {
        List<String> texts = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        for (int i = list.getHeaderViewsCount(); adapter != null && i < adapter.getCount() - list.getFooterViewsCount(); i++) {
            texts.add(((TextView) adapter.getView(i, null, list).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> row(HomeActivity home, int index, String name) throws Exception {
        ListView list = list(page(home, index));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Map && name.equals(((Map<String, Object>) item).get("name"))) {
                return (Map<String, Object>) item;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private PartnerDetailActivity2 openDetail(HomeActivity home, int index, String name) throws Exception {
        ListView list = list(page(home, index));
        // The header count is added to the name's data index to get the adapter position to click.
        int row = list.getHeaderViewsCount() + rows(list, R.id.partner_name_tv).indexOf(name);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        // The started detail activity is launched and returned so its views can be used directly.
        return (PartnerDetailActivity2) launchNext(home);
    }

    /**
     * Runs a pull refresh on the tab's list and waits for the reload.
     */
    private void startRefresh(HomeActivity home, int index) throws Exception {
        list(page(home, index)).startRefresh();
        settle();
    }

    /** Picks a filter entry (a group, or a group and one of its children); returns the groups offered. */
    private List<String> filter(HomeActivity home, String... path) {
        tapMenu(home, R.id.menu_filter);
        ExpandableListView list = (ExpandableListView) ShadowDialog.getLatestDialog().findViewById(R.id.filter_list_elv);
        List<String> groups = entries(list);
        for (String label : path) {
            int i = entries(list).indexOf(label);
            list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
            settle();
        }
        return groups;
    }

    /** The titles of the filter entries shown (groups, and the children of an open group). */
    private static List<String> entries(ExpandableListView list) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(texts(list.getAdapter().getView(i, null, list)).get(0));
        }
        return titles;
    }
}
