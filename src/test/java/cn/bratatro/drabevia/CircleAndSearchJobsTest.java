/*
 * Drives the circle list, circle and topic screens, topic and reply posting with photos, and the
 * global search from start to end. Each test checks both the texts on screen and the rows the
 * server wrote in the store. Tests seed extra rows by copying existing ones with `addRow`, start
 * the app, navigate with item clicks and `launchNext`, and call `settle` after each step that
 * sends a request. Row helpers add the header count to the row index and build the row through the
 * adapter's `getView`, so rows can be read whether or not the list has laid them out. Photo
 * helpers write real JPEGs with ImageIO and answer the camera, gallery and viewer requests by hand
 * with `receiveResult`.
 */
package cn.bratatro.drabevia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import cn.bratatro.common.component.AutoLoadMoreListView;
import cn.bratatro.common.constant.CommonConstant;
import cn.bratatro.drabevia.activity.HomeActivity;

import com.drabevia.android.app.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** KS circles, their topics and replies with photos, and the global search. */
public class CircleAndSearchJobsTest extends AppTestBase {

    private ListView circles(HomeActivity home) {
        // The drawer entry switches the home content, and `settle` lets the first page load; the
        // list is looked up under `R.id.container` so that a list with the same id on another page
        // is not picked.
        home.findViewById(R.id.drawer_menu_ks_circle_container_rl).performClick();
        settle();
        return (ListView) home.findViewById(R.id.container).findViewById(R.id.xlistview_main_list_xlv);
    }

    private Activity open(Activity from, ListView list, int row) throws Exception {
        // With one header, row 2 is position 3.
        int position = list.getHeaderViewsCount() + row;
        // `getView` with a null convert view builds a fresh row, so even rows off screen can be
        // clicked; the id passed is 0.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        return launchNext(from);
    }

    private static int rows(ListView list) {
        // Only data rows are counted; for example, a count of 22 with one header and one footer
        // gives 20.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static List<String> row(ListView list, int row) {
        return texts(list.getAdapter().getView(list.getHeaderViewsCount() + row, null, list));
    }

    /** The list's "more" footer: tapping it loads the next page. */
    private static View footer(ListView list) {
        // Takes the last adapter position, so this relies on exactly one footer, at the end.
        return list.getAdapter().getView(list.getCount() - 1, null, list);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void addRow(String table, String copyOf, String id, String key, String value, String createdAt) {
        // The store's monitor is held while its rows change, so the change does not interleave
        // with other code that locks the store.
        synchronized (store) {
            // `deepCopy` leaves the original row untouched when `id`, the key and `created_at` are
            // overwritten.
            JsonObject row = store.find(table, copyOf).deepCopy();
            row.addProperty("id", id);
            row.addProperty(key, value);
            row.addProperty("created_at", createdAt);
            store.rows(table).add(row);
        }
    }

    /** The camera app: writes a real JPEG where the intent asks, answers OK. */
    private void takePhoto(Activity activity, int width, int height) throws Exception {
        // The latest dialog must be the photo-source chooser opened by the tap just before this
        // call.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_update_head_camera_tv).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The path of the `EXTRA_OUTPUT` uri is used directly as the file location.
        jpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), width, height);
        // Answers OK with no data intent, as a camera does when it has written to `EXTRA_OUTPUT`.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        settle();
    }

    private static void jpeg(File file, int width, int height) throws Exception {
        // The parent folders are created first, because ImageIO cannot open a file in a folder
        // that does not exist.
        file.getParentFile().mkdirs();
        // A black image of the given size; `TYPE_INT_RGB` has no alpha channel, which JPEG cannot
        // store.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
    }

    /** Opens the attachment viewer the activity started; the image loader must show the photo. */
    private Activity viewPhoto(Activity from, int width) throws Exception {
        Activity viewer = launchNext(from);
        ImageView photo = (ImageView) viewer.findViewById(R.id.attach_pager_item_image_ivgs);
        // The image loader decodes off the main thread, so the test steps the looper until a
        // bitmap is set.
        waitFor(() -> photo.getDrawable() instanceof BitmapDrawable);
        // Compares widths to check how the photo was scaled; for example, a 64-wide capture is
        // read back at 32 when a reply is attached.
        assertEquals(width, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        return viewer;
    }

    @Test
    public void circlesShowRecommendedOnesWithMorePagesAndRefreshOnlyAfterAMinute() throws Exception {
        // `i` runs from 10 to 29, so all 20 copies get two-digit suffixes, and their `created_at`
        // strings have equal length and sort in index order.
        for (int i = 10; i < 30; i++) {
            addRow("section", "3", "" + i, "title", "圈子" + i, "202501010000" + i);
        }
        HomeActivity home = startApp().get();
        ListView list = circles(home);
        assertEquals("康视圈", home.getSupportActionBar().getTitle());
        // The first page holds 20 rows; the footer then loads the 3 remaining circles, after which
        // the footer shows no text.
        assertEquals(20, rows(list));
        assertEquals(Arrays.asList("圈子29", "今日话题：0", "医生间的眼底病病例讨论"), row(list, 0));
        footer(list).performClick();
        settle();
        assertEquals(23, rows(list));
        assertEquals(Arrays.asList("近视防控交流圈", "今日话题：11", "家长们交流孩子近视防控的经验"), row(list, 22));
        assertTrue(texts(footer(list)).isEmpty());

        addRow("section", "3", "40", "title", "新的圈子", "20260101000000");
        ((AutoLoadMoreListView) list).startRefresh();
        settle();
        assertEquals(23, rows(list));
        // A minute later the pull refreshes: a refresh that gets no answer keeps the rows, the
        // next one shows the first page again, the new circle on top
        ((AutoLoadMoreListView) list).setRefreshTime(
                CommonConstant.refreshTimeFormat.format(new Date(System.currentTimeMillis() - 61000)));
        // Nothing listens at this address, so this refresh gets no answer.
        System.setProperty("request.url.base", "http://localhost:1/api");
        ((AutoLoadMoreListView) list).startRefresh();
        settle();
        assertEquals(23, rows(list));
        assertEquals(View.VISIBLE, list.getVisibility());
        // After the base is restored, a successful refresh replaces the list with the first page
        // only: 20 rows, with the newest circle on top.
        System.setProperty("request.url.base", backend.getApiUrl());
        ((AutoLoadMoreListView) list).startRefresh();
        settle();
        assertEquals(20, rows(list));
        assertEquals("新的圈子", row(list, 0).get(0));
    }

    @Test
    public void circleShowsHeaderMarkedTopicsMorePagesAndJoinsAndLeaves() throws Exception {
        // Logged on before the app starts, so joining and leaving are allowed.
        logon();
        HomeActivity home = startApp().get();
        ListView list = circles(home);
        Activity circle = open(home, list, 2);
        assertEquals("近视防控交流圈", ((Toolbar) circle.findViewById(R.id.topic_toolbar_tb)).getTitle());
        assertEquals("家长们交流孩子近视防控的经验", text(circle, R.id.item_head_ks_cricle_intro_tv));
        assertEquals("128", text(circle, R.id.item_head_ks_cricle_partners_count_tv));
        ListView topics = (ListView) circle.findViewById(R.id.xlistview_main_list_xlv);
        assertEquals(10, rows(topics));
        // A marked topic shows its mark as its first text, before the title and the author; the
        // unmarked row 3 starts with its title, and its fourth text is checked on its own.
        assertEquals(Arrays.asList("精", "散瞳验光有没有必要", "晴空"), row(topics, 0).subList(0, 3));
        assertEquals(Arrays.asList("顶", "孩子近视了先配镜还是先观察", "视界漫步"), row(topics, 2).subList(0, 3));
        assertEquals(Arrays.asList("分享一份护眼作息表", "晴空"), row(topics, 3).subList(0, 2));
        assertEquals("3", row(topics, 3).get(3));
        // The action bar fades in as the header scrolls away
        Toolbar bar = (Toolbar) circle.findViewById(R.id.topic_toolbar_tb);
        // Fully transparent while the header is in view; `setSelection(6)` scrolls the header
        // away, and `settle` lets the scroll listener set full opacity.
        assertEquals(0, bar.getBackground().getAlpha());
        topics.setSelection(6);
        settle();
        assertEquals(255, bar.getBackground().getAlpha());
        // The next page holds one more topic, so the count goes from 10 to 11.
        footer(topics).performClick();
        settle();
        assertEquals(11, rows(topics));
        circle.finish();

        circle = open(home, list, 1);
        circle.findViewById(R.id.item_head_ks_cricle_join_btn).performClick();
        settle();
        assertEquals("加入成功", lastToast());
        // Joining raised the server's member count of circle 2 by one, to 65.
        assertEquals(65, store.find("section", "2").get("members_count").getAsInt());
        circle.finish();
        // Opened again from the list: joined, with the new member count
        circle = open(home, list, 1);
        assertEquals("已加入", text(circle, R.id.item_head_ks_cricle_join_btn));
        assertEquals("65", text(circle, R.id.item_head_ks_cricle_partners_count_tv));
        // A second tap on a joined circle asks for confirmation instead of leaving at once.
        circle.findViewById(R.id.item_head_ks_cricle_join_btn).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("确定取消加入该康视圈？", ((TextView) confirm.findViewById(R.id.message)).getText().toString());
        confirm.findViewById(R.id.positiveButton).performClick();
        settle();
        assertEquals("取消成功", lastToast());
        assertEquals("加入", text(circle, R.id.item_head_ks_cricle_join_btn));
        assertEquals("64", text(circle, R.id.item_head_ks_cricle_partners_count_tv));
        assertEquals(64, store.find("section", "2").get("members_count").getAsInt());
        assertEquals(1, store.rows("section_favourite").size());
        circle.finish();
        assertEquals("64", text(open(home, list, 1), R.id.item_head_ks_cricle_partners_count_tv));
    }

    @Test
    public void topicIsPostedWithCameraAndGalleryPhotosViewedAndRemoved() throws Exception {
        logon();
        HomeActivity home = startApp().get();
        ListView list = circles(home);
        Activity circle = open(home, list, 1);
        tapMenu(circle, R.id.menu_topic_post);
        // Peeked, not taken, so the same intent can carry the post screen's result back to the
        // circle; `launchNext` then consumes it.
        Intent postIntent = shadowOf(circle).peekNextStartedActivityForResult().intent;
        Activity post = launchNext(circle);
        type(post, R.id.topic_post_title_input_et, "用药提醒");
        type(post, R.id.topic_post_content_input_et, "大家用什么提醒点药？");
        tapMenu(post, R.id.menu_take_photo);
        takePhoto(post, 64, 48);
        // The gallery answers a content URI; the app reads its file path from the media store
        File picked = new File(post.getCacheDir(), "DCIM/pick.jpg");
        jpeg(picked, 40, 40);
        // Registers the provider under `media`, so the app's query of the picked uri returns the
        // file's path in the `DATA` column.
        inGallery(picked);
        tapMenu(post, R.id.menu_take_photo);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_update_head_gallery_tv).performClick();
        Intent gallery = shadowOf(post).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        shadowOf(post).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        LinearLayout strip = (LinearLayout) post.findViewById(R.id.topic_post_attach_pic_container_ll);
        // Two photos are attached, and one more child sits in the strip besides them; after one
        // photo is removed, two children remain and the sent topic carries one picture.
        assertEquals(3, strip.getChildCount());

        // The gallery photo is shown full screen, then removed
        strip.getChildAt(1).performClick();
        // Peeked before `viewPhoto` consumes it, so the viewer's result can be answered to the
        // same request.
        Intent viewerIntent = shadowOf(post).peekNextStartedActivityForResult().intent;
        // Child 1 is the gallery photo, which is 40 pixels wide.
        Activity viewer = viewPhoto(post, 40);
        tapMenu(viewer, R.id.menu_item_delete);
        assertTrue(viewer.isFinishing());
        // Robolectric does not pass results between activities by itself, so the viewer's result
        // code is delivered by hand.
        shadowOf(post).receiveResult(viewerIntent, shadowOf(viewer).getResultCode(), null);
        assertEquals(2, strip.getChildCount());

        tapMenu(post, R.id.menu_send);
        waitFor(post::isFinishing);
        assertEquals("发表成功", lastToast());
        // The store holds 13 topics before this post, so the new topic gets id 14.
        JsonObject topic = store.find("topic", "14");
        assertEquals("用药提醒", topic.get("title").getAsString());
        assertEquals(1, topic.getAsJsonArray("pictures").size());
        shadowOf(circle).receiveResult(postIntent, shadowOf(post).getResultCode(), null);
        settle();
        ListView topics = (ListView) circle.findViewById(R.id.xlistview_main_list_xlv);
        // The new topic is listed first, with a new-topic mark, the logged-on user, a just-now
        // time and no replies.
        assertEquals(Arrays.asList("新", "用药提醒", "明亮眼睛", "刚刚", "0"), row(topics, 0));
        // The circle list's row 1 is updated in place with the new day count.
        assertEquals("今日话题：3", row(list, 1).get(1));

        // A second post in the same visit counts on from there
        tapMenu(circle, R.id.menu_topic_post);
        // A post without photos; the day count goes from 3 to 4, both on screen and in the store.
        postIntent = shadowOf(circle).peekNextStartedActivityForResult().intent;
        post = launchNext(circle);
        type(post, R.id.topic_post_title_input_et, "复查时间");
        type(post, R.id.topic_post_content_input_et, "多久复查一次眼压？");
        tapMenu(post, R.id.menu_send);
        waitFor(post::isFinishing);
        shadowOf(circle).receiveResult(postIntent, shadowOf(post).getResultCode(), null);
        settle();
        assertEquals("今日话题：4", row(list, 1).get(1));
        assertEquals(4, store.find("section", "2").get("today_topics_count").getAsInt());
    }

    @Test
    public void repliesPageAndAReplyWithAPhotoIsSent() throws Exception {
        for (int i = 0; i < 10; i++) {
            // Ten copies of reply 1, with ids 100 to 109 and single-digit suffixes so that later
            // copies sort later.
            addRow("replied_post", "1", "" + (100 + i), "content", "回复" + i, "2024040110000" + i);
        }
        logon();
        HomeActivity home = startApp().get();
        Activity circle = open(home, circles(home), 2);
        Activity topic = open(circle, (ListView) circle.findViewById(R.id.xlistview_main_list_xlv), 3);
        ListView replies = (ListView) topic.findViewById(R.id.xlistview_main_list_xlv);
        assertTrue(texts(replies).containsAll(Arrays.asList("分享一份护眼作息表", "楼主", "大家好，分享一份护眼作息表？欢迎交流。")));
        // The first page shows 10 replies; the footer loads the remaining 3, and the last of these
        // is the copy with index 9, on floor 13.
        assertEquals(10, rows(replies));
        assertEquals(Arrays.asList("视界漫步", "1楼", "谢谢分享，很实用"), row(replies, 0).subList(0, 3));
        footer(replies).performClick();
        settle();
        assertEquals(13, rows(replies));
        assertEquals(Arrays.asList("视界漫步", "13楼", "回复9"), row(replies, 12).subList(0, 3));

        type(topic, R.id.topic_sender_input_et, "我也打印了一份");
        topic.findViewById(R.id.topic_sender_photo_selector_iv).performClick();
        takePhoto(topic, 64, 48);
        // Tapping the attached photo shows it (the app stored it at half size)
        topic.findViewById(R.id.topic_sender_photo_selector_iv).performClick();
        viewPhoto(topic, 32).finish();
        topic.findViewById(R.id.topic_sender_send_comment_ib).performClick();
        // The reply is sent asynchronously, so the test steps the looper until the success toast
        // appears.
        waitFor(() -> "评论成功".equals(lastToast()));
        // The new reply is added as floor 14, and the input is cleared.
        assertEquals(Arrays.asList("明亮眼睛", "14楼", "我也打印了一份", "刚刚"), row(replies, 13));
        assertEquals("", text(topic, R.id.topic_sender_input_et));
        // The new reply follows the seeded ids 100 to 109, so it gets id 110.
        JsonObject reply = store.find("replied_post", "110");
        assertEquals("我也打印了一份", reply.get("content").getAsString());
        assertEquals(1, reply.getAsJsonArray("pictures").size());
    }

    @Test
    public void searchShowsPopularSuggestionsResultsFullPagedListAndOpensRows() throws Exception {
        // Eight extra video copies, so the full result list needs a second page.
        for (int i = 30; i < 38; i++) {
            addRow("video", "6", "" + i, "title", "青光眼问答" + i, "202401011000" + i);
        }
        HomeActivity home = startApp().get();
        tapMenu(home, R.id.action_open_search);
        Activity search = launchNext(home);
        View content = search.findViewById(R.id.global_search_content_fl);
        // Before anything is typed, the content area shows the popular searches.
        assertEquals(Arrays.asList("近视", "青光眼", "弱视", "黄斑变性", "糖网病", "近视防控"), texts(content));

        type(search, R.id.global_search_input_et, "青光");
        settle();
        ListView hints = (ListView) search.findViewById(R.id.global_search_hint_list_lv);
        // While typing, the content area shows only the matching hints.
        assertEquals(Arrays.asList("青光眼"), texts(content));
        // Picking a hint fills the box and runs the search.
        hints.performItemClick(hints.getAdapter().getView(0, null, hints), 0, 0);
        settle();
        assertEquals("青光眼", text(search, R.id.global_search_input_et));
        ListView results = (ListView) content.findViewById(R.id.xlistview_main_list_xlv);
        // Results are grouped under heading rows: a video heading with a "more" link at row 0, and
        // an expert heading at row 4, followed by its expert at row 5.
        assertEquals(Arrays.asList("视频", "更多"), row(results, 0));
        assertEquals("闭角型青光眼急性发作", row(results, 1).get(1));
        assertEquals(Arrays.asList("专家"), row(results, 4));
        assertEquals(Arrays.asList("陈静", "青光眼科主任", "南粤眼科中心", "长期从事青光眼的早期筛查与手术治疗。"), row(results, 5));

        int video = results.getHeaderViewsCount() + 1;
        results.performItemClick(results.getAdapter().getView(video, null, results), video, 0);
        assertTrue(shadowOf(search).getNextStartedActivity().getComponent().getClassName().endsWith("VideoDetailActivity"));
        // Each click stores the row's map in the application before the detail screen is started,
        // so both the map and the started class are checked.
        assertEquals("闭角型青光眼急性发作", app().getVideoDetailMap().get("title"));
        int partner = results.getHeaderViewsCount() + 5;
        results.performItemClick(results.getAdapter().getView(partner, null, results), partner, 0);
        assertTrue(shadowOf(search).getNextStartedActivity().getComponent().getClassName().endsWith("PartnerDetailActivity2"));
        assertEquals("陈静", app().getPartnerDetailMap().get("name"));

        results.getAdapter().getView(results.getHeaderViewsCount(), null, results)
                .findViewById(R.id.item_head_search_more_tv).performClick();
        Activity detail = launchNext(search);
        assertEquals("“青光眼”相关视频", detail.getTitle().toString());
        ListView all = (ListView) detail.findViewById(R.id.xlistview_main_list_xlv);
        // Ten rows per page, and the footer loads the remaining 3.
        assertEquals(10, rows(all));
        footer(all).performClick();
        settle();
        assertEquals(13, rows(all));
        all.performItemClick(all.getAdapter().getView(all.getHeaderViewsCount() + 12, null, all), all.getHeaderViewsCount() + 12, 0);
        assertEquals(row(all, 12).get(1), app().getVideoDetailMap().get("title"));
        assertTrue(shadowOf(detail).getNextStartedActivity().getComponent().getClassName().endsWith("VideoDetailActivity"));
    }

    @Test
    public void joinAndPostChecksGiveTheCodesMessages() throws Exception {
        HomeActivity home = startApp().get();
        Activity circle = open(home, circles(home), 1);
        circle.findViewById(R.id.item_head_ks_cricle_join_btn).performClick();
        // Logged out: both actions are refused with a toast.
        assertEquals("登录后才能加入圈子", lastToast());
        tapMenu(circle, R.id.menu_topic_post);
        assertEquals("登录后才可发帖子", lastToast());
        logon();
        // Logged on but offline: both actions are refused with a toast, and no screen is started.
        network(-1);
        circle.findViewById(R.id.item_head_ks_cricle_join_btn).performClick();
        assertEquals("加入失败，请检查网络连接", lastToast());
        tapMenu(circle, R.id.menu_topic_post);
        assertEquals("请检查网络连接", lastToast());
        assertNull(shadowOf(circle).peekNextStartedActivity());
        network(ConnectivityManager.TYPE_MOBILE);
        tapMenu(circle, R.id.menu_topic_post);
        Activity post = launchNext(circle);

        MenuItem send = shadowOf(post).getOptionsMenu().findItem(R.id.menu_send);
        // Send starts disabled; once content is typed, the tap reaches the title check.
        assertFalse(send.isEnabled());
        type(post, R.id.topic_post_content_input_et, "散瞳后多久能看清？");
        tapMenu(post, R.id.menu_send);
        assertEquals("标题不能为空", lastToast());
        // 141 characters, one over the 140 limit; the message is shown both as a toast and as the
        // field's error.
        char[] longTitle = new char[141];
        Arrays.fill(longTitle, '眼');
        type(post, R.id.topic_post_title_input_et, new String(longTitle));
        tapMenu(post, R.id.menu_send);
        assertEquals("标题过长，超过140个字数", lastToast());
        assertEquals("标题过长，超过140个字数", ((EditText) post.findViewById(R.id.topic_post_title_input_et)).getError());
        type(post, R.id.topic_post_title_input_et, "散瞳");
        type(post, R.id.topic_post_content_input_et, "");
        tapMenu(post, R.id.menu_send);
        assertEquals("内容不能为空", lastToast());
        type(post, R.id.topic_post_content_input_et, "散瞳后多久能看清？");
        // Offline at send time, the post screen stays open and the store still holds its 13
        // topics.
        network(-1);
        tapMenu(post, R.id.menu_send);
        assertEquals("发帖失败，请检查网络状况", lastToast());
        assertFalse(post.isFinishing());
        assertEquals(13, store.rows("topic").size());
    }

    @Test
    public void replyChecksAndATopicWithCommentsClosedRefusesReplies() throws Exception {
        // Comments are turned off for topic 12 on the server before the app loads it.
        store.find("topic", "12").addProperty("topic_comment_available", 0);
        HomeActivity home = startApp().get();
        Activity circle = open(home, circles(home), 1);
        ListView topics = (ListView) circle.findViewById(R.id.xlistview_main_list_xlv);
        Activity closed = open(circle, topics, 1);
        // With comments closed, the hint changes, and send stays disabled even after text is
        // typed.
        assertEquals("该帖子已禁止评论", ((EditText) closed.findViewById(R.id.topic_sender_input_et)).getHint());
        type(closed, R.id.topic_sender_input_et, "怎么点才不浪费？");
        assertFalse(closed.findViewById(R.id.topic_sender_send_comment_ib).isEnabled());
        closed.finish();

        Activity topic = open(circle, topics, 0);
        View send = topic.findViewById(R.id.topic_sender_send_comment_ib);
        assertEquals("说点什么吧……", ((EditText) topic.findViewById(R.id.topic_sender_input_et)).getHint());
        // Send is enabled only while the field holds text.
        assertFalse(send.isEnabled());
        type(topic, R.id.topic_sender_input_et, "恢复得怎么样？");
        assertTrue(send.isEnabled());
        send.performClick();
        // The tap is refused with a toast until the user logs on.
        assertEquals("登录后才可评论", lastToast());
        logon();
        // An empty reply cannot be sent: the send button goes off again
        type(topic, R.id.topic_sender_input_et, "");
        assertFalse(send.isEnabled());
        char[] longReply = new char[141];
        Arrays.fill(longReply, '好');
        // One character over the 140 limit; the field's error is checked only after `settle`, once
        // it has been set.
        type(topic, R.id.topic_sender_input_et, new String(longReply));
        send.performClick();
        assertEquals("评论过长，最多可输入140个字", lastToast());
        settle();
        assertEquals("评论过长，最多可输入140个字", ((EditText) topic.findViewById(R.id.topic_sender_input_et)).getError());
        type(topic, R.id.topic_sender_input_et, "恢复得怎么样？");
        network(-1);
        send.performClick();
        assertEquals("评论失败，请检查网络连接", lastToast());
        network(ConnectivityManager.TYPE_MOBILE);
        // Refused by the server (the topic is gone): the text stays for another try
        synchronized (store) {
            store.rows("topic").remove(store.find("topic", "13"));
        }
        send.performClick();
        settle();
        assertEquals("评论失败，请重试", lastToast());
        assertEquals("恢复得怎么样？", text(topic, R.id.topic_sender_input_et));
        // No reply was added by any of these attempts.
        assertEquals(5, store.rows("replied_post").size());
    }

    @Test
    public void emptySearchIsIgnoredAndAPopularSearchStartsOne() throws Exception {
        HomeActivity home = startApp().get();
        tapMenu(home, R.id.action_open_search);
        Activity search = launchNext(home);
        View content = search.findViewById(R.id.global_search_content_fl);
        List<String> popular = texts(content);
        EditText box = (EditText) search.findViewById(R.id.global_search_input_et);
        // A search action on an empty box leaves the popular searches shown.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        assertEquals(popular, texts(content));
        type(search, R.id.global_search_input_et, "弱");
        settle();
        assertEquals(Arrays.asList("弱视"), texts(content));
        // A single space is handled like an empty box.
        type(search, R.id.global_search_input_et, " ");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        assertEquals(popular, texts(content));

        ((ViewGroup) ((ViewGroup) content.findViewById(R.id.global_search_popular_search_hint_ll)).getChildAt(0))
                .getChildAt(0).performClick();
        settle();
        assertEquals("近视", box.getText().toString());
        assertEquals(Arrays.asList("视频", "更多"), row((ListView) content.findViewById(R.id.xlistview_main_list_xlv), 0));
        assertEquals(59, store.find("search_hint", "1").get("search_count").getAsInt());

        // A query with no match shows only the no-record text.
        type(search, R.id.global_search_input_et, "无此内容");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        assertEquals(Arrays.asList(search.getString(R.string.global_search_result_no_record)), texts(content));
    }
}
