/*
 * Opens a video from the home list and checks its detail screen under Robolectric: the header
 * counts and the folded intro, related videos and comments paged on, posting, deleting and liking
 * comments, the like, favourite, repost and follow toggles, and the checks that refuse them.
 * `open` must run first because every helper reads `detail` and `list`. Rows are reached through
 * `inner`, which unwraps the list's adapter, `position`, which turns a row type and an index into
 * a list position, and `row`, which returns the shown view or builds one. Results are checked
 * three ways: against the `store` rows, the screen text, and the last ACTION_UPDATE_VIDEO_INFO
 * broadcast.
 */
package cn.bratatro.drabevia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import cn.bratatro.drabevia.activity.PartnerDetailActivity2;
import cn.bratatro.drabevia.activity.VideoDetailActivity;
import cn.bratatro.drabevia.adapter.VideoDetailAdapter;

import com.drabevia.android.app.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of the video detail screen, opened from a row of the home list. */
public class VideoDetailJobsTest extends AppTestBase {

    // In the seed, 最新 lists video 25 (12 comments) first and 24 second; both by partner 2 (李华, 86 fans).
    private VideoDetailActivity detail;
    private ListView list;

    /**
     * Waits until `inner` is non-null, so the header, the comments and the related rows exist
     * before a test reads them.
     */
    private void open(int row) {
        detail = openVideoFromHome(row).get();
        settle();
        // as on a device, the window gains focus once shown
        detail.getWindow().getDecorView().dispatchWindowFocusChanged(true);
        list = (ListView) detail.findViewById(R.id.video_detail_xlv);
        waitFor(() -> inner() != null);
    }

    /** The adapter VideoDetailView2 builds once both the related videos and the comments came back. */
    private VideoDetailAdapter inner() {
        // The ListView wraps its adapter for headers and footers, so the chain is unwrapped down
        // to the VideoDetailAdapter.
        ListAdapter a = list.getAdapter();
        while (a instanceof WrapperListAdapter) {
            a = ((WrapperListAdapter) a).getWrappedAdapter();
        }
        // It returns null until that adapter has a comment header, which is how `open` knows the
        // list is ready.
        return a instanceof VideoDetailAdapter && ((VideoDetailAdapter) a).getVideoCommentHeaderCount() > 0
                ? (VideoDetailAdapter) a : null;
    }

    /** The list position of the n-th row of the type (VideoDetailAdapter.TYPE_*). */
    private int position(int type, int n) {
        // `n` is counted down only on rows of the wanted type, because `&&` skips `n--` otherwise.
        // So `n` is zero-based: 1 finds the second such row.
        for (int i = 0; i < inner().getCount(); i++) {
            if (inner().getItemViewType(i) == type && n-- == 0) {
                // Adapter indexes leave out the header views, so their count is added to get a
                // list position. If fewer rows match, it returns -1.
                return list.getHeaderViewsCount() + i;
            }
        }
        return -1;
    }

    private View row(int position) {
        int first = list.getFirstVisiblePosition();
        // A position above the first shown row, or below the last one, has no child view.
        View shown = position >= first ? list.getChildAt(position - first) : null;
        // For a row that isn't shown, a fresh detached view is built through the wrapping adapter.
        // Its clicks still reach the listeners.
        return shown != null ? shown : list.getAdapter().getView(position, null, list);
    }

    private View head() {
        // The last header view is the video header, with the title, counts, partner and intro.
        return row(list.getHeaderViewsCount() - 1);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private View commentHeader() {
        return row(position(VideoDetailAdapter.TYPE_COMMENT_HEADER, 0));
    }

    private int count(String table, String field, String value) {
        synchronized (store) {
            return (int) store.rows(table).stream().filter(r -> r.get(field).getAsString().equals(value)).count();
        }
    }

    private int stored(String table, String id, String field) {
        synchronized (store) {
            return store.find(table, id).get(field).getAsInt();
        }
    }

    /** The last ACTION_UPDATE_VIDEO_INFO the detail told the lists. */
    private Bundle told() {
        // Scans every broadcast and keeps the bundle of the last matching one. It returns null if
        // none was sent.
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        Bundle last = null;
        for (Intent i : sent) {
            last = "ACTION_UPDATE_VIDEO_INFO".equals(i.getAction()) ? i.getBundleExtra("KEY_VIDEO_INFO_BUNDLE") : last;
        }
        return last;
    }

    /**
     * Types into the comment header's input, taps submit and settles, so the toast and list
     * changes are in place.
     */
    private void comment(String text) {
        ((EditText) commentHeader().findViewById(R.id.video_comment_input_user_input_tv)).setText(text);
        commentHeader().findViewById(R.id.video_comment_submit_btn).performClick();
        settle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // lays text out in lines
    public void detailShowsTheVideoFoldsTheIntroAndOpensThePartner() throws Exception {
        StringBuilder intro = new StringBuilder();
        // Twelve repeats of a sentence make the intro run past three lines. Native graphics lay it
        // out, so the "more" button shows.
        for (int i = 0; i < 12; i++) {
            intro.append("本讲介绍电子屏幕与儿童视力的关系。");
        }
        synchronized (store) {
            store.find("video", "25").addProperty("intro", intro.toString());
        }
        open(0);
        View head = head();
        assertEquals("电子屏幕与儿童视力", text(head, R.id.video_detail_video_title_tv));
        assertEquals("近视/防控", text(head, R.id.video_detail_video_tags_tv));
        assertEquals("5", text(head, R.id.video_detail_like_tv));
        assertEquals("1", text(head, R.id.video_detail_favourites_tv));
        assertEquals("1", text(head, R.id.video_detail_repost_tv));
        assertEquals("12", text(commentHeader(), R.id.video_comment_comments_count_tv));
        assertEquals("李华", text(head, R.id.partner_info_name_tv));
        assertEquals("86 粉丝", text(head, R.id.partner_fans_count));

        TextView introTv = (TextView) head.findViewById(R.id.video_detail_intro_tv);
        View more = head.findViewById(R.id.video_detail_show_video_intro_ib);
        // The intro starts folded to 3 lines. Each tap on "more" unfolds it or folds it back.
        assertEquals(3, introTv.getMaxLines());
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        assertTrue(introTv.getMaxLines() > 3);
        more.performClick();
        assertEquals(3, introTv.getMaxLines());

        head.findViewById(R.id.partner_info_main_ll).performClick();
        Activity partner = launchNext(detail);
        assertTrue(partner instanceof PartnerDetailActivity2);
        // Opening the partner puts its id "2" in the partner detail map.
        assertEquals("2", app().getPartnerDetailMap().get("id").toString());
        assertTrue(texts(partner.getWindow().getDecorView()).contains("李华"));
    }

    @Test
    public void relatedVideosPageOnAndARowOpensThatVideo() throws Exception {
        synchronized (store) {
            // Adds six copies of video 1 with ids 100 to 105 and distinct titles, which brings the
            // tag matches up to 12 besides the shown video.
            for (int i = 0; i < 6; i++) {
                JsonObject v = store.find("video", "1").deepCopy();
                v.addProperty("id", String.valueOf(100 + i));
                v.addProperty("title", "近视讲座" + i);
                v.addProperty("created_at", "2023010" + i + "100000");
                store.rows("video").add(v);
            }
        }
        open(0);
        // 12 videos match 近视 besides this one: the first page of 10 holds itself, so 9 show with "more"
        assertEquals(9, inner().getVideoCount());
        View last = row(position(VideoDetailAdapter.TYPE_VIDEO_ITEM, 8));
        assertEquals(View.VISIBLE, last.findViewById(R.id.related_video_footer_tv).getVisibility());
        last.findViewById(R.id.related_video_footer_tv).performClick();
        // Tapping the footer of the last row fetches the next page. The wait ends once at least 12
        // rows are in.
        waitFor(() -> inner().getVideoCount() >= 12);
        Set<String> titles = new HashSet<String>();
        for (int i = 0; i < inner().getVideoCount(); i++) {
            titles.add(text(row(position(VideoDetailAdapter.TYPE_VIDEO_ITEM, i)), R.id.related_video_name_tv));
        }
        assertEquals(12, inner().getVideoCount());
        // Twelve distinct titles mean the pages repeat no video and never list the shown one.
        assertEquals(12, titles.size());
        assertFalse(titles.contains("电子屏幕与儿童视力"));

        int position = position(VideoDetailAdapter.TYPE_VIDEO_ITEM, 0);
        String title = text(row(position), R.id.related_video_name_tv);
        // A related row replaces the screen: this detail finishes, and a new one opens with the
        // tapped title.
        list.performItemClick(row(position), position, position);
        assertTrue(detail.isFinishing());
        VideoDetailActivity next = (VideoDetailActivity) launchNext(detail);
        assertEquals(title, ((TextView) next.findViewById(R.id.video_detail_video_title_tv)).getText().toString());
    }

    @Test
    public void aVideoWithCommentsOffShowsItsListWithoutComments() throws Exception {
        open(2); // video 23, whose comments are off
        assertEquals(View.GONE, head().findViewById(R.id.video_detail_loading_container_rl).getVisibility());
        // No comment rows are listed, and the loading area is hidden instead of waiting for
        // comments.
        assertEquals(0, inner().getVideoCommentCount());
    }

    @Test
    public void commentsPageOnArePostedDeletedAndLiked() throws Exception {
        synchronized (store) {
            // alone in its tag: the tag search holds only the shown video itself
            store.find("video", "25").addProperty("tag", "儿童用眼");
        }
        logon();
        open(0);
        // With the tag changed, no related video shows, so the comment rows follow the header
        // directly.
        assertEquals(0, inner().getVideoCount());
        View input = commentHeader().findViewById(R.id.video_detail_comment_container_ll);
        assertEquals(View.VISIBLE, input.getVisibility());
        // The first page holds 10 of the 12 comments. The list's last row loads the other 2.
        assertEquals(10, inner().getVideoCommentCount());
        row(list.getAdapter().getCount() - 1).performClick();
        waitFor(() -> inner().getVideoCommentCount() == 12);
        // Index 11 is the last comment of the second page.
        assertEquals("讲得很清楚，受益匪浅", text(row(position(VideoDetailAdapter.TYPE_COMMENT_ITEM, 11)),
                R.id.video_comment_text_tv));

        // The padded text is stored trimmed. The comment count goes from 12 to 13 in the store,
        // the header and the detail map, and the new comment is listed first.
        comment("  视频很清楚，谢谢医生  ");
        assertEquals("评论发表成功", lastToast());
        assertEquals(1, count("video_comment", "text", "视频很清楚，谢谢医生"));
        assertEquals(13, stored("video", "25", "comments_count"));
        int top = position(VideoDetailAdapter.TYPE_COMMENT_ITEM, 0);
        assertEquals("视频很清楚，谢谢医生", text(row(top), R.id.video_comment_text_tv));
        assertEquals("13", text(commentHeader(), R.id.video_comment_comments_count_tv));
        assertEquals(13, app().getVideoDetailMap().get("comments_count"));

        // An item tap on the user's own comment opens the dialog that offers deleting it.
        list.performItemClick(row(top), top, top);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_delete_comment_tv).performClick();
        settle();
        assertEquals("评论已删除", lastToast());
        assertEquals(0, count("video_comment", "text", "视频很清楚，谢谢医生"));
        assertEquals(12, stored("video", "25", "comments_count"));
        assertEquals("12", text(commentHeader(), R.id.video_comment_comments_count_tv));
        // After the delete the count is back to 12, and the former second comment moves up to the
        // top row.
        assertEquals("第二部分讲得特别好", text(row(top), R.id.video_comment_text_tv));

        // comment 11 is another user's, with 3 likes
        int second = position(VideoDetailAdapter.TYPE_COMMENT_ITEM, 1);
        View other = row(second);
        View likes = other.findViewById(R.id.video_comment_likes_count_ll);
        likes.performClick();
        // Liking raises the stored count from 3 to 4, and a second tap brings it back to 3. The
        // app records whether the user liked the comment.
        waitFor(() -> stored("video_comment", "11", "likes_count") == 4);
        assertEquals("4", text(other, R.id.video_comment_likes_count_tv));
        assertTrue(app().isVideoCommentLikes("11"));
        likes.performClick();
        waitFor(() -> stored("video_comment", "11", "likes_count") == 3);
        assertEquals("3", text(other, R.id.video_comment_likes_count_tv));
        assertFalse(app().isVideoCommentLikes("11"));
        // an item tap on another user's comment offers no deleting
        Dialog before = ShadowDialog.getLatestDialog();
        list.performItemClick(other, second, second);
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void likeAndFavouriteAreMarkedCountedToldAndUndone() throws Exception {
        logon();
        // Video 24 starts with 3 likes and 4 favourites. Each tap moves its count by one and adds
        // or removes the user's join row.
        open(1);
        View head = head();
        head.findViewById(R.id.video_detail_like_rl).performClick();
        head.findViewById(R.id.video_detail_favourites_rl).performClick();
        waitFor(() -> stored("video", "24", "likes_count") == 4 && stored("video", "24", "favourites_count") == 5);
        assertEquals(1, count("video_like", "video_id", "24"));
        assertEquals(1, count("video_favourite", "video_id", "24"));
        assertEquals("4", text(head, R.id.video_detail_like_tv));
        assertEquals("5", text(head, R.id.video_detail_favourites_tv));
        assertTrue(app().isVideoHasLikes("24", false));
        assertTrue(app().isVideoHasFavoured("24", false));
        assertTrue(app().isHasNewVideoFavourite());
        // The broadcast tells the lists the new counts for video 24.
        assertEquals("24", told().getString("video_id"));
        assertEquals(4, told().getInt("likes_count"));
        assertEquals(5, told().getInt("favourites_count"));

        // Tapping both again undoes them: the counts and join rows go back, and a new broadcast
        // carries the lower like count.
        head.findViewById(R.id.video_detail_like_rl).performClick();
        head.findViewById(R.id.video_detail_favourites_rl).performClick();
        waitFor(() -> stored("video", "24", "likes_count") == 3 && stored("video", "24", "favourites_count") == 4);
        assertEquals(0, count("video_like", "video_id", "24"));
        assertEquals(0, count("video_favourite", "video_id", "24"));
        assertEquals("3", text(head, R.id.video_detail_like_tv));
        assertEquals("4", text(head, R.id.video_detail_favourites_tv));
        assertFalse(app().isVideoHasLikes("24", true));
        assertFalse(app().isVideoHasFavoured("24", true));
        assertEquals(3, told().getInt("likes_count"));
        assertEquals(4, app().getVideoDetailMap().get("favourites_count"));
    }

    @Test
    public void shareRecordsTheRepostAndRaisesTheCount() throws Exception {
        logon();
        open(1);
        head().findViewById(R.id.video_detail_repost_rl).performClick();
        // Sharing records one repost row for user "1" and raises the count from 0 to 1, both on
        // screen and in the broadcast.
        waitFor(() -> stored("video", "24", "reposts_count") == 1);
        assertEquals(1, count("video_repost", "user_id", "1"));
        assertEquals("1", text(head(), R.id.video_detail_repost_tv));
        assertEquals(1, told().getInt("reposts_count"));
    }

    @Test
    public void followAndConfirmedUnfollowMoveTheFollowerCount() throws Exception {
        logon();
        open(1);
        View follow = head().findViewById(R.id.follow_partner_btn);
        // Following raises the partner's followers from 86 to 87 and turns the button into the
        // unfollow label.
        follow.performClick();
        settle();
        assertEquals("关注成功", lastToast());
        assertEquals(87, stored("partner", "2", "follows_count"));
        assertEquals("87 粉丝", text(head(), R.id.partner_fans_count));
        assertEquals("取消关注", ((TextView) follow).getText().toString());
        assertTrue(app().isPartnerHasFollow("2", false));
        assertEquals(87, told().getInt("follows_count"));

        // Unfollowing asks first. Only the confirm button brings the count back to 86 and removes
        // the follow row.
        follow.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("确定取消对该专家的关注？", text(confirm.getWindow().getDecorView(), R.id.message));
        confirm.findViewById(R.id.positiveButton).performClick();
        settle();
        assertEquals("已取消关注", lastToast());
        assertEquals(86, stored("partner", "2", "follows_count"));
        assertEquals(0, count("partner_follow", "partner_id", "2"));
        assertEquals("86 粉丝", text(head(), R.id.partner_fans_count));
        assertFalse(app().isPartnerHasFollow("2", true));
    }

    @Test
    public void commentChecksStopThePostWithTheCodesMessage() throws Exception {
        open(0);
        comment("这是一条评论");
        assertEquals("登录后才能发表评论", lastToast());
        // The screen is closed before `logon` and `open`, because each `open` starts a new detail
        // screen from home.
        detail.finish();

        logon();
        open(0);
        // Blank text is refused as empty, which implies it is trimmed before the check.
        comment("   ");
        assertEquals("评论内容不能为空", lastToast());
        StringBuilder longText = new StringBuilder();
        // 141 characters is one over the limit of the comment input.
        for (int i = 0; i < 141; i++) {
            longText.append('字');
        }
        comment(longText.toString());
        assertEquals("评论字数不符合要求", lastToast());
        // After `network(-1)` the post is refused with the no-network toast. The comment count of
        // video 25 stays at 12, so none of the refused posts reached the store.
        network(-1);
        comment("这是一条评论");
        assertEquals("网络不可用，无法发表评论", lastToast());
        assertEquals(12, count("video_comment", "video_id", "25"));
    }

    @Test
    public void togglesNeedTheUserAndTheNetwork() throws Exception {
        // A guest's taps only toast; a second screen is opened after `logon` for the offline
        // checks.
        open(1);
        View head = head();
        head.findViewById(R.id.video_detail_like_rl).performClick();
        assertEquals("登录后才能点赞", lastToast());
        head.findViewById(R.id.video_detail_favourites_rl).performClick();
        assertEquals("登录后才能收藏", lastToast());
        head.findViewById(R.id.follow_partner_btn).performClick();
        assertEquals("关注失败，请登录后重试", lastToast());
        detail.finish();

        logon();
        open(1);
        head = head();
        // Offline, like and favourite are refused at once. Counts and rows stay as they were, and
        // no update broadcast is sent at all.
        network(-1);
        head.findViewById(R.id.video_detail_like_rl).performClick();
        assertEquals("网络不可用，无法点赞", lastToast());
        head.findViewById(R.id.video_detail_favourites_rl).performClick();
        assertEquals("网络不可用，无法收藏", lastToast());
        settle();
        assertEquals("3", text(head, R.id.video_detail_like_tv));
        assertEquals(3, stored("video", "24", "likes_count"));
        assertEquals(0, count("video_favourite", "video_id", "24"));
        assertNull(told());
    }
}
