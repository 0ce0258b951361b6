/*
 * Robolectric tests drive the app's video screens and compare what their adapters show against
 * rows of the inherited in-memory `store`. Expected id lists are computed from the same rows by
 * the `videos` and `inCategories` filters, so fixture changes need no edits to the assertions.
 * Each test starts the home activity with `startApp`, acts through clicks, menus and broadcasts,
 * and calls `settle` before reading results so pending work has finished. Every read or write of
 * `store` holds its lock. Helpers like `page` reach private fragment state by reflection, so
 * renaming those fields breaks the tests.
 */
package cn.bratatro.drabevia;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import cn.bratatro.common.component.AutoLoadMoreListView;
import cn.bratatro.drabevia.activity.HomeActivity;
import cn.bratatro.drabevia.activity.VideoDetailActivity;
import cn.bratatro.drabevia.activity.VideoFavouritesActivity;
import cn.bratatro.drabevia.activity.VideoPlayerActivity;
import cn.bratatro.drabevia.activity.VideoSubscribeActivity;
import cn.bratatro.drabevia.activity.VideoViewHistoryActivity;
import cn.bratatro.drabevia.fragment.VideoHomeFragment;
import cn.bratatro.drabevia.view.BasePage;

import com.drabevia.android.app.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs of the home video lists, the category filter, channels, favourites and watch history. */
public class VideoListJobsTest extends AppTestBase {

    /**
     * Content URI of the watch-history provider. `viewed` inserts through it, and the
     * clear-history test queries it to prove it ends empty.
     */
    private static final Uri HISTORY = Uri.parse("content://cn.bratatro.drabevia.provider.UserVideoDatabaseProvider/history/");

    // ---- jobs ----

    @Test
    public void homeListsLoadPageRefreshAndOpenADetail() throws Exception {
        HomeActivity home = startApp().get();
        // Every matching video, newest first. The assertions below show that one page holds 20 of
        // them.
        List<String> newest = videos(v -> true);
        AutoLoadMoreListView latest = list(page(home, 1));
        assertEquals(newest.subList(0, 20), ids(latest));
        // scrolling to the end loads the next page
        latest.setSelection(latest.getCount() - 2);
        settle();
        assertEquals(newest, ids(latest));
        // a pull right after a load is refused; a minute later it reloads the first page
        addVideo("26", "20250101100000");
        latest.startRefresh();
        settle();
        // The list is unchanged and does not contain "26", which proves no request was made.
        assertEquals(newest, ids(latest));
        // Backdating the last refresh time lets the next pull pass the refresh interval without
        // waiting.
        latest.setRefreshTime("2000-01-01 00:00:00");
        latest.startRefresh();
        settle();
        // A reload replaces the rows with the first page only, so the list shrinks back from all
        // videos to 20.
        assertEquals(videos(v -> true).subList(0, 20), ids(latest));
        assertEquals("26", ids(latest).get(0));

        tab(home, 2);
        // The third tab lists only videos whose "best" field is "1", all on one page.
        assertEquals(videos(v -> "1".equals(str(v, "best"))), ids(list(page(home, 2))));

        tab(home, 0);
        assertEquals("需登录才能看到我关注的视频", noRecord(page(home, 0)));
        logon();
        // Logging on alone does not touch a page that is already built. The broadcast makes the
        // fragment fetch again.
        home.sendBroadcast(new Intent(VideoHomeFragment.ACTION_REFRESH_MY_VIDEO_LIST)); // as LogonFragment does
        settle();
        ListView mine = list(page(home, 0));
        // After logon, the subscription tab holds exactly the videos of these four categories.
        assertEquals(videos(inCategories("1", "4", "5", "3")), ids(mine));

        // Adapter position 0 is not a video map and `items` skips it. So position 2 is the second
        // id in `ids(mine)`.
        click(mine, 2);
        assertEquals(VideoDetailActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // The clicked row's video is left on the application object for the detail screen to read.
        assertEquals(ids(mine).get(1), String.valueOf(app().getVideoDetailMap().get("id")));
    }

    @Test
    public void categoryFilterRefetchesAllTabsAndAllRestores() throws Exception {
        // Logging on before the app starts lets the subscription tab load with the user from the
        // start.
        logon();
        HomeActivity home = startApp().get();
        tapMenu(home, R.id.menu_filter);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ExpandableListView tree = (ExpandableListView) dialog.findViewById(R.id.filter_list_elv);
        assertEquals(Arrays.asList("分类", "全部", "眼科基础", "眼底病", "儿童眼科"), words(dialog.getWindow().getDecorView()));
        // Clicking a group row expands it. Flat positions count the children shown under an
        // expanded group, so position 2 below is that group's first child.
        tree.performItemClick(null, 1, 1); // opens 眼科基础
        settle();
        assertEquals(Arrays.asList("近视防控", "青光眼"), words(tree).subList(2, 4));
        tree.performItemClick(null, 2, 2); // 近视防控
        settle();
        // Picking a child closes the dialog and renames the bar. It also makes all three tabs
        // fetch again, filtered to category "4".
        assertFalse(dialog.isShowing());
        assertEquals("分类：近视防控", String.valueOf(home.getSupportActionBar().getTitle()));
        List<String> myopia = videos(inCategories("4"));
        assertEquals(myopia, ids(list(page(home, 0))));
        assertEquals(myopia, ids(list(page(home, 1))));
        assertEquals(videos(inCategories("4").and(v -> "1".equals(str(v, "best")))), ids(list(page(home, 2))));

        tapMenu(home, R.id.menu_filter);
        // Flat position 0 is the row that clears the filter, and the title returns to the home
        // name.
        tree.performItemClick(null, 0, 0); // 全部
        settle();
        assertEquals("首页", String.valueOf(home.getSupportActionBar().getTitle()));
        List<String> newest = videos(v -> true).subList(0, 20);
        assertEquals(newest, ids(list(page(home, 1))));
        // a pick made while the previous pick's page is on its way shows only its own rows
        BasePage latest = (BasePage) page(home, 1);
        latest.filterList(2, "4");
        // There is no `settle` between the two calls, so both requests are in flight at once. The
        // assertion fails if the "4" response, arriving afterwards, replaces or adds to the rows.
        latest.filterList(0, null);
        settle();
        assertEquals(newest, ids(list(page(home, 1))));
        // back on the home page later, the cached rows come once; the experts page has no home items
        drawer(home, R.id.drawer_menu_partner_container_rl);
        // While the experts page is shown, the channel menu item is absent.
        assertNull(shadowOf(home).getOptionsMenu().findItem(R.id.action_open_video_category));
        drawer(home, R.id.drawer_menu_home_page_container_rl);
        // Exactly the first 20 ids, with no repeats, shows the cached rows were not added a second
        // time.
        assertEquals(newest, ids(list(page(home, 1))));
    }

    @Test
    public void channelsSubscribeAndOpenAChannelThatSubscribesFromItsMenu() throws Exception {
        // The category is added before startup so the channel screen receives it from the backend.
        addCategory("14", "眼外伤");
        logon();
        HomeActivity home = startApp().get();
        VideoSubscribeActivity channels = (VideoSubscribeActivity) openFromMenu(home, R.id.action_open_video_category);
        assertEquals(Arrays.asList("我的频道", "眼科基础", "儿童眼科", "频道列表", "眼底病", "眼外伤"), channelTexts(channels));
        ListView rows = channelRows(channels);
        // Row 2 is the first entry under the channel-list header. A header is shown only on the
        // row that starts a section, which is why `channelTexts` holds more strings than there are
        // rows.
        rows.getAdapter().getView(2, null, rows).findViewById(R.id.video_subscribe_btn).performClick();
        settle();
        assertEquals("订阅成功", lastToast());
        assertTrue(subscribed("2"));
        // The subscribed channel moves to the top of the user's channels and leaves the channel
        // list.
        assertEquals(Arrays.asList("我的频道", "眼底病", "眼科基础", "儿童眼科", "频道列表", "眼外伤"), channelTexts(channels));
        // the home page's subscriptions follow
        assertEquals(videos(inCategories("1", "4", "5", "2", "6", "7", "3")).subList(0, 20), ids(list(page(home, 0))));

        // Position 0 is now the channel just subscribed.
        click(rows, 0);
        Activity channel = launchNext(channels);
        assertEquals("眼底病", channel.getTitle().toString());
        assertEquals(videos(inCategories("2", "6", "7")), ids((ListView) channel.findViewById(R.id.xlistview_main_list_xlv)));
        // The MenuItem is fetched once, before the taps. Later title checks therefore prove that
        // this same item is retitled in place on each toggle.
        MenuItem subscribe = shadowOf(channel).getOptionsMenu().findItem(R.id.action_video_subscribe);
        assertEquals("退订", subscribe.getTitle().toString());
        tapMenu(channel, R.id.action_video_subscribe);
        assertEquals("退订成功", lastToast());
        assertFalse(subscribed("2"));
        assertEquals("订阅", subscribe.getTitle().toString());
        tapMenu(channel, R.id.action_video_subscribe);
        assertEquals("订阅成功", lastToast());
        assertTrue(subscribed("2"));
        tapMenu(channel, R.id.action_video_subscribe);
        // Three taps from subscribed leave it unsubscribed, which is the state the reopened screen
        // must show.
        assertFalse(subscribed("2"));
        // the channel screen, opened again, shows the lists as they now are
        assertEquals(Arrays.asList("我的频道", "眼科基础", "儿童眼科", "频道列表", "眼底病", "眼外伤"),
                channelTexts((VideoSubscribeActivity) openFromMenu(home, R.id.action_open_video_category)));
    }

    @Test
    public void favouritesOpenAVideoAndDeleteTheChosenOnes() throws Exception {
        logon();
        HomeActivity home = startApp().get();
        VideoFavouritesActivity favourites = (VideoFavouritesActivity) openFromCenter(home, R.id.my_collection_contains_rl);
        ListView rows = (ListView) favourites.findViewById(R.id.xlistview_main_list_xlv);
        assertEquals(Arrays.asList("25", "20", "15"), favouriteVideoIds(rows));
        // A refresh that gets no answer keeps the list shown.
        System.setProperty("request.url.base", "http://localhost:1/api");
        ((AutoLoadMoreListView) rows).startRefresh();
        settle();
        assertEquals(Arrays.asList("25", "20", "15"), favouriteVideoIds(rows));
        assertEquals(View.VISIBLE, rows.getVisibility());
        System.setProperty("request.url.base", backend.getApiUrl());
        // Position 0 is not a favourite, so position 1 opens the first one, video "25".
        click(rows, 1);
        assertEquals(VideoDetailActivity.class.getName(), shadowOf(favourites).getNextStartedActivity().getComponent().getClassName());
        assertEquals("25", String.valueOf(app().getVideoDetailMap().get("id")));

        // This menu item switches the list into selection mode for deleting.
        tapMenu(favourites, R.id.menu_item_delete_history);
        View delete = favourites.findViewById(R.id.video_favourites_delete_select_btn);
        delete.performClick();
        // With nothing chosen, deleting only shows a toast.
        assertEquals("请选择要删除的收藏", lastToast());
        click(rows, 1);
        // Positions 1 and 3 choose videos "25" and "15", leaving "20". The check below covers both
        // the adapter and the backend's `video_favourite` rows.
        click(rows, 3);
        delete.performClick();
        settle();
        assertEquals("删除成功", lastToast());
        assertEquals(Arrays.asList("20"), favouriteVideoIds(rows));
        synchronized (store) {
            assertEquals(Arrays.asList("20"), store.rows("video_favourite").stream()
                    .map(f -> str(f, "video_id")).collect(Collectors.toList()));
        }
    }

    @Test
    public void watchHistoryGroupsByDayPlaysAgainAndClears() throws Exception {
        // Entries 0, 1, 1 and 9 days old fall into the three day groups asserted below, one group
        // each for today, yesterday and earlier.
        viewed("24", "儿童第一次验光", 0);
        viewed("23", "儿童斜视要不要手术", 1);
        viewed("22", "弱视的遮盖治疗", 1);
        viewed("1", "青少年近视的成因", 9);
        HomeActivity home = startApp().get();
        VideoViewHistoryActivity history = (VideoViewHistoryActivity) openFromCenter(home, R.id.view_record_contains_rl);
        ListView rows = (ListView) history.findViewById(R.id.xlistview_main_list_xlv);
        List<String> shown = new ArrayList<String>();
        // The loop starts at 1 to skip the non-item position 0. For a group row the first text is
        // the group label, and for a video row it is the title, which gives the interleaved list
        // asserted below.
        for (int i = 1; i < rows.getAdapter().getCount(); i++) {
            shown.addAll(texts(rows.getAdapter().getView(i, null, rows)).stream().limit(1).collect(Collectors.toList()));
        }
        assertEquals(Arrays.asList("今天", "儿童第一次验光", "昨天", "儿童斜视要不要手术", "弱视的遮盖治疗", "更早", "青少年近视的成因"),
                shown);

        // Position 5 is the second video under "昨天", which is video "22".
        click(rows, 5);
        Intent play = shadowOf(history).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("22", play.getStringExtra("id"));
        assertEquals("弱视的遮盖治疗", play.getStringExtra("title"));
        network(-1);
        // While `network(-1)` is in effect, playing a row only shows a toast and no activity is
        // started.
        click(rows, 2);
        assertEquals("视频无法播放，请检查网络设置", lastToast());
        assertNull(shadowOf(history).getNextStartedActivity());

        tapMenu(history, R.id.menu_item_clear_history);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("提示", "是否清空观看记录", "否", "是"), words(ask.getWindow().getDecorView()));
        ask.findViewById(R.id.positiveButton).performClick();
        settle();
        // The toast counts all four entries inserted by `viewed`.
        assertEquals("成功清除了4条观看记录", lastToast());
        assertEquals("你尚未观看视频", noRecord((ViewGroup) history.findViewById(R.id.video_view_main)));
        try (Cursor left = app().getContentResolver().query(HISTORY, null, null, null, null)) {
            assertEquals(0, left.getCount());
        }
        // Clearing drops the application's in-memory id list as well as the provider rows, and
        // hides the clear menu item.
        assertNull(app().getVideoViewRecordList());
        assertFalse(shadowOf(history).getOptionsMenu().findItem(R.id.menu_item_clear_history).isVisible());
    }

    // ---- branches the jobs rest on ----

    @Test
    public void homeListsFollowTheAppsBroadcastsAndShowTheirEmptyMessages() throws Exception {
        // Video "25" is recorded as watched before startup, because the watched ids are read from
        // the history at start.
        viewed("25", "电子屏幕与儿童视力", 0);
        logon();
        synchronized (store) {
            // Emptying the subscriptions leaves the logged-on user with none, which gives the
            // second empty message below.
            store.rows("category_subscribe").clear();
        }
        HomeActivity home = startApp().get();
        ListView latest = list(page(home, 1));
        // rows of videos already watched are grey (ids read from the history at start)
        assertEquals(home.getResources().getColor(R.color.light_gray), titleColour(latest, 1));
        assertEquals(home.getResources().getColor(R.color.deep_dark_gray), titleColour(latest, 2));
        // the player records one more and asks the lists to show it without a request
        app().getVideoViewRecordList().add("24");
        // The extra tells the lists to redraw from their current rows. Row 2 turns grey only
        // because "24" was added to the in-memory list just before.
        home.sendBroadcast(new Intent(VideoHomeFragment.ACTION_REFRESH_ALL_VIDEO_LIST).putExtra("is_refresh_withou_request", true));
        settle();
        assertEquals(home.getResources().getColor(R.color.light_gray), titleColour(latest, 2));
        // counts changed on the detail screen reach the row's video
        Bundle counts = new Bundle();
        counts.putString("video_id", "25");
        counts.putInt("reposts_count", 7);
        counts.putInt("likes_count", 8);
        counts.putInt("favourites_count", 9);
        home.sendBroadcast(new Intent(VideoHomeFragment.ACTION_UPDATE_VIDEO_INFO).putExtra(VideoHomeFragment.KEY_VIDEO_INFO_BUNDLE, counts));
        settle();
        // The counts broadcast changed the row's own map. Clicking the row hands that map on, so
        // the detail map carries 8 and 9.
        click(latest, 1);
        assertEquals(8, ((Number) app().getVideoDetailMap().get("likes_count")).intValue());
        assertEquals(9, ((Number) app().getVideoDetailMap().get("favourites_count")).intValue());

        // logged on with no subscriptions, then logged off
        tab(home, 0);
        assertEquals("暂无订阅视频，快去订阅吧", noRecord(page(home, 0)));
        // Clearing the user alone changes nothing on screen. The broadcast that follows is what
        // switches the tab to the logged-off message.
        app().setLogonUser(null); // as UserSettingActivity logs off
        home.sendBroadcast(new Intent(VideoHomeFragment.ACTION_REFRESH_MY_VIDEO_LIST));
        settle();
        assertEquals("需登录才能看到我关注的视频", noRecord(page(home, 0)));
    }

    @Test
    public void loggedOffChannelsAndFavouritesGiveTheirMessages() throws Exception {
        HomeActivity home = startApp().get();
        VideoSubscribeActivity channels = (VideoSubscribeActivity) openFromMenu(home, R.id.action_open_video_category);
        // Logged off, there is no "my channels" section, only the channel list.
        assertEquals(Arrays.asList("频道列表", "眼科基础", "眼底病", "儿童眼科"), channelTexts(channels));
        ListView rows = channelRows(channels);
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.video_subscribe_btn).performClick();
        assertEquals("需要登录才能订阅", lastToast());
        click(rows, 2);
        Activity channel = launchNext(channels);
        // Row 2 is the third channel. Its screen shows only the first five of its videos.
        assertEquals(videos(inCategories("3")).subList(0, 5), ids((ListView) channel.findViewById(R.id.xlistview_main_list_xlv)));
        tapMenu(channel, R.id.action_video_subscribe);
        assertEquals("需要登录才能操作", lastToast());
        synchronized (store) {
            // Neither the row button nor the menu item changed the backend's two subscription
            // rows.
            assertEquals(2, store.rows("category_subscribe").size());
        }

        Activity favourites = openFromCenter(home, R.id.my_collection_contains_rl);
        assertEquals("你尚未登录，登录后才可查看收藏", noRecord((ViewGroup) favourites.findViewById(R.id.video_favourites_main)));
    }

    @Test
    public void deletingEveryLoadedFavouriteKeepsTheLaterPages() throws Exception {
        synchronized (store) {
            for (int i = 1; i <= 9; i++) {
                // Each copy of favourite "1" gets a new id (11 to 19) and video id 1 to 9. The
                // created_at strings grow with i, so video 9 is the newest copy and video 1 the
                // oldest.
                JsonObject f = store.find("video_favourite", "1").deepCopy();
                f.addProperty("id", String.valueOf(10 + i));
                f.addProperty("video_id", String.valueOf(i));
                f.addProperty("created_at", "2024030" + i + "100000");
                store.rows("video_favourite").add(f);
            }
        }
        logon();
        HomeActivity home = startApp().get();
        assertTrue(app().isVideoHasFavoured("1"));
        VideoFavouritesActivity favourites = (VideoFavouritesActivity) openFromCenter(home, R.id.my_collection_contains_rl);
        ListView rows = (ListView) favourites.findViewById(R.id.xlistview_main_list_xlv);
        // There are 12 favourites in all, and one page shows 10 of them.
        assertEquals(10, favouriteVideoIds(rows).size());
        tapMenu(favourites, R.id.menu_item_delete_history);
        // Select-all chooses only the 10 loaded rows. Afterwards the two oldest, on the later
        // page, must show up.
        favourites.findViewById(R.id.video_favourites_select_all_btn).performClick();
        favourites.findViewById(R.id.video_favourites_delete_select_btn).performClick();
        settle();
        assertEquals("删除成功", lastToast());
        assertEquals(Arrays.asList("2", "1"), favouriteVideoIds(rows));
        assertTrue(app().isVideoHasFavoured("1"));
        // Deleting updates the application's favoured set: "25" is removed, and "1" remains
        // because its row was never loaded.
        assertFalse(app().isVideoHasFavoured("25"));
        // out of delete mode: a row opens its video
        click(rows, 1);
        // After deleting, the list leaves selection mode, so a click opens the video instead of
        // choosing the row.
        assertEquals("2", String.valueOf(app().getVideoDetailMap().get("id")));
    }

    // ---- helpers ----

    /** The home page's tab: 0 我的订阅, 1 最新, 2 精选. */
    @SuppressWarnings("unchecked")
    private static ViewGroup page(HomeActivity home, int index) throws Exception {
        // Reads the fragment's private `mVideoSections` list from the fragment in
        // `R.id.container`. Renaming that field breaks every test that calls this method.
        Field sections = VideoHomeFragment.class.getDeclaredField("mVideoSections");
        sections.setAccessible(true);
        return ((List<ViewGroup>) sections.get(home.getSupportFragmentManager().findFragmentById(R.id.container))).get(index);
    }

    private static AutoLoadMoreListView list(ViewGroup page) {
        return (AutoLoadMoreListView) page.findViewById(R.id.xlistview_main_list_xlv);
    }

    private void tab(HomeActivity home, int index) {
        ((ViewGroup) ((ViewGroup) home.findViewById(R.id.video_psts)).getChildAt(0)).getChildAt(index).performClick();
        settle();
    }

    private Activity openFromMenu(HomeActivity home, int id) throws Exception {
        tapMenu(home, id);
        // Returns the activity started by the menu tap. It fails if the tap started nothing.
        return launchNext(home);
    }

    private void drawer(HomeActivity home, int id) {
        home.findViewById(id).performClick();
        settle();
    }

    private Activity openFromCenter(HomeActivity home, int row) throws Exception {
        drawer(home, R.id.drawer_menu_individual_center_container_rl);
        // Opens the personal-centre page in the drawer first, because the row being clicked lives
        // there.
        home.findViewById(row).performClick();
        return launchNext(home);
    }

    private static void click(ListView list, int position) {
        // Builds a fresh row view from the adapter and passes the position as both position and
        // id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> items(ListView list) {
        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
        // Keeps only map items, so header, footer and group rows drop out. A list with no adapter
        // gives an empty list.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof Map) {
                items.add((Map<String, Object>) list.getAdapter().getItem(i));
            }
        }
        return items;
    }

    private static List<String> ids(ListView list) {
        // String.valueOf makes numeric and string ids compare equal to the expected strings. A
        // missing id becomes "null".
        return items(list).stream().map(v -> String.valueOf(v.get("id"))).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    private static List<String> favouriteVideoIds(ListView list) {
        // Each favourite row keeps its video as a nested map under "video".
        return items(list).stream().map(f -> String.valueOf(((Map<String, Object>) f.get("video")).get("id")))
                .collect(Collectors.toList());
    }

    private static int titleColour(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        // Only position 1 uses the first-row layout, so any other position reads the ordinary
        // title view.
        TextView title = (TextView) row.findViewById(position == 1 ? R.id.home_video_name_tv : R.id.basic_video_name_tv);
        return title.getCurrentTextColor();
    }

    private static String noRecord(ViewGroup page) {
        TextView message = (TextView) page.findViewById(R.id.xlistview_main_no_record_tv);
        // Returns null when the message is hidden, so an assertion expecting text fails rather
        // than matching stale text.
        return message.isShown() ? message.getText().toString() : null;
    }

    /** The non-empty texts shown under the view. */
    private static List<String> words(View view) {
        return texts(view).stream().filter(t -> !t.isEmpty()).collect(Collectors.toList());
    }

    private static ListView channelRows(Activity channels) {
        // The channel ListView is the first child of the container.
        return (ListView) ((ViewGroup) channels.findViewById(R.id.video_category_list)).getChildAt(0);
    }

    /** Section headers and channel names, in list order. */
    private static List<String> channelTexts(Activity channels) {
        ListView rows = channelRows(channels);
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            TextView header = (TextView) row.findViewById(R.id.video_subscribe_title);
            // Only a row that starts a section has a header view, so the header is listed just
            // before that row's name.
            if (header != null) {
                shown.add(header.getText().toString());
            }
            shown.add(((TextView) row.findViewById(R.id.video_subscribe_title_tv)).getText().toString());
        }
        return shown;
    }

    private static String str(JsonObject row, String key) {
        // Throws a NullPointerException when the key is absent, because Gson returns null for a
        // missing member.
        return row.get(key).getAsString();
    }

    private static Predicate<JsonObject> inCategories(String... ids) {
        // A video matches when its "category_id" is one of the given ids.
        return v -> Arrays.asList(ids).contains(str(v, "category_id"));
    }

    /** The backend's published videos that match, newest first. */
    private List<String> videos(Predicate<JsonObject> which) {
        synchronized (store) {
            // Sorting created_at strings in reverse works chronologically because they are
            // fixed-width digit strings, most significant part first.
            return store.rows("video").stream().filter(v -> "1321".equals(str(v, "status"))).filter(which)
                    .sorted((a, b) -> str(b, "created_at").compareTo(str(a, "created_at")))
                    .map(v -> str(v, "id")).collect(Collectors.toList());
        }
    }

    private void addVideo(String id, String createdAt) {
        synchronized (store) {
            // Copies video "25" so every other field, status included, matches a video the app
            // already lists.
            JsonObject video = store.find("video", "25").deepCopy();
            video.addProperty("id", id);
            video.addProperty("title", "新上线的讲座");
            video.addProperty("created_at", createdAt);
            store.rows("video").add(video);
        }
    }

    private void addCategory(String id, String name) {
        synchronized (store) {
            // Copies category "3" so the new row has all the fields the channel screen reads.
            JsonObject category = store.find("category", "3").deepCopy();
            category.addProperty("id", id);
            category.addProperty("name", name);
            category.addProperty("weights_count", 2);
            store.rows("category").add(category);
        }
    }

    private boolean subscribed(String categoryId) {
        synchronized (store) {
            // Counts only subscriptions held by user_id "1".
            return store.rows("category_subscribe").stream()
                    .anyMatch(s -> categoryId.equals(str(s, "category_id")) && "1".equals(str(s, "user_id")));
        }
    }

    /** A watched video, recorded in the history provider as the player records it. */
    private void viewed(String id, String title, int daysAgo) {
        ContentValues row = new ContentValues();
        row.put("id", id);
        row.put("title", title);
        row.put("tag", "近视/防控");
        row.put("partner_name", "李华");
        row.put("thumbnail_poster_uri", "");
        row.put("middle_poster_uri", "");
        row.put("duration", 600);
        // Formats "now minus daysAgo days" (86400000 ms each) in the default time zone. For
        // example, daysAgo 1 gives the same clock time one day earlier, which the history screen
        // groups under yesterday.
        row.put("create_record_time", new SimpleDateFormat("yyyyMMddHHmmss")
                .format(new Date(System.currentTimeMillis() - daysAgo * 86400000L)));
        app().getContentResolver().insert(HISTORY, row);
    }
}
