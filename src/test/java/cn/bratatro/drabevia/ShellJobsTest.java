/*
 * Drives the app's shell screens through real activities under Robolectric: splash prefetch and
 * hand-off to home, drawer navigation and the double-Back exit, update offers, forced update and
 * installer hand-off, About us, system settings and feedback. The tests share AppTestBase's
 * `store` rows, which the app's requests read and write, and they check results by polling with
 * `waitFor` or by running `settle`. The helpers build on each other: `startHome` must run first
 * because `section`, `drawer`, `back` and `openFeedback` all read `home`. Test-thread edits to
 * `store` are made inside `synchronized (store)` so they don't interleave with requests still
 * running.
 */
package cn.bratatro.drabevia;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;

import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;

import cn.bratatro.common.activity.SimpleWebViewActivity;
import cn.bratatro.common.component.BasicDialog;
import cn.bratatro.common.geo.Address;
import cn.bratatro.common.util.FileUtil;
import cn.bratatro.common.util.MemorySizeUtil;
import cn.bratatro.drabevia.activity.AttachFilesActivity;
import cn.bratatro.drabevia.activity.FeedbackActivity;
import cn.bratatro.drabevia.activity.ForceUpdateActivity;
import cn.bratatro.drabevia.activity.HomeActivity;
import cn.bratatro.drabevia.activity.WelcomeActivity;
import cn.bratatro.drabevia.fragment.AboutUsFragment;
import cn.bratatro.drabevia.fragment.IndividualCenterFragment;
import cn.bratatro.drabevia.fragment.KSCircleFragment;
import cn.bratatro.drabevia.fragment.PartnerFragment;
import cn.bratatro.drabevia.fragment.SystemSettingFragment;
import cn.bratatro.drabevia.fragment.VideoHomeFragment;

import com.drabevia.android.app.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Splash, drawer and Back, version check and forced update, About us, settings, feedback. */
public class ShellJobsTest extends AppTestBase {

    /**
     * Kept beside `home` so a test can drive the lifecycle again, as the declined-offer test does
     * with pause, stop, restart and resume.
     */
    private ActivityController<HomeActivity> homeController;
    private HomeActivity home;

    /**
     * Every helper that reads `home` needs this to have run first in the test.
     */
    private void startHome() {
        homeController = startApp();
        home = homeController.get();
    }

    /**
     * The fragment in the container that the drawer rows swap. Tests read it right after `drawer`,
     * so it is the section just chosen.
     */
    private Fragment section() {
        return home.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * The click alone may leave the fragment transaction and toolbar title pending. `settle` lets
     * them apply before the caller asserts.
     */
    private void drawer(int rowId) {
        home.findViewById(rowId).performClick();
        settle();
    }

    @Test
    public void splashPrefetchesUploadsTheLocationAndOpensHome() {
        // Log on first: the address upload below is checked on the row of `getUserId_2`.
        logon();
        // The place GeoService found and stored last time.
        Address address = new Address();
        address.setLocationName("北京市东城区");
        address.setProvince("北京市");
        address.setCity("北京市");
        address.setLatitude(39.9);
        address.setLongitude(116.4);
        // The splash uploads this stored address. Its location name and latitude are later read
        // back from the user row.
        app().setLatestAddress(address);
        // One watch-history row with id "3", put in through the content provider. The splash is
        // expected to load it as the view-record list `["3"]`.
        ContentValues watched = new ContentValues();
        watched.put("id", "3");
        watched.put("create_record_time", "20240101100000");
        app().getContentResolver().insert(Uri.parse("content://cn.bratatro.drabevia.provider.UserVideoDatabaseProvider/history"), watched);

        // Back while the animation plays is swallowed; the animation runs on to the home screen.
        ActivityController<WelcomeActivity> splash = Robolectric.buildActivity(WelcomeActivity.class).create().start().resume();
        WelcomeActivity welcome = splash.get();
        // `true` means the splash consumed Back, and `isFinishing` staying false shows it did not
        // close.
        assertTrue(welcome.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(welcome.isFinishing());
        splash.visible();
        // The prefetch is done only when both category lists are loaded and the address upload is
        // flagged. Each is checked against the store below.
        waitFor(() -> app().getVideoDeptList() != null && app().getPartnerDeptList() != null && app().isLogonUserAddressUpload());
        // Categories of type 1 fill the video list and those of type 2 fill the partner list, so
        // each size must equal that type's row count.
        assertEquals(store.rows("category").stream().filter(c -> c.get("type").getAsInt() == 1).count(), app().getVideoDeptList().size());
        assertEquals(store.rows("category").stream().filter(c -> c.get("type").getAsInt() == 2).count(), app().getPartnerDeptList().size());
        assertEquals(Collections.singletonList("3"), app().getVideoViewRecordList());
        JsonObject user = store.find("user", app().getUserId_2());
        assertEquals("北京市东城区", user.get("location_name").getAsString());
        assertEquals(39.9, user.get("latitude").getAsDouble(), 1e-9);

        waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // `assertEquals` on the whole flag set means home starts in a cleared new task with no
        // other flags.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertTrue(welcome.isFinishing());
        // A scale of 1 (within 0.01) shows the logo animation reached its end before home was
        // started.
        assertEquals(1f, welcome.findViewById(R.id.logo_welcome_iv).getScaleX(), 0.01f);
    }

    @Test
    public void drawerShowsEachSectionAndBackReturnsHomeThenCloses() {
        startHome();
        Toolbar toolbar = home.findViewById(R.id.toolbar_home);
        assertTrue(section() instanceof VideoHomeFragment);
        assertTrue(texts(toolbar).contains("首页"));
        // Three parallel arrays: row `i` must open `sections[i]` with title `titles[i]`, so their
        // order must match.
        int[] rows = {R.id.drawer_menu_partner_container_rl, R.id.drawer_menu_ks_circle_container_rl,
                R.id.drawer_menu_individual_center_container_rl, R.id.drawer_menu_about_us_container_rl,
                R.id.drawer_menu_system_setting_container_rl};
        Class<?>[] sections = {PartnerFragment.class, KSCircleFragment.class, IndividualCenterFragment.class,
                AboutUsFragment.class, SystemSettingFragment.class};
        String[] titles = {"专家机构", "康视圈", "个人中心", "关于我们", "系统设置"};
        for (int i = 0; i < rows.length; i++) {
            drawer(rows[i]);
            assertTrue(sections[i].isInstance(section()));
            assertTrue(texts(toolbar).contains(titles[i]));
            // The drawer marks the row of the current section as selected.
            assertTrue(home.findViewById(rows[i]).isSelected());
        }

        // Back from a section other than home returns to the video home page instead of warning.
        back();
        assertTrue(section() instanceof VideoHomeFragment);
        assertTrue(texts(toolbar).contains("首页"));
        assertFalse(home.isFinishing());
        // The first Back on the home page only warns (the harmless mistake); the second closes the app.
        back();
        assertEquals("再按一次退出程序", lastToast());
        assertFalse(home.isFinishing());
        back();
        assertTrue(home.isFinishing());
        // Exiting finishes every activity in the app's queue, not only home.
        for (Activity activity : app().getActivityQueue()) {
            assertTrue(activity.isFinishing());
        }
    }

    /**
     * Sends both halves of a key press, so code that reacts to either the down or the up event
     * sees it. `settle` then lets any fragment change or toast take effect.
     */
    private void back() {
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }

    /**
     * Builds a version row for code `N` and adds it under the store lock. For example, 2 gives id
     * "2", version name "2.0" and uri "files/app/drabevia-2.apk". It returns the row so a test can
     * edit it later, as the failed-download test does with `uri`.
     */
    private JsonObject addVersion(int code) {
        JsonObject version = new JsonObject();
        version.addProperty("id", String.valueOf(code));
        version.addProperty("name", "康视");
        version.addProperty("package_name", "com.drabevia.android.app");
        version.addProperty("version_name", code + ".0");
        version.addProperty("version_code", code);
        version.addProperty("uri", "files/app/drabevia-" + code + ".apk");
        version.addProperty("version_desc", "修复若干问题");
        version.addProperty("created_at", "2024060" + code + "100000");
        synchronized (store) {
            store.rows("version").add(version);
        }
        return version;
    }

    /** Waits for the updater to hand the downloaded package to the installer; returns the package. */
    private File installed() {
        // The installer is started from the application, so the app's shadow is polled, not an
        // activity's. Taking the intent also clears it for the next call.
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent install = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The package goes to the installer as a content URI of the app's FileProvider. Without
        // the read-grant flag the installer could not open it.
        assertEquals("com.drabevia.android.app.fileprovider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Rebuilds the file path from the URI's last segment inside the external cache's "update"
        // folder. That assumes the provider maps to that folder.
        File apk = new File(new File(app().getExternalCacheDir(), "update"), install.getData().getLastPathSegment());
        // The whole download must be on disk: exactly 64 * 1024 = 65536 bytes.
        assertEquals(64 * 1024, apk.length());
        // The downloading flag must already be cleared when the installer is started.
        assertFalse(app().isUpdateDownloading());
        return apk;
    }

    @Test
    public void newerVersionIsOfferedAndDownloadsTheSameIsUpToDate() throws Exception {
        // Version 2 is newer than the running app, which About us shows as "1.0", so starting home
        // opens the offer dialog.
        addVersion(2);
        startHome();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        // The offer text puts the version name and its description on two lines.
        assertTrue(texts(offer.getWindow().getDecorView()).contains("发现新版本 2.0\n修复若干问题"));
        offer.findViewById(R.id.positiveButton).performClick();
        assertEquals("开始下载新版本", lastToast());
        // The file name ends in "_<version name>_<version code>.apk", which for version 2 is
        // "_2.0_2.apk".
        assertTrue(installed().getName().endsWith("_2.0_2.apk"));

        // About us' button: offered again; a second tap while it downloads (the harmless mistake) only tells.
        drawer(R.id.drawer_menu_about_us_container_rl);
        View check = section().getView().findViewById(R.id.about_us_check_update_btn);
        check.performClick();
        // The manual check is asynchronous. Wait until a BasicDialog other than the first offer is
        // the latest dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof BasicDialog && ShadowDialog.getLatestDialog() != offer);
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        // Tapping again while that download runs starts no second download.
        check.performClick();
        assertEquals("新版本正在下载中", lastToast());
        // Consumes the installer intent of the second download, which must also complete.
        installed();

        synchronized (store) {
            // Removes the last row added, version 2, so the next check finds nothing newer.
            store.rows("version").remove(store.rows("version").size() - 1);
        }
        check.performClick();
        waitFor(() -> "当前已是最新版本".equals(lastToast()));
    }

    @Test
    public void forcedUpdateHoldsTheSplashAndDownloadsTheLatestVersion() throws Exception {
        addVersion(2);
        // A minimum version code of 2 is above the running app's, so the splash routes to
        // ForceUpdateActivity instead of home.
        store.setMinVersionCode(2);
        WelcomeActivity welcome = launch(WelcomeActivity.class);
        waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        // Creates the activity the splash just asked for.
        ForceUpdateActivity force = (ForceUpdateActivity) launchNext(welcome);
        settle();
        // The splash is held: it stays open and starts nothing else while the forced-update screen
        // decides.
        assertFalse(welcome.isFinishing());
        assertNull(shadowOf(welcome).peekNextStartedActivity());
        assertEquals("当前版本已停止使用，请更新到最新版本", ((TextView) force.findViewById(R.id.message)).getText().toString());
        // Back does not leave the dialog.
        assertTrue(force.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(force.isFinishing());

        // Accepting closes both the dialog screen and the splash, and the latest version goes on
        // to the installer.
        force.findViewById(R.id.positiveButton).performClick();
        assertTrue(force.isFinishing());
        assertTrue(welcome.isFinishing());
        assertTrue(installed().getName().endsWith("_2.0_2.apk"));
    }

    @Test
    public void aboutUsShowsTheVersionTheInfoAndTheWeiboPage() throws Exception {
        startHome();
        drawer(R.id.drawer_menu_about_us_container_rl);
        View page = section().getView();
        assertEquals("1.0", ((TextView) page.findViewById(R.id.about_us_app_version_name_tv)).getText().toString());
        View info = page.findViewById(R.id.about_us_info_tv);
        assertEquals(View.GONE, info.getVisibility());
        // The same text toggles the info between GONE and VISIBLE on each tap.
        page.findViewById(R.id.about_us_show_info_tv).performClick();
        assertEquals(View.VISIBLE, info.getVisibility());
        page.findViewById(R.id.about_us_show_info_tv).performClick();
        assertEquals(View.GONE, info.getVisibility());

        // Checking while up to date (the harmless mistake) says so.
        page.findViewById(R.id.about_us_check_update_btn).performClick();
        waitFor(() -> "当前已是最新版本".equals(lastToast()));

        page.findViewById(R.id.our_weibo_tv).performClick();
        // The Weibo link opens SimpleWebViewActivity. Its WebView is the first child of the
        // content view, which is where the loaded URL is read.
        Activity web = launchNext(home);
        assertTrue(web instanceof SimpleWebViewActivity);
        assertEquals("关于我们", web.getTitle().toString());
        assertEquals("http://weibo.com/sampleaccount?wvr=5",
                shadowOf((WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl());
    }

    @Test
    public void systemSettingsKeepTheChoicesAndClearThePictureCache() throws Exception {
        startHome();
        // A picture the image loader has cached: the page must count it.
        File picture = ImageLoader.getInstance().getDiscCache().get("http://example.com/poster.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(new byte[3 * 1024]);
        }
        drawer(R.id.drawer_menu_system_setting_container_rl);
        View page = section().getView();
        TextView location = page.findViewById(R.id.system_setting_offline_video_location_tv);
        TextView cacheSize = page.findViewById(R.id.system_setting_pictures_memory_size_tv);
        assertEquals("自动选择", location.getText().toString());
        // The expected text is worked out the same way: the cache folder's size, formatted by
        // `MemorySizeUtil.tranSizeUnit`.
        assertEquals(MemorySizeUtil.tranSizeUnit(FileUtil.getDirSize(picture.getParentFile())), cacheSize.getText().toString());

        page.findViewById(R.id.system_setting_offline_video_location_container_rl).performClick();
        Dialog choice = ShadowDialog.getLatestDialog();
        // Choosing the phone-storage row closes the dialog, updates the label and stores location
        // 2.
        choice.findViewById(R.id.dialog_system_setting_video_location_rom_ll).performClick();
        assertFalse(choice.isShowing());
        assertEquals("手机存储", location.getText().toString());
        assertEquals(2, app().getVideoDownloadLocation());

        View autoDownload = page.findViewById(R.id.system_setting_auto_download_container_rl);
        // Three taps go on, off, on, and each one toasts the new state, so auto download ends up
        // enabled.
        autoDownload.performClick();
        assertEquals("已开启自动下载", lastToast());
        // Tapped twice by mistake: turned off again, and told so.
        autoDownload.performClick();
        assertEquals("已关闭自动下载", lastToast());
        autoDownload.performClick();
        assertTrue(app().isDownloadVideoAuto());
        // A single tap turns the mobile-network reminder on, which the app keeps as
        // `isOnlyOpenWiFi` being true.
        page.findViewById(R.id.system_setting_open_mobile_network_container_rl).performClick();
        assertEquals("已开启使用移动网络播放前提醒", lastToast());
        assertTrue(app().isOnlyOpenWiFi());

        // Clearing deletes the cached file and resets the shown size to "0B".
        page.findViewById(R.id.system_setting_clear_pictures_cache_container_rl).performClick();
        assertEquals("图片缓存已清除", lastToast());
        assertEquals("0B", cacheSize.getText().toString());
        assertFalse(picture.exists());

        // The page shows the kept choices when it is opened again.
        drawer(R.id.drawer_menu_about_us_container_rl);
        drawer(R.id.drawer_menu_system_setting_container_rl);
        page = section().getView();
        assertEquals("手机存储", ((TextView) page.findViewById(R.id.system_setting_offline_video_location_tv)).getText().toString());
        assertTrue(((CheckBox) page.findViewById(R.id.system_setting_auto_download_selection_cb)).isChecked());
        assertTrue(((CheckBox) page.findViewById(R.id.system_setting_open_mobile_network_selection_cb)).isChecked());
    }

    /**
     * The content URI returned as the picked image in `pickPhoto`.
     */
    private static final Uri PHOTO = Uri.parse("content://media/external/images/media/1");

    /** Opens the feedback screen from the personal centre. */
    private FeedbackActivity openFeedback() throws Exception {
        // A real 40x30 PNG is written and registered with `inGallery` before home starts, so the
        // picked URI has an image behind it.
        File photo = new File(app().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        inGallery(photo);
        startHome();
        drawer(R.id.drawer_menu_individual_center_container_rl);
        // Feedback is opened from a row of the personal-centre section.
        section().getView().findViewById(R.id.feedback_contains_rl).performClick();
        return (FeedbackActivity) launchNext(home);
    }

    /** Picks the gallery's photo from the feedback screen's menu. */
    private void pickPhoto(FeedbackActivity feedback) {
        tapMenu(feedback, R.id.menu_take_photo);
        // The photo menu item starts an ACTION_PICK for a result. The test answers it with `PHOTO`
        // and RESULT_OK, and the attachment area must then show.
        ShadowActivity.IntentForResult pick = shadowOf(feedback).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(feedback).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(PHOTO));
        assertEquals(View.VISIBLE, feedback.findViewById(R.id.feedback_attach_rl).getVisibility());
    }

    /** Opens the attached photo in the viewer, deletes it there and returns to the feedback screen. */
    private void removePhoto(FeedbackActivity feedback) {
        feedback.findViewById(R.id.feedback_attach_iv).performClick();
        // Tapping the thumbnail starts the viewer for a result. The viewer is then launched by
        // hand from that same intent.
        ShadowActivity.IntentForResult view = shadowOf(feedback).getNextStartedActivityForResult();
        AttachFilesActivity viewer = launch(AttachFilesActivity.class, view.intent);
        ViewPager pager = viewer.findViewById(R.id.attach_files_vpi);
        // Waits until the pager holds one page whose image is a decoded bitmap, so the delete acts
        // on the loaded photo.
        waitFor(() -> pager.getChildCount() == 1 && ((ImageView) pager.findViewById(R.id.attach_pager_item_image_ivgs))
                .getDrawable() instanceof BitmapDrawable);
        viewer.findViewById(R.id.menu_item_delete).performClick();
        assertTrue(viewer.isFinishing());
        // The viewer's result code is handed back with no data, and the feedback screen hides the
        // attachment.
        shadowOf(feedback).receiveResult(view.intent, shadowOf(viewer).getResultCode(), null);
        assertEquals(View.GONE, feedback.findViewById(R.id.feedback_attach_rl).getVisibility());
    }

    @Test
    public void feedbackWithAPhotoIsSent() throws Exception {
        logon();
        FeedbackActivity feedback = openFeedback();
        // When logged on, the contact field is hidden, and the sent row takes the telephone from
        // the user.
        assertEquals(View.GONE, feedback.findViewById(R.id.feedback_user_contact_container_rl).getVisibility());
        MenuItem send = shadowOf(feedback).getOptionsMenu().findItem(R.id.menu_send);
        // Send stays disabled while the content is empty.
        assertFalse(send.isEnabled());

        // The photo is viewed and removed, then picked again.
        pickPhoto(feedback);
        removePhoto(feedback);
        pickPhoto(feedback);

        // Over 140 characters (the harmless mistake): marked, and refused on sending.
        EditText content = feedback.findViewById(R.id.feedback_content_et);
        // Builds 141 characters, one over the 140 limit, by replacing the NUL characters of a
        // fresh array.
        content.setText(new String(new char[141]).replace('\0', '看'));
        settle();
        assertNotNull(content.getError());
        // Too-long text still enables Send: the error mark shows at once, but the refusal comes
        // only when sending.
        assertTrue(send.isEnabled());
        tapMenu(feedback, R.id.menu_send);
        assertEquals("反馈内容过长，最多可输入140个字", lastToast());

        content.setText("视频播放时偶尔卡顿");
        tapMenu(feedback, R.id.menu_send);
        waitFor(feedback::isFinishing);
        JsonObject row = store.rows("feedback").get(store.rows("feedback").size() - 1);
        assertEquals("视频播放时偶尔卡顿", row.get("content").getAsString());
        assertEquals(app().getUserId_2(), row.get("user_id").getAsString());
        assertEquals("13800000001", row.get("telephone").getAsString());
        // The uploaded picture is stored under "files/upload/" with a numeric name and a .png
        // extension.
        assertTrue(row.getAsJsonArray("pictures").get(0).getAsString().matches("files/upload/\\d+\\.png"));
        assertEquals("提交成功", lastToast());
    }

    // ---- the rules and error paths the jobs rest on ----

    /** Draws the home screen frame by frame for a while, which moves the drawer as the device would. */
    private void frames() {
        // The canvas is sized to the decor view. 40 draws with 16 ms of main-looper time after
        // each give about 640 ms for the drawer to move.
        View decor = home.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 40; i++) {
            decor.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    @Test
    public void toolbarButtonOpensTheDrawerAndASlowSecondBackOnlyWarnsAgain() throws Exception {
        startHome();
        Toolbar toolbar = home.findViewById(R.id.toolbar_home);
        View drawerView = home.findViewById(R.id.navigation_drawer);
        DrawerLayout drawerLayout = home.findViewById(R.id.drawer_layout);
        // Clicks every ImageButton child of the toolbar. The navigation button that opens the
        // drawer is one of them.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        settle();
        frames();
        assertTrue(drawerLayout.isDrawerOpen(drawerView));
        drawer(R.id.drawer_menu_partner_container_rl);
        frames();
        // Choosing a drawer row also closes the drawer.
        assertFalse(drawerLayout.isDrawerVisible(drawerView));

        // The first Back returns from the partner section to home, and the second only warns.
        back();
        back();
        Thread.sleep(2100); // the app reads the wall clock
        // After the 2.1 s gap the exit window has passed, so this Back warns again instead of
        // exiting.
        back();
        assertFalse(home.isFinishing());
        // Two warnings in total. The fourth Back falls inside the new window and exits.
        assertEquals(2, ShadowToast.shownToastCount());
        back();
        assertTrue(home.isFinishing());
    }

    /**
     * Counts the BasicDialogs shown so far; in these tests those are the update offers.
     */
    private long offers() {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof BasicDialog).count();
    }

    @Test
    public void aDeclinedOfferDownloadsNothingChecksWaitAMinuteAndForADownloadAndFailuresAreTold() {
        JsonObject version = addVersion(2);
        startHome();
        assertEquals(1, offers());
        Dialog offer = ShadowDialog.getLatestDialog();
        // Declining dismisses the offer, and no download or installer intent follows.
        offer.findViewById(R.id.negativeButton).performClick();
        settle();
        assertFalse(offer.isShowing());
        assertFalse(app().isUpdateDownloading());
        assertNull(shadowOf(app()).peekNextStartedActivity());
        // Back on the home screen within the minute, or while an update downloads: no new check.
        homeController.pause().stop().restart().start().resume();
        settle();
        // An epoch trigger time puts the last check more than a minute back. The downloading flag
        // alone must then still block a new check.
        app().setUpdateTriggerTime(new Date(0));
        app().setUpdateDownloading(true);
        homeController.pause().stop().restart().start().resume();
        settle();
        assertEquals(1, offers());
        app().setUpdateDownloading(false);

        // The file is gone when the user asks again: the download fails.
        drawer(R.id.drawer_menu_about_us_container_rl);
        View check = section().getView().findViewById(R.id.about_us_check_update_btn);
        check.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof BasicDialog && ShadowDialog.getLatestDialog() != offer);
        synchronized (store) {
            // The URI is changed after the offer appears but before it is accepted, so the
            // download asks for a missing file and fails.
            version.addProperty("uri", "files/app/removed.apk");
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        waitFor(() -> !app().isUpdateDownloading());
        assertEquals(app().getString(R.string.app_updater_download_failure), lastToast());

        synchronized (store) {
            // With no versions at all, the manual check fails. Only the home offer and the About
            // us offer were ever shown.
            store.rows("version").clear();
        }
        check.performClick();
        waitFor(() -> "检查更新失败，请稍后重试".equals(lastToast()));
        assertEquals(2, offers());
    }

    @Test
    public void forcedUpdateOpensOnceAndItsButtonsCoverDownloadsAndAMissingPackage() throws Exception {
        // No version rows, yet a minimum code of 2: the forced-update screen is still shown, and
        // only once.
        synchronized (store) {
            store.rows("version").clear();
        }
        store.setMinVersionCode(2);
        WelcomeActivity welcome = launch(WelcomeActivity.class);
        waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        Intent shown = shadowOf(welcome).getNextStartedActivity();
        settle();
        assertEquals(ForceUpdateActivity.class.getName(), shown.getComponent().getClassName());
        assertNull(shadowOf(welcome).peekNextStartedActivity());

        // The same captured intent is launched several times, to try each button from a fresh
        // screen.
        ForceUpdateActivity force = launch(ForceUpdateActivity.class, shown);
        force.findViewById(R.id.positiveButton).performClick();
        // With no version to fetch, accepting reports failure, closes both screens and starts no
        // download.
        assertEquals("更新失败，请检查网络设置。", lastToast());
        assertTrue(force.isFinishing() && welcome.isFinishing());
        assertFalse(app().isUpdateDownloading());

        // With a download already flagged, accepting only tells the user to wait.
        app().setUpdateDownloading(true);
        force = launch(ForceUpdateActivity.class, shown);
        force.findViewById(R.id.positiveButton).performClick();
        assertEquals("新版本下载中，请稍后", lastToast());
        // Exit while an update downloads only closes the screens, so the download goes on.
        force = launch(ForceUpdateActivity.class, shown);
        force.findViewById(R.id.negativeButton).performClick();
        assertTrue(force.isFinishing());
    }

    @Test
    public void feedbackChecksContactAndContentAndSendsNoRemovedPhoto() throws Exception {
        // Not logged on, so the contact field shows and has to be checked.
        FeedbackActivity feedback = openFeedback();
        EditText contact = feedback.findViewById(R.id.feedback_user_contact_et);
        EditText content = feedback.findViewById(R.id.feedback_content_et);
        assertTrue(contact.isShown());
        contact.setText("明亮眼睛");
        // Send is enabled by the contact text alone. The contact format is checked first, then the
        // content.
        assertTrue(shadowOf(feedback).getOptionsMenu().findItem(R.id.menu_send).isEnabled());
        tapMenu(feedback, R.id.menu_send);
        assertEquals("请输入正确的手机号码或邮箱", lastToast());
        contact.setText("reader@example.com");
        tapMenu(feedback, R.id.menu_send);
        assertEquals("反馈内容不能为空", lastToast());

        pickPhoto(feedback);
        removePhoto(feedback);
        // Blank text passes the screen's checks; the server's refusal is shown and the screen stays.
        content.setText("   ");
        tapMenu(feedback, R.id.menu_send);
        waitFor(() -> "内容不能为空".equals(lastToast()));
        assertFalse(feedback.isFinishing());
        content.setText("希望增加夜间模式");
        tapMenu(feedback, R.id.menu_send);
        waitFor(feedback::isFinishing);
        JsonObject row = store.rows("feedback").get(store.rows("feedback").size() - 1);
        assertEquals("reader@example.com", row.get("email").getAsString());
        // A guest's feedback carries the email only: no telephone, no user id, and no pictures,
        // since the photo was removed.
        assertFalse(row.has("telephone") || row.has("user_id") || row.has("pictures"));
    }
}
