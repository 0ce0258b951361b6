/*
 * Drives the account screens end to end under Robolectric. Each test starts the app, taps the home
 * drawer's header, types into views and clicks them on the logon, register, password-reset,
 * settings and change-password screens, then checks toasts, the drawer name and the rows the
 * backend store keeps. The helpers share homeController, home and logonIntent within one test.
 * tapDrawerHeader records the request the header started, so backHome can hand the logon screen's
 * result back to the home screen under it, as the system would. user() reads the store's user
 * rows, and backendLogon asks the store's logon route directly so a test can check a password
 * without the UI.
 */
package cn.bratatro.drabevia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.bratatro.drabevia.activity.HomeActivity;
import cn.bratatro.drabevia.activity.LogonAndRegisterActivity;
import cn.bratatro.drabevia.activity.UserInfoUpdateActivity;
import cn.bratatro.drabevia.activity.UserSettingActivity;
import cn.bratatro.drabevia.fragment.LogonFragment;

import com.drabevia.android.app.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account jobs run from the app's start against the backend stand-in: logon, Weibo and QQ
 * sign-in, register, forgotten password, user settings, log out and change password.
 */
public class AccountJobsTest extends AppTestBase {

    /**
     * Texts the subscribed-videos tab shows: the first while nobody is logged on, the second when
     * the logged-on user subscribes to nothing. Tests look for them among the tab's texts to tell
     * which state the list has reached.
     */
    private static final String SUBSCRIBED_LOGGED_OFF = "需登录才能看到我关注的视频";
    private static final String SUBSCRIBED_NONE = "暂无订阅视频，快去订阅吧";

    /**
     * Set by startHome and kept for the whole test; the helpers pause, stop, restart and resume
     * the home screen through it while other screens run on top.
     */
    private ActivityController<HomeActivity> homeController;
    private HomeActivity home;
    /**
     * The request the drawer header started for a result, kept so backHome can deliver the logon
     * screen's result against the same intent. When a tap starts nothing for a result, the value
     * from an earlier tap stays.
     */
    private Intent logonIntent;

    /** Starts the app from its launcher screen and shows the "my subscriptions" tab of the home page. */
    private void startHome() {
        // startApp goes through the launcher screen and hands back the controller of the home
        // screen it reaches.
        homeController = startApp();
        home = homeController.get();
        ((ViewPager) home.findViewById(R.id.video_vp)).setCurrentItem(0);
        // Waits until the tab shows one of its two states, already logged on or the logged-off
        // message, so the first checks do not read the tab before it has loaded either.
        waitFor(() -> app().isLogon() || subscribedTab().contains(SUBSCRIBED_LOGGED_OFF));
    }

    /** Taps the drawer header: the screen it starts (logon when logged off, else settings). */
    private Activity tapDrawerHeader() throws Exception {
        // The home screen is started only on the first tap in a test; later taps reuse the same
        // screen and controller.
        if (home == null) {
            startHome();
        }
        home.findViewById(R.id.drawer_user_container_rl).performClick();
        // Only a start for result is recorded, and it is peeked rather than taken, so launchNext
        // can still build the started screen afterwards.
        if (shadowOf(home).peekNextStartedActivityForResult() != null) {
            logonIntent = shadowOf(home).peekNextStartedActivityForResult().intent;
        }
        // The home screen is paused and stopped as when a new screen covers it, so the later
        // restart and resume in backHome or the log-out test follow a valid lifecycle order.
        homeController.pause().stop();
        // launchNext builds whatever screen the home screen started; callers cast it to the logon
        // or the settings screen depending on whether someone was logged on.
        return launchNext(home);
    }

    private LogonAndRegisterActivity openLogon() throws Exception {
        LogonAndRegisterActivity logon = (LogonAndRegisterActivity) tapDrawerHeader();
        // The drawer still shows the logon-or-register label, which confirms the tap happened
        // while logged off.
        assertEquals(home.getString(R.string.drawer_user_logon_or_register), drawerName());
        return logon;
    }

    /** The logon screen has finished: its result goes back to the home screen, which comes back. */
    private void backHome(Activity logon, String nickname) {
        // Waits for the logon screen to finish itself, then checks it set UPDATE_DATA as its
        // result code.
        waitFor(logon::isFinishing);
        assertEquals(LogonFragment.UPDATE_DATA, shadowOf(logon).getResultCode());
        // Robolectric does not pass results between activities by itself, so the result is
        // delivered by hand with the intent saved in tapDrawerHeader. The drawer name is checked
        // right after, before any restart, so the result alone must have updated it.
        shadowOf(home).receiveResult(logonIntent, shadowOf(logon).getResultCode(), shadowOf(logon).getResultIntent());
        assertEquals(nickname, drawerName());
        // Restart and resume bring the home screen back to the front, as when the logon screen on
        // top closes.
        homeController.restart().resume();
        // The open list that depends on the user has refreshed.
        waitFor(() -> !subscribedTab().contains(SUBSCRIBED_LOGGED_OFF));
    }

    private List<String> subscribedTab() {
        // The texts under the home pager; tests search them for the tab's message strings.
        return texts(home.findViewById(R.id.video_vp));
    }

    private String drawerName() {
        return ((TextView) home.findViewById(R.id.drawer_user_name_tv)).getText().toString();
    }

    /** Taps a sign-in control, runs the sign-in screen it starts and hands its result back. */
    private void signIn(LogonAndRegisterActivity logon, int controlId) throws Exception {
        // The click must start a sign-in screen for a result; its request intent is kept to send
        // the answer back against.
        logon.findViewById(controlId).performClick();
        Intent request = shadowOf(logon).peekNextStartedActivityForResult().intent;
        Activity auth = launchNext(logon);
        // The sign-in screen is expected to have set its result and finished during its launch, so
        // this is asserted rather than waited for.
        assertTrue(auth.isFinishing());
        // Hands the sign-in result back to the logon screen with the original request, then lets
        // the logon screen handle it.
        shadowOf(logon).receiveResult(request, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
        settle();
    }

    private static void type(Activity activity, int id, String text) {
        // shown() picks the view that is on screen, since several steps of one screen reuse ids.
        // Focus goes to the field before its text changes, as a user's typing would give it.
        TextView view = (TextView) shown(activity, id);
        view.requestFocus();
        view.setText(text);
    }

    private void click(Activity activity, int id) {
        // Settling before the click lets work queued by the last step end first; settling after
        // lets the click's own work run before the caller checks toasts or views.
        settle();
        shown(activity, id).performClick();
        settle();
    }

    /** Types and taps on the logon screen's second step. */
    private void logonWith(LogonAndRegisterActivity logon, String name, String password) {
        type(logon, R.id.logon_username_et, name);
        type(logon, R.id.logon_password_et, password);
        // The confirm tap runs through click(), so the caller can check the resulting toast
        // straight away.
        click(logon, R.id.logon_confirm_btn);
    }

    private void assertToast(Activity activity, int message) {
        // Compares only the latest toast with the string resource, so a test fails when some other
        // toast was shown after the expected one.
        assertEquals(activity.getString(message), lastToast());
    }

    private JsonObject user(String key, String value) {
        // Reads the user rows while holding the store's lock, the same lock other tests hold to
        // keep the backend from replying. Returns the first row whose value for the key equals the
        // given string, or null when none does.
        synchronized (store) {
            for (JsonObject u : store.rows("user")) {
                // u.has(key) skips rows that lack the column, so asking for a key no row has gives
                // null rather than an exception.
                if (u.has(key) && value.equals(u.get(key).getAsString())) {
                    return u;
                }
            }
        }
        return null;
    }

    /** Whether the backend takes this logon now. */
    private boolean backendLogon(String name, String password) {
        // Builds form-style parameters, each a one-value list, and calls the logon route on the
        // store directly; status 0 in the reply counts as a taken logon.
        Map<String, List<String>> params = new HashMap<String, List<String>>();
        params.put("username", Collections.singletonList(name));
        params.put("password", Collections.singletonList(password));
        return store.handle("/user/logon", params).get("status").getAsInt() == 0;
    }

    /** The shown view with this id (the screens of one activity reuse ids). */
    private static View shown(Activity activity, int id) {
        // Searches from the window's decor view, so views outside the content view, such as the
        // register photo picker, are found too; registerChecks relies on the result being null
        // once that picker closes.
        return find(activity.getWindow().getDecorView(), v -> v.getId() == id);
    }

    // ---- one test a job ----

    @Test
    public void passwordLogon() throws Exception {
        // Logs on with a seeded nickname and password; the success toast is checked on the logon
        // screen before backHome asserts the drawer shows the same nickname.
        LogonAndRegisterActivity logon = openLogon();
        logonWith(logon, "明亮眼睛", "kangshi2024");
        assertToast(logon, R.string.user_logon_success);
        backHome(logon, "明亮眼睛");
        // Besides the drawer name, the application itself must report a logged-on user.
        assertTrue(app().isLogon());
        // The followed partners were fetched after logon (seed: user 1 follows partner 1).
        waitFor(() -> app().isPartnerHasFollow("1", false));
    }

    @Test
    public void weiboSignInWithNicknameCheck() throws Exception {
        // The seeded user 2 is given the nickname the Weibo sign-in is expected to offer, so the
        // app must ask for another one.
        user("id", "2").addProperty("nickname", "微博听课人");
        LogonAndRegisterActivity logon = openLogon();
        // signIn runs the Weibo sign-in screen and hands its result back; the logon screen then
        // moves to its nickname step.
        signIn(logon, R.id.logon_weibo_tv);
        // The Weibo nickname is taken: the nickname screen asks for another one.
        TextView nickname = logon.findViewById(R.id.third_party_username_et);
        assertTrue(nickname.isShown());
        assertEquals("微博听课人", nickname.getText().toString());
        // The nickname step is checked case by case in order: the offered nickname is taken, an
        // empty one is refused, another taken one gets the retry message, and a free one goes
        // through and finishes the logon screen.
        click(logon, R.id.third_party_confirm_btn);
        assertEquals("昵称重复", lastToast());
        type(logon, R.id.third_party_username_et, "");
        click(logon, R.id.third_party_confirm_btn);
        assertEquals("昵称不能为空", lastToast());
        type(logon, R.id.third_party_username_et, "晴空");
        click(logon, R.id.third_party_confirm_btn);
        assertEquals("昵称重复，请重新输入", lastToast());
        type(logon, R.id.third_party_username_et, "微博新人");
        click(logon, R.id.third_party_confirm_btn);
        backHome(logon, "微博新人");
        // The new user row carries the Weibo id from the sign-in result, tying the account to it.
        assertEquals("5010203040", user("nickname", "微博新人").get("weiboid").getAsString());
        // A new account subscribes to nothing, so after the refresh the tab shows the empty
        // message instead of the logged-off one.
        assertTrue(subscribedTab().contains(SUBSCRIBED_NONE));
    }

    @Test
    public void qqSignIn() throws Exception {
        LogonAndRegisterActivity logon = openLogon();
        // Checked before the sign-in, so the empty-subscriptions message at the end proves the tab
        // refreshed after it.
        assertTrue(subscribedTab().contains(SUBSCRIBED_LOGGED_OFF));
        signIn(logon, R.id.logon_qq_tv);
        backHome(logon, "QQ听课人");
        assertEquals("8F3A2C1D4B5E6F708192A3B4C5D6E7F8", user("nickname", "QQ听课人").get("qq").getAsString());
        assertTrue(subscribedTab().contains(SUBSCRIBED_NONE));
    }

    @Test
    public void registerInTwoSteps() throws Exception {
        LogonAndRegisterActivity logon = openLogon();
        // The register link switches the logon screen to the register step's first page, which
        // asks for a phone number.
        click(logon, R.id.logon_and_register_register_tv);
        type(logon, R.id.register_mobile_phone_et, "13900000009");
        click(logon, R.id.register_confirm_btn);
        assertToast(logon, R.string.user_register_send_auth_code_toast);
        // The store keeps the last message sent to each number; dropping every non-digit leaves
        // the auth code, read as the user would read the text message.
        String code = store.lastMessageTo("13900000009").replaceAll("\\D", "");
        // Appending one more digit gives a code that cannot match, so the failure toast shows
        // before the right code is typed.
        type(logon, R.id.register_auth_code_et, code + "0");
        click(logon, R.id.register_confirm_btn);
        assertToast(logon, R.string.user_register_identify_fail);
        type(logon, R.id.register_auth_code_et, code);
        click(logon, R.id.register_confirm_btn);
        // Second step: nickname and password.
        type(logon, R.id.register_username_et, "新学员_01");
        // A three-character password is too short; the short-password message shows and the step
        // stays.
        type(logon, R.id.register_password_et, "abc");
        click(logon, R.id.register_confirm_btn);
        assertToast(logon, R.string.user_register_password_short_input_error);
        type(logon, R.id.register_password_et, "abc12345");
        click(logon, R.id.register_confirm_btn);
        backHome(logon, "新学员_01");
        // The register success toast is checked after backHome, because it is the last toast the
        // logon screen showed.
        assertToast(logon, R.string.user_register_success);
        assertEquals("13900000009", user("nickname", "新学员_01").get("mobile").getAsString());
        // The backend accepts the registered phone number as the user name with the chosen
        // password.
        assertTrue(backendLogon("13900000009", "abc12345"));
        assertTrue(subscribedTab().contains(SUBSCRIBED_NONE));
    }

    @Test
    public void forgottenPassword() throws Exception {
        LogonAndRegisterActivity logon = openLogon();
        click(logon, R.id.user_is_password_forgotten_tv1);
        // This eleven-digit number is refused by the app's number format check before any request
        // is sent.
        type(logon, R.id.forget_password_mobile_phone_et, "23800000001");
        click(logon, R.id.forget_password_confirm_btn);
        assertToast(logon, R.string.user_register_mobile_phone_number_format_error);
        type(logon, R.id.forget_password_mobile_phone_et, "13800000001");
        click(logon, R.id.forget_password_confirm_btn);
        assertToast(logon, R.string.user_reset_password_get_new_password_success);
        // The reset has already replaced the seeded password at the backend, before the user logs
        // on again.
        assertFalse(backendLogon("13800000001", "kangshi2024"));
        // The new password reaches the user only by message; its digits are read back the same way
        // as the register code.
        String newPassword = store.lastMessageTo("13800000001").replaceAll("\\D", "");
        // Back on the logon screen, the new password logs on.
        logonWith(logon, "13800000001", newPassword);
        backHome(logon, "明亮眼睛");
    }

    @Test
    public void userSettingsEditPhotoAndLogOut() throws Exception {
        // After logon(), the drawer header opens the settings screen, which the cast checks.
        logon();
        UserSettingActivity settings = (UserSettingActivity) tapDrawerHeader();
        assertEquals("明亮眼睛", drawerName());
        // Nickname and real name.
        type(settings, R.id.user_setting_nick_name_et, "明眸");
        // An empty real name is accepted and stored as an empty string, unlike an empty nickname
        // in userSettingsChecks.
        type(settings, R.id.user_setting_real_name_et, "");
        tapMenu(settings, R.id.menu_user_info_update_ensure);
        assertToast(settings, R.string.user_info_update_success);
        // The settings title shows the saved nickname as well as the backend row.
        assertEquals("明眸", ((TextView) settings.findViewById(R.id.user_setting_title_user_nick_name_tv)).getText().toString());
        assertEquals("明眸", user("id", "1").get("nickname").getAsString());
        assertEquals("", user("id", "1").get("name").getAsString());
        type(settings, R.id.user_setting_real_name_et, "王芳");
        tapMenu(settings, R.id.menu_user_info_update_ensure);
        assertToast(settings, R.string.user_info_update_success);
        assertEquals("王芳", user("id", "1").get("name").getAsString());
        // Changing only the real name leaves the nickname saved by the previous update.
        assertEquals("明眸", user("id", "1").get("nickname").getAsString());

        // Head photo from the gallery, cropped.
        Bitmap cropped = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        choosePhoto(settings, R.id.dialog_update_head_gallery_tv,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")), cropped);
        String galleryPhoto = user("id", "1").get("head_photo_uri").getAsString();
        // The backend stores the upload under files/upload/, and the logged-on user's photo
        // address in the app ends with that stored path.
        assertTrue(galleryPhoto.startsWith("files/upload/"));
        assertTrue(app().getLogonUser().get("head_photo_uri").toString().endsWith(galleryPhoto));
        // Head photo from the camera, which writes its file where the app asked, then cropped.
        Bitmap shot = Bitmap.createBitmap(8, 8, Bitmap.Config.RGB_565);
        choosePhoto(settings, R.id.dialog_update_head_camera_tv, null, shot);
        assertNotEquals(galleryPhoto, user("id", "1").get("head_photo_uri").getAsString());

        // Log out.
        click(settings, R.id.user_setting_logout_container_rl);
        // Logging out asks for confirmation; the positive button of the latest dialog confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        assertTrue(settings.isFinishing());
        // Confirming finishes the settings screen and starts the logon screen.
        assertEquals(LogonAndRegisterActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // Brings the home screen back; the app is logged off, the drawer shows the logon label and
        // the tab returns to the logged-off message.
        homeController.restart().resume();
        settle();
        assertFalse(app().isLogon());
        assertEquals(home.getString(R.string.drawer_user_logon_or_register), drawerName());
        waitFor(() -> subscribedTab().contains(SUBSCRIBED_LOGGED_OFF));
    }

    /**
     * Taps the camera button, then the dialog's camera or gallery row, and answers the started
     * apps as they would: the gallery with the picked image's Uri, the camera with its file, the
     * crop app with the cropped Bitmap in extra "data".
     */
    private void choosePhoto(UserSettingActivity settings, int rowId, Intent picked, Bitmap cropped) throws Exception {
        // The camera button opens the photo dialog; the chosen row starts either the camera or the
        // gallery for a result.
        click(settings, R.id.user_setting_user_camera_ib);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(rowId).performClick();
        Intent source = shadowOf(settings).getNextStartedActivityForResult().intent;
        // A null picked means the camera row. Its intent must carry EXTRA_OUTPUT, and the test
        // writes a JPEG at quality 90 to that path, as the camera app would, because the crop
        // request that follows points at that file's Uri.
        if (picked == null) {
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, source.getAction());
            Uri output = source.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (FileOutputStream out = new FileOutputStream(new File(output.getPath()))) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        // The gallery answers with the picked image's Uri as data, the camera with no data at all.
        shadowOf(settings).receiveResult(source, Activity.RESULT_OK, picked);
        Intent crop = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop is asked for on the picked image's Uri, or on the camera's output Uri when the
        // camera was used.
        assertEquals(picked != null ? picked.getData() : source.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.getData());
        // The crop result carries the bitmap in extra "data"; the wait then checks by identity
        // that the settings icon shows that bitmap, and the toast reports the upload worked.
        shadowOf(settings).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        waitFor(() -> ((BitmapDrawable) ((ImageView) settings.findViewById(R.id.user_setting_user_icon_iv)).getDrawable()).getBitmap() == cropped);
        assertEquals("修改成功", lastToast());
    }

    @Test
    public void changePassword() throws Exception {
        logon();
        UserSettingActivity settings = (UserSettingActivity) tapDrawerHeader();
        // The change-password row starts the update screen, which launchNext builds.
        click(settings, R.id.user_setting_change_password_container_rl);
        UserInfoUpdateActivity update = (UserInfoUpdateActivity) launchNext(settings);
        type(update, R.id.user_update_info_et, "kangshi2025");
        type(update, R.id.user_update_new_password_et, "newpass_2024");
        type(update, R.id.user_update_new_password_ensure_et, "newpass_2024");
        tapMenu(update, R.id.menu_user_info_update_ensure);
        // A wrong old password is refused, and the screen stays open for another try.
        assertToast(update, R.string.user_info_update_fail_old_password_is_wrong);
        assertFalse(update.isFinishing());
        type(update, R.id.user_update_info_et, "kangshi2024");
        // Only the old password is retyped; the new ones typed before stay in their fields.
        tapMenu(update, R.id.menu_user_info_update_ensure);
        assertToast(update, R.string.user_info_update_success);
        assertTrue(update.isFinishing());
        // The backend now takes the new password and refuses the old one.
        assertTrue(backendLogon("明亮眼睛", "newpass_2024"));
        assertFalse(backendLogon("明亮眼睛", "kangshi2024"));
    }

    // ---- input checks ----

    @Test
    public void logonChecks() throws Exception {
        LogonAndRegisterActivity logon = openLogon();
        type(logon, R.id.logon_username_et, "");
        type(logon, R.id.logon_password_et, "kangshi2024");
        settle();
        // With an empty name the confirm button stays disabled, so no request can go out.
        assertFalse(shown(logon, R.id.logon_confirm_btn).isEnabled());
        // Each of the next three cases is refused by a local check: a one-character name, a
        // five-character password, and a password mixing Chinese characters with letters.
        logonWith(logon, "明", "kangshi2024");
        assertToast(logon, R.string.user_logon_username_format_error);
        logonWith(logon, "明亮眼睛", "12345");
        assertToast(logon, R.string.user_logon_password_short_input_error);
        logonWith(logon, "明亮眼睛", "康视kangshi");
        assertToast(logon, R.string.user_logon_password_format_error);
        // A wrong password reaches the backend, whose own message is shown, and the logon screen
        // stays open.
        logonWith(logon, "13800000001", "kangshi2025");
        assertEquals("用户名或密码错误", lastToast());
        assertFalse(logon.isFinishing());
        // network(-1) leaves the device with no network, so the same logon with the right password
        // gives the offline message and nobody is logged on.
        network(-1);
        logonWith(logon, "13800000001", "kangshi2024");
        assertToast(logon, R.string.user_logon_offline);
        assertFalse(app().isLogon());
    }

    @Test
    public void registerChecks() throws Exception {
        LogonAndRegisterActivity logon = openLogon();
        click(logon, R.id.logon_and_register_register_tv);
        // Ten digits fail the phone number format check.
        type(logon, R.id.register_mobile_phone_et, "1390000000");
        click(logon, R.id.register_confirm_btn);
        assertToast(logon, R.string.user_register_mobile_phone_number_format_error);
        type(logon, R.id.register_mobile_phone_et, "13800000001");
        click(logon, R.id.register_confirm_btn);
        // A number already registered is refused, and no code is sent to it.
        assertToast(logon, R.string.user_register_mobile_phone_occupy_error);
        assertNull(store.lastMessageTo("13800000001"));
        type(logon, R.id.register_mobile_phone_et, "13900000009");
        click(logon, R.id.register_confirm_btn);
        // The right code moves on to the second step.
        type(logon, R.id.register_auth_code_et, store.lastMessageTo("13900000009").replaceAll("\\D", ""));
        click(logon, R.id.register_confirm_btn);
        // Second step.
        type(logon, R.id.register_username_et, "新");
        type(logon, R.id.register_password_et, "abc12345");
        click(logon, R.id.register_confirm_btn);
        assertToast(logon, R.string.user_register_nickname_format_error);
        type(logon, R.id.register_username_et, "明亮眼睛");
        click(logon, R.id.register_confirm_btn);
        assertToast(logon, R.string.user_register_nickname_occupy_error);
        assertNull(user("mobile", "13900000009"));
        // The icon opens the photo picker; back closes it, and a second back leaves the step.
        click(logon, R.id.register_user_icon_iv);
        assertNotNull(shown(logon, R.id.register_user_icon_from_camera_container_rl));
        // The first back only closes the picker, so the register step is still on screen.
        logon.onBackPressed();
        settle();
        assertNull(shown(logon, R.id.register_user_icon_from_camera_container_rl));
        // Back on the first step, a new code within a minute is refused.
        logon.onBackPressed();
        settle();
        type(logon, R.id.register_mobile_phone_et, "13900000009");
        // The code sent to this number earlier in the test counts against it, so asking again is
        // refused.
        click(logon, R.id.register_confirm_btn);
        assertToast(logon, R.string.user_register_get_auth_code_frequently);
    }

    @Test
    public void forgottenPasswordChecks() throws Exception {
        LogonAndRegisterActivity logon = openLogon();
        click(logon, R.id.user_is_password_forgotten_tv1);
        type(logon, R.id.forget_password_mobile_phone_et, "13800000009");
        click(logon, R.id.forget_password_confirm_btn);
        // An unregistered number gets the backend's own message.
        assertEquals("该手机号未注册", lastToast());
        type(logon, R.id.forget_password_mobile_phone_et, "13800000002");
        click(logon, R.id.forget_password_confirm_btn);
        assertToast(logon, R.string.user_reset_password_get_new_password_success);
        // Right after a reset for one number, a reset for a different number is refused as too
        // frequent and no message is sent to it.
        click(logon, R.id.user_is_password_forgotten_tv1);
        type(logon, R.id.forget_password_mobile_phone_et, "13800000003");
        click(logon, R.id.forget_password_confirm_btn);
        assertToast(logon, R.string.user_forget_password_get_new_password_frequently);
        assertNull(store.lastMessageTo("13800000003"));
    }

    @Test
    public void userSettingsChecks() throws Exception {
        logon();
        UserSettingActivity settings = (UserSettingActivity) tapDrawerHeader();
        // An empty nickname, one with a space, and a real name with a digit are each refused in
        // turn.
        type(settings, R.id.user_setting_nick_name_et, "");
        tapMenu(settings, R.id.menu_user_info_update_ensure);
        assertToast(settings, R.string.user_register_nick_name_is_empty_error);
        type(settings, R.id.user_setting_nick_name_et, "明亮 眼睛");
        tapMenu(settings, R.id.menu_user_info_update_ensure);
        assertToast(settings, R.string.user_register_nickname_format_error);
        type(settings, R.id.user_setting_nick_name_et, "明亮眼睛");
        type(settings, R.id.user_setting_real_name_et, "刘洋1");
        tapMenu(settings, R.id.menu_user_info_update_ensure);
        assertToast(settings, R.string.user_register_realname_format_error);
        // The refused updates left the seeded real name in the backend row.
        assertEquals("刘洋", user("id", "1").get("name").getAsString());
        // With the real name cleared, a nickname change alone goes through without a real-name message.
        type(settings, R.id.user_setting_real_name_et, "");
        // The cleared real name is saved first, then the toasts are reset so only the next
        // update's toasts are checked.
        tapMenu(settings, R.id.menu_user_info_update_ensure);
        ShadowToast.reset();
        type(settings, R.id.user_setting_nick_name_et, "明眸");
        tapMenu(settings, R.id.menu_user_info_update_ensure);
        // No real-name message appears for the nickname-only update.
        assertFalse(ShadowToast.showedToast(settings.getString(R.string.user_register_realname_format_error)));
        assertToast(settings, R.string.user_info_update_success);
        assertEquals("明眸", user("id", "1").get("nickname").getAsString());
        // A refused update leaves the new real name to be sent again with the next one.
        type(settings, R.id.user_setting_nick_name_et, "晴空");
        type(settings, R.id.user_setting_real_name_et, "王芳");
        // This update is refused because the nickname is taken.
        tapMenu(settings, R.id.menu_user_info_update_ensure);
        type(settings, R.id.user_setting_nick_name_et, "明亮眼睛");
        tapMenu(settings, R.id.menu_user_info_update_ensure);
        // The real name arrived with the second update, though only the nickname field was retyped
        // before it.
        assertEquals("王芳", user("id", "1").get("name").getAsString());
    }

    @Test
    public void changePasswordChecks() throws Exception {
        logon();
        UserSettingActivity settings = (UserSettingActivity) tapDrawerHeader();
        click(settings, R.id.user_setting_change_password_container_rl);
        UserInfoUpdateActivity update = (UserInfoUpdateActivity) launchNext(settings);
        // With every field empty the missing-password message comes first.
        tapMenu(update, R.id.menu_user_info_update_ensure);
        assertToast(update, R.string.user_logon_password_is_empty_error);
        type(update, R.id.user_update_info_et, "kangshi2024");
        // A three-character new password is too short.
        type(update, R.id.user_update_new_password_et, "new");
        type(update, R.id.user_update_new_password_ensure_et, "new");
        tapMenu(update, R.id.menu_user_info_update_ensure);
        assertToast(update, R.string.user_logon_password_short_input_error);
        type(update, R.id.user_update_new_password_et, "newpass_2024");
        // New passwords that differ are refused.
        type(update, R.id.user_update_new_password_ensure_et, "newpass_2025");
        tapMenu(update, R.id.menu_user_info_update_ensure);
        assertToast(update, R.string.user_info_new_password_error);
        // After these refusals the seeded password still works.
        assertTrue(backendLogon("明亮眼睛", "kangshi2024"));
    }

}
