/*
 * Runs each test against a `BackendServer` that `start(0)` opens for the test, and sends the app's
 * requests to it through the `request.url.base` system property, which is cleared again after the
 * test. Screens are started through Robolectric and then given time by `step`, which runs the main
 * looper and also sleeps so that replies from background threads can be posted back. `settle`,
 * `waitFor` and the teardown all use `step`. After each test the AsyncTask pool is drained, and
 * private statics are reset by reflection. The other helpers walk view trees, log on by calling
 * the store in-process, fetch rows through the app's own connector, and serve one photo as the
 * `media` provider.
 */
package cn.bratatro.drabevia;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;

import cn.bratatro.common.conn.CommonAsyncConnector;
import cn.bratatro.common.conn.CommonJSONParser;
import cn.bratatro.common.conn.CommonRequest;
import cn.bratatro.common.constant.CommonConstant;
import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.drabevia.activity.HomeActivity;
import cn.bratatro.drabevia.activity.VideoDetailActivity;
import cn.bratatro.drabevia.activity.WelcomeActivity;
import cn.bratatro.drabevia.entity.DataCacheEntity;
import cn.bratatro.drabevia.video.FileDownloaderManager;
import cn.bratatro.drabevia.view.video.VideoListPage;
import standin.backend.BackendServer;
import standin.backend.Store;

import com.drabevia.android.app.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh backend stand-in on a free local port, with the app pointed at it,
 * and gives the test the host's part: starting screens and running the main looper while the
 * app's background work comes back.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * The server and the data it answers from; tests read and change `store` directly to seed rows
     * and to check what the app wrote.
     */
    protected BackendServer backend;
    protected Store store;

    @Before
    public void startBackend() throws Exception {
        backend = new BackendServer().start(0);
        store = backend.getStore();
        // Must be set before any screen is launched; tests also swap this property in the middle
        // of a test, and the app follows the change on its next request.
        System.setProperty("request.url.base", backend.getApiUrl());
    }

    @After
    public void stopBackend() {
        // Requests still in flight come back within this test, not in the next test's setup.
        ThreadPoolExecutor requests = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Stops as soon as the pool has no active task and an empty queue, or after 200 steps (at
        // least 5 s of real sleep); it never fails the test.
        for (int i = 0; i < 200 && (requests.getActiveCount() > 0 || !requests.getQueue().isEmpty()); i++) {
            step();
        }
        // One last idle delivers anything the final task posted to the main thread before the
        // server goes away.
        shadowOf(Looper.getMainLooper()).idle();
        System.clearProperty("request.url.base");
        backend.stop();
    }

    /**
     * Statics outlive the test's application: drop the singletons and reset the one-shot flags, so
     * that the next test starts as a new process would (the libraries on their own folders).
     */
    @After
    public void resetStatics() throws Exception {
        // Both field names below must match private statics of those classes; if one is renamed,
        // every test fails in teardown with `NoSuchFieldException`.
        ImageLoader.getInstance().destroy();
        ((Map<?, ?>) staticField(FileProvider.class, "sCache").get(null)).clear();
        staticField(DataCacheEntity.class, "instance").set(null, null);
        staticField(FileDownloaderManager.class, "manager").set(null, null);
        CommonConstant.CURRENT_VERSION_CODE = 0;
        app().setShowUpdateDialogEnabled(true);
        app().resetNetworkSettingsMessageEnabled();
    }

    /**
     * `getDeclaredField` finds only fields declared on that exact class, not inherited ones;
     * `setAccessible` allows private access, and `get(null)`/`set(null, …)` work because the
     * fields are static.
     */
    private static Field staticField(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    protected MyApplication app() {
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    /** Creates, starts and resumes the activity as the system would for this intent. */
    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        // `setup()` runs create, start, postCreate and resume and makes the activity visible;
        // `settle` then lets requests fired in those callbacks come back before the test reads the
        // screen.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    protected <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** Starts the activity the given one started last, as the system would. */
    protected Activity launchNext(Activity from) throws ClassNotFoundException {
        // Consumes the most recently started intent, so a second call returns the one started
        // before it, or null.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            fail("no activity started from " + from.getClass().getSimpleName());
        }
        // The intent must be explicit: the class is loaded from its component name, and an intent
        // without a component throws a `NullPointerException` here.
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return launch(type, next);
    }

    /** Starts the app from its launcher: the splash, then the home screen it starts. */
    protected ActivityController<HomeActivity> startApp() {
        WelcomeActivity welcome = launch(WelcomeActivity.class);
        // Peeks rather than takes, so `started` below can still consume the intent; each step
        // advances the looper clock by 50 ms, so delayed posts from the splash screen eventually
        // fire.
        waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        // Built here instead of through `launch`, so the caller gets the controller and can drive
        // the lifecycle further.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class,
                started(welcome, HomeActivity.class)).setup();
        settle();
        return home;
    }

    /** Opens the detail screen of the video in this row of the home page's shown list, as a tap does. */
    protected ActivityController<VideoDetailActivity> openVideoFromHome(int row) {
        HomeActivity home = launch(HomeActivity.class);
        // The first shown `VideoListPage` under the decor view is searched, and its list is found
        // by id; if no such page is shown, this throws `NullPointerException`.
        ListView videos = (ListView) find(home.getWindow().getDecorView(), v -> v instanceof VideoListPage)
                .findViewById(R.id.xlistview_main_list_xlv);
        // The adapter count includes header views, so this waits for more than three items in all.
        waitFor(() -> videos.getAdapter() != null && videos.getAdapter().getCount() > 3);
        // With one header, row 0 is position 1; `getChildAt` uses the same index, which matches
        // only while the list is scrolled to the top.
        int position = videos.getHeaderViewsCount() + row;
        videos.performItemClick(videos.getChildAt(position), position, position);
        return Robolectric.buildActivity(VideoDetailActivity.class, started(home, VideoDetailActivity.class)).setup();
    }

    /**
     * Consumes the latest started intent and fails unless it names the expected activity class;
     * with no started intent at all, this throws `NullPointerException`.
     */
    private static Intent started(Activity from, Class<? extends Activity> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Taps the item of the screen's action bar (a disabled item does nothing). */
    protected void tapMenu(Activity activity, int id) {
        // The toolbar is chosen by whether its menu holds the id, so the right bar is found on
        // screens with more than one.
        Toolbar bar = (Toolbar) find(activity.getWindow().getDecorView(),
                v -> v instanceof Toolbar && ((Toolbar) v).getMenu().findItem(id) != null);
        bar.getMenu().performIdentifierAction(id, 0);
        settle();
    }

    /** Sets the device's active network: a ConnectivityManager type, or -1 for none. */
    protected static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Arguments: detailed state, type, subtype 0, available, state; a negative type leaves no
        // active network at all.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    protected void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time, not looper time; since each step sleeps 25 ms, this
        // allows at most about 400 steps.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            step();
        }
    }

    /** Runs the main looper for a while, so requests in flight come back. */
    protected void settle() {
        // Twenty steps give 1 s of looper time and about 0.5 s of real sleep; slower replies are
        // not awaited, and `waitFor` is needed for them.
        for (int i = 0; i < 20; i++) {
            step();
        }
    }

    private void step() {
        // `idleFor` moves the main looper clock forward and runs what falls due; the real sleep
        // gives background threads time to finish and post their results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        try {
            Thread.sleep(25);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    protected String lastToast() {
        // The latest toast shown in this test, which may be an older one if nothing new was shown
        // since.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Logs the seeded user on at the backend and keeps the user as LogonFragment does. */
    protected Map<String, Object> logon() {
        // Parameters are multi-valued, like query parameters; `store.handle` is called in-process,
        // with no HTTP involved.
        Map<String, List<String>> params = new HashMap<String, List<String>>();
        params.put("username", Collections.singletonList("明亮眼睛"));
        params.put("password", Collections.singletonList("kangshi2024"));
        JsonObject reply = store.handle("/user/logon", params);
        // The reply's `result.user` object is parsed with the app's own parser, so the map has the
        // same shape the app would build.
        Map<String, Object> user = new CommonJSONParser().parse(
                reply.getAsJsonObject("result").getAsJsonObject("user").toString());
        app().setLogonUser(user);
        return user;
    }

    /** The first row of a fetch, sent and parsed as the app does. */
    protected Map<String, Object> fetchFirst(String api, String key, Object... params) {
        CommonRequest request = new CommonRequest();
        request.setRequestApiName(api);
        // Parameters alternate name, value; an odd count throws `ArrayIndexOutOfBoundsException`,
        // and each name must be a `String`.
        for (int i = 0; i < params.length; i += 2) {
            request.addRequestParam((String) params[i], params[i + 1]);
        }
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        // The callback runs on the main thread, so only `waitFor`'s stepping delivers it; if the
        // reply has no rows under `key`, `waitFor` times out.
        new CommonAsyncConnector(app(), r -> rows.addAll(TypeUtil.getList(TypeUtil.getMap(r.get("result")).get(key))))
                .execute(request);
        waitFor(() -> !rows.isEmpty());
        return rows.get(0);
    }

    /** Puts the photo in the device's gallery, whose pick answers a content://media/ uri. */
    protected static void inGallery(File photo) {
        // Kept in a static because Robolectric creates the provider instance itself; it must be
        // set before the provider is registered under the `media` authority.
        MediaStoreStandIn.photo = photo;
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
    }

    /** The device's media store: one picture, by path (its DATA column) and by content. */
    public static class MediaStoreStandIn extends ContentProvider {
        static File photo;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String s, String[] args, String order) {
            // Returns the same single row whatever the uri, projection or selection.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {photo.getAbsolutePath()});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the same file read-only, whatever uri and mode are asked for.
            return ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return "image/*"; }
        /**
         * Writes are accepted and ignored.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] args) { return 0; }
    }

    /** The first shown view under the view (itself included) that matches. */
    protected static View find(View view, Predicate<View> match) {
        // Depth-first and pre-order: a view that is not shown ends its branch with null, and a
        // shown match is returned before its children are tried.
        if (!view.isShown() || match.test(view)) {
            return view.isShown() ? view : null;
        }
        // The instanceof test sits in the loop condition, so a view that is not a group ends the
        // loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The texts of the visible text views under the view, in order. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Checks only the view's own visibility, unlike `find`'s `isShown`; both `GONE` and
        // `INVISIBLE` subtrees are skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Subclasses such as `EditText` and `Button` are collected too, in depth-first order.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
