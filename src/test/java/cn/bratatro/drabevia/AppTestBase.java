package cn.bratatro.drabevia;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;

import cn.bratatro.common.conn.CommonJSONParser;
import standin.backend.BackendServer;
import standin.backend.Store;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh backend stand-in on a free local port, with the app pointed at it,
 * and gives the test the host's part: starting screens and running the main looper while the
 * app's background work comes back.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected BackendServer backend;
    protected Store store;

    @Before
    public void startBackend() throws Exception {
        backend = new BackendServer().start(0);
        store = backend.getStore();
        System.setProperty("request.url.base", backend.getApiUrl());
    }

    @After
    public void stopBackend() {
        System.clearProperty("request.url.base");
        backend.stop();
    }

    /**
     * The libraries' singletons outlive the test's application: drop them, so that the next test's
     * application sets them up on its own folders, as a new process would.
     */
    @After
    public void resetLibrarySingletons() throws Exception {
        ImageLoader.getInstance().destroy();
        Field fileProviderCache = FileProvider.class.getDeclaredField("sCache");
        fileProviderCache.setAccessible(true);
        ((Map<?, ?>) fileProviderCache.get(null)).clear();
    }

    protected MyApplication app() {
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    /** Creates, starts and resumes the activity as the system would for this intent. */
    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    protected <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** Starts the activity the given one started last, as the system would. */
    protected Activity launchNext(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            fail("no activity started from " + from.getClass().getSimpleName());
        }
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return launch(type, next);
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    protected void waitFor(BooleanSupplier condition) {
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
        for (int i = 0; i < 20; i++) {
            step();
        }
    }

    private void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        try {
            Thread.sleep(25);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    protected String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Logs the seeded user on at the backend and keeps the user as LogonFragment does. */
    protected Map<String, Object> logon() {
        Map<String, List<String>> params = new HashMap<String, List<String>>();
        params.put("username", Collections.singletonList("明亮眼睛"));
        params.put("password", Collections.singletonList("kangshi2024"));
        JsonObject reply = store.handle("/user/logon", params);
        Map<String, Object> user = new CommonJSONParser().parse(
                reply.getAsJsonObject("result").getAsJsonObject("user").toString());
        app().setLogonUser(user);
        return user;
    }

    /** The texts of the visible text views under the view, in order. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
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
