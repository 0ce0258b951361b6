/*
 * Robolectric tests that drive app screens with hand-made touch events and a shadowed Geocoder,
 * checking a pull-to-refresh list, a picture pager that stops paging while a picture is zoomed,
 * and the splash screen's address lookup. touch builds one multi-pointer MotionEvent on a shared
 * clock, and drag wraps it into a down, five moves and an up followed by settle. DeviceGeocoder is
 * registered through @Config, so every Geocoder the app creates answers from its static places
 * list. The location test swaps that list between launches.
 */
package cn.bratatro.common.component;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.drabevia.android.app.R;
import com.google.gson.JsonObject;

import cn.bratatro.common.geo.Address;
import cn.bratatro.common.util.FileUtil;
import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.drabevia.AppTestBase;
import cn.bratatro.drabevia.activity.AttachFilesActivity;
import cn.bratatro.drabevia.activity.VideoCategoryDetailActivity;
import cn.bratatro.drabevia.activity.WelcomeActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The components' own behaviour that the job tests do not reach, seen through the
 * first commit's screens: the pull gesture, paging stopped while a picture is zoomed and the location
 * found by GeoService (the update offer declined or failing is in ShellJobsTest).
 */
@Config(shadows = ComponentsTest.DeviceGeocoder.class)
public class ComponentsTest extends AppTestBase {

    /** The device's geocoder: knows the places put here. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Static, so every Geocoder instance the app creates answers with the same list; the
         * location test assigns a new list before each launch instead of changing this one.
         */
        static List<android.location.Address> places = new ArrayList<android.location.Address>();

        /**
         * Reporting a geocoder as present lets app code that checks Geocoder.isPresent() go on to
         * call getFromLocation.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * Ignores the coordinates and max and always hands back the whole list, so the set list
         * alone decides what the app finds.
         */
        @Implementation
        protected List<android.location.Address> getFromLocation(double latitude, double longitude, int max) {
            return places;
        }
    }

    /**
     * Event clock shared by every touch call; it starts at the current uptime and only moves
     * forward, so event times always increase across all gestures in a test.
     */
    private long time = SystemClock.uptimeMillis();

    /** Sends one touch event with a pointer at each x, y pair. */
    private void touch(View view, int action, float... xy) {
        // xy holds x, y pairs, so a trailing odd value is dropped by the integer division.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal their indexes, which the pinch relies on when it names pointer
            // index 1 in its action.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Each event is 20 ms after the one before, so a drag's five moves span 100 ms.
        time += 20;
        // The event carries all pointers with meta state 0, button state 0, precisions 1 and
        // device, edge flags, source and flags 0.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** A finger from (x1, y1) to (x2, y2), in steps. */
    private void drag(View view, float x1, float y1, float x2, float y2) {
        touch(view, MotionEvent.ACTION_DOWN, x1, y1);
        // Five equal steps toward the end point; a pull from y 20 to 170 passes 50, 80, 110, 140
        // and 170.
        for (int i = 1; i <= 5; i++) {
            touch(view, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5);
        }
        touch(view, MotionEvent.ACTION_UP, x2, y2);
        settle();
        // The frames the device draws meanwhile move a settling scroll on to its end.
        view.computeScroll();
        view.computeScroll();
    }

    /**
     * List positions count header rows first, so the first data row sits at getHeaderViewsCount();
     * rows are maps with a "title" entry.
     */
    private static String firstTitle(AutoLoadMoreListView list) {
        return TypeUtil.getString(((Map<?, ?>) list.getItemAtPosition(list.getHeaderViewsCount())).get("title"));
    }

    @Test
    public void aPullPastTheHeaderRefreshesTheListAndAShortOneDoesNot() {
        // The new row copies video 25, so it carries the same category_id and belongs to the list
        // opened here.
        JsonObject video = store.find("video", "25");
        String category = video.get("category_id").getAsString();
        Activity page = launch(VideoCategoryDetailActivity.class, new Intent(app(), VideoCategoryDetailActivity.class)
                .putExtra("KEY_CATEGORY_ID", category).putExtra("KEY_CATEGORY_NAME", "频道"));
        AutoLoadMoreListView list = page.findViewById(R.id.xlistview_main_list_xlv);
        String shown = firstTitle(list);
        // The store's rows are changed under its lock, as the other store accesses in these tests
        // do.
        synchronized (store) {
            JsonObject added = video.deepCopy();
            added.addProperty("id", "90");
            added.addProperty("title", "刚上线的讲座");
            // A creation time later than the seed rows', so the row is expected at the top once
            // the list is fetched again.
            added.addProperty("created_at", "20990101100000");
            store.rows("video").add(added);
        }
        // The header follows the finger at a third of its speed; 60 dp of header must show.
        drag(list, 100, 20, 100, 20 + 150);
        // A 150 px pull moves the header 150 / 3 = 50 px, short of 60, so no refresh happens and
        // the first title is unchanged.
        assertEquals(shown, firstTitle(list));
        // 240 / 3 = 80 px passes 60, so the list refreshes and shows the row added above.
        drag(list, 100, 20, 100, 20 + 240);
        assertEquals("刚上线的讲座", firstTitle(list));
    }

    @Test
    public void aZoomedPictureStopsThePagerFromPaging() throws Exception {
        // Two 200x150 PNG files in the cache folder the viewer reads; each picture map holds only
        // the file path under "attach_file_uri".
        List<Map<String, Object>> pictures = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < 2; i++) {
            File file = new File(FileUtil.getCacheDir(app(), "TopicAttachCache"), i + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Map<String, Object> picture = new HashMap<String, Object>();
            picture.put("attach_file_uri", file.getPath());
            pictures.add(picture);
        }
        // The list is put on the application before launch, and the viewer opens on index 0.
        app().setAttachFilesList(pictures);
        Activity viewer = launch(AttachFilesActivity.class, new Intent(app(), AttachFilesActivity.class).putExtra("INDEX_OF_FILES", 0));
        ViewPager pager = viewer.findViewById(R.id.attach_files_vpi);
        // A 240 px right-to-left swipe on an unzoomed picture moves on to the second page.
        drag(pager, 280, 200, 40, 200);
        assertEquals(1, pager.getCurrentItem());
        // Two fingers spread apart: the picture zooms, and a swipe now pans it instead of paging.
        touch(pager, MotionEvent.ACTION_DOWN, 100, 200);
        // The second finger's down puts pointer index 1 in the bits above
        // ACTION_POINTER_INDEX_SHIFT and lists both pointers, 120 px apart.
        touch(pager, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 220, 200);
        for (int i = 1; i <= 5; i++) {
            // Each step moves both fingers 15 px outward; after five they are at 25 and 295, 270
            // px apart against 120 at the start.
            touch(pager, MotionEvent.ACTION_MOVE, 100 - 15 * i, 200, 220 + 15 * i, 200);
        }
        // Pointer 1 is lifted first, then the last finger with a plain ACTION_UP.
        touch(pager, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 25, 200, 295, 200);
        touch(pager, MotionEvent.ACTION_UP, 25, 200);
        // This left-to-right swipe would go back to page 0 on an unzoomed picture; staying on page
        // 1 shows the zoomed picture took the swipe.
        drag(pager, 40, 200, 280, 200);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void theSplashLocatesTheDeviceWhenTheKeptAddressIsIncomplete() {
        // Logged on as user 1, whose row the last step reads for the uploaded address.
        logon();
        // Both location permissions are granted so the app's location calls are allowed.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Address kept = new Address();
        kept.setCity("旧城");
        // A city alone with latitude -1 is the incomplete kept address that the splash sets out to
        // replace.
        kept.setLatitude(-1);
        app().setLatestAddress(kept);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2);
        fix.setLongitude(121.5);
        fix.setTime(System.currentTimeMillis());

        // A place the geocoder does not know leaves the kept address.
        DeviceGeocoder.places = Collections.emptyList();
        // A last known GPS fix is available, so this launch geocodes it right away.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        launch(WelcomeActivity.class);
        assertEquals("旧城", app().getLatestAddress().getCity());

        android.location.Address place = new android.location.Address(Locale.CHINA);
        place.setAddressLine(0, "上海市黄浦区南京东路1号");
        place.setAdminArea("上海市");
        place.setLocality("上海市");
        DeviceGeocoder.places = Collections.singletonList(place);
        launch(WelcomeActivity.class);
        Address found = app().getLatestAddress();
        assertEquals("上海市", found.getCity());
        assertEquals("上海市黄浦区南京东路1号", found.getLocationName());
        // The longitude comes from the fix, since the geocoder's place has no coordinates of its
        // own.
        assertEquals(121.5, found.getLongitude(), 1e-9);

        // Without a last known location one fresh fix is taken.
        app().setLatestAddress(kept);
        // With no last known location, the splash has to wait for a new fix.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        launch(WelcomeActivity.class);
        // Until a fix arrives, the kept address stays.
        assertEquals("旧城", app().getLatestAddress().getCity());
        // The simulated fix goes to the location listeners; settle lets the geocoding and the
        // address update finish.
        shadowOf(locationManager).simulateLocation(fix);
        settle();
        assertEquals("上海市", app().getLatestAddress().getCity());

        // The next start uploads the complete address.
        launch(WelcomeActivity.class);
        // The uploaded location name is read back from user 1's row in the store.
        assertEquals("上海市黄浦区南京东路1号", store.find("user", "1").get("location_name").getAsString());
    }
}
