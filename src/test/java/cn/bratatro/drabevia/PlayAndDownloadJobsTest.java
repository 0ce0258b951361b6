/*
 * Drives video playback and downloads through the app's screens under Robolectric, with a
 * SurfaceView shadow whose holder gives players a surface. Tests open the detail screen's inline
 * player or the full-screen player, read private fields by reflection to see the player a view
 * built and the HLS variant it picked, and move the main looper's clock with idle() to let
 * playback run to its end. Downloads are started through the app, with the queued service starts
 * delivered by runStartedServices, and results are checked in the content provider's rows, in
 * files on disk against the backend's bytes, in notifications and in toasts. Holding the store's
 * lock keeps the backend from answering while a test acts mid-request.
 */
package cn.bratatro.drabevia;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import cn.bratatro.common.component.ImageLoaderFileNameGenerator;
import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.drabevia.activity.MyVideoDownloadActivity;
import cn.bratatro.drabevia.activity.VideoDetailActivity;
import cn.bratatro.drabevia.activity.VideoPlayerActivity;
import cn.bratatro.drabevia.activity.VideoViewHistoryActivity;
import cn.bratatro.drabevia.activity.WelcomeActivity;
import cn.bratatro.drabevia.fragment.VideoDownloadCompleteFragment;
import cn.bratatro.drabevia.fragment.VideoDownloadGoingFragment;
import cn.bratatro.drabevia.media.player.MediaPlayer;
import cn.bratatro.drabevia.util.FileDownloadUtil2;
import cn.bratatro.drabevia.video.FileDownloadHolder;
import cn.bratatro.drabevia.video.FileDownloadService;
import cn.bratatro.drabevia.video.FileDownloader;
import cn.bratatro.drabevia.video.FileDownloaderManager;
import cn.bratatro.drabevia.video.VideoDownloadCacheDir;
import cn.bratatro.drabevia.view.video.MediaPlayerView;

import com.drabevia.android.app.R;
import com.google.android.exoplayer.hls.Variant;
import com.sun.net.httpserver.HttpServer;

import io.vov.vitamio.widget.VideoView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Inline and full-screen playback over the player stand-ins, downloading, managing
 * downloads and resuming them after the splash.
 */
@Config(shadows = PlayAndDownloadJobsTest.DeviceSurfaceView.class)
public class PlayAndDownloadJobsTest extends AppTestBase {

    /**
     * Base address of the app's content provider; table paths such as history/ or offline/, plus
     * an id, address rows for insert() and row().
     */
    private static final String PROVIDER = "content://cn.bratatro.drabevia.provider.UserVideoDatabaseProvider/";

    /** As on a device, the holder of a SurfaceView on screen has a valid surface. */
    @Implements(SurfaceView.class)
    public static class DeviceSurfaceView extends ShadowSurfaceView {
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            private final Surface surface = new Surface(new SurfaceTexture(0));

            @Override
            public Surface getSurface() {
                return surface;
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    /**
     * The one FileDownloadService that runStartedServices builds on the first queued start and
     * reuses; serviceStarts counts the starts so each gets its own start id.
     */
    private FileDownloadService service;
    private int serviceStarts;

    @Before
    public void mountSdCard() {
        // Runs before each test so code that checks external storage finds it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void inlinePlaybackInTheDetailScreenPlaysPausesSeeksSwitchesAndEnds() {
        // Opens the first video from home; the app's detail map then holds that video, and its id
        // is read from there.
        ActivityController<VideoDetailActivity> screen = openVideoFromHome(0);
        VideoDetailActivity detail = screen.get();
        String id = String.valueOf(app().getVideoDetailMap().get("id"));
        MediaPlayer player = playing(detail);
        // the master playlist was parsed; on a mobile network its second variant plays first
        assertTrue(variant(player).url.endsWith("/hls/" + id + "/m.m3u8"));
        // After settling, the view is recorded both in the local history table and in the
        // backend's video_view rows.
        settle();
        assertFalse(row(PROVIDER + "history/" + id).isEmpty());
        assertTrue(store.rows("video_view").stream().anyMatch(v -> v.get("video_id").getAsString().equals(id)));

        // The inline controller's play trigger toggles between pause and play.
        View controls = popup();
        controls.findViewById(R.id.media_controller_play_plus_trigger).performClick();
        assertFalse(player.isPlaying());
        // While paused, five seconds of clock leave the position where it was.
        int paused = player.getCurrentPosition();
        idle(5);
        assertEquals(paused, player.getCurrentPosition());
        controls.findViewById(R.id.media_controller_play_plus_trigger).performClick();
        assertTrue(player.isPlaying());
        SeekBar bar = (SeekBar) controls.findViewById(R.id.media_controller_progress_handler);
        // The seek is driven through the bar's listener as a drag: start, progress 990, stop.
        // Checking the position against 99 of 100 of the duration, within a second, means 990 sits
        // at 99% of the bar.
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 990, true);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(player.getDuration() * 99 / 100, player.getCurrentPosition(), 1000);

        // Full screen asks for sensor landscape and hides the action bar; the quality panel then
        // switches to the high variant, whose playlist ends in /h.m3u8.
        fullScreen(screen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, detail.getRequestedOrientation());
        assertFalse(detail.getSupportActionBar().isShowing());
        popup().findViewById(R.id.media_controller_video_quality).performClick();
        popup().findViewById(R.id.media_controller_video_quality_high_trigger).performClick();
        assertTrue(variant(player).url.endsWith("/h.m3u8"));
        // Back leaves full screen and returns to portrait without closing the screen; thirty more
        // seconds run the video to its end.
        detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, detail.getRequestedOrientation());
        idle(30);
        assertTrue(player.isEnded());
    }

    @Test
    public void fullScreenPlaybackFromTheHistoryFetchesTheVideoLocksSwitchesAndCloses() throws Exception {
        // The history row's record time is the current time written as yyyyMMddHHmmss.
        insert("history/", "id", "1", "title", "青少年近视的成因",
                "create_record_time", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        VideoViewHistoryActivity history = launch(VideoViewHistoryActivity.class);
        ListView list = (ListView) history.findViewById(R.id.xlistview_main_list_xlv);
        // Clicks the row one past the list's header views; with a null view the position alone
        // reaches the list's listener.
        list.performItemClick(null, list.getHeaderViewsCount() + 1, 0);
        VideoPlayerActivity player = (VideoPlayerActivity) launchNext(history);
        VideoView video = playingVideo(player);
        // On a mobile network the player warns that mobile data is being used.
        assertEquals("正在使用手机流量观看视频", lastToast());
        assertTrue(store.rows("video_view").stream().anyMatch(v -> v.get("video_id").getAsString().equals("1")));
        // fetched: resolution 3 on a mobile network plays the standard stream
        assertEquals(Arrays.asList("锁定", "标清", "下载"), texts(video));

        // Locking makes back show the locked message and keeps the screen open; the same control
        // then reads unlock.
        text(video, "锁定").performClick();
        player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("屏幕已锁定", lastToast());
        assertFalse(player.isFinishing());
        text(video, "解锁").performClick();

        View loading = player.findViewById(R.id.video_player_loading_progress_container_ll);
        // Each tap on the quality control moves one step through standard, high, super and auto;
        // text() finds the control by whichever of the first three labels it shows.
        for (String quality : new String[] {"高清", "超清", "自动"}) {
            long position = video.getCurrentPosition();
            text(video, "标清", "高清", "超清").performClick();
            assertEquals(quality, text(video, quality).getText().toString());
            // that quality's stream opens and goes on where the last one was
            waitFor(() -> loading.getVisibility() == View.VISIBLE);
            waitFor(video::isPlaying);
            assertEquals(position, video.getCurrentPosition(), 1000);
        }
        // After 1800 seconds the video has ended, which closes the full-screen player.
        idle(1800);
        assertTrue(player.isFinishing());
    }

    @Test
    public void downloadFromTheInlineControllerWritesTheFileAndItsNotificationOpensThePlayer() throws Exception {
        // Download location 2 puts the file under core/Download in the app's cache, as the
        // parent-folder check below confirms.
        app().setVideoDownloadLocation(2);
        ActivityController<VideoDetailActivity> screen = openDetail(video("2"));
        playing(screen.get());
        fullScreen(screen);
        popup().findViewById(R.id.media_controller_video_download).performClick();
        assertEquals("开始下载", lastToast());
        // The controller's tap only queues a service start; runStartedServices delivers it, and
        // state "2" in the offline row marks the download as finished.
        runStartedServices();
        waitFor(() -> "2".equals(row(PROVIDER + "offline/2").get("video_download_state")));

        Map<String, String> row = row(PROVIDER + "offline/2");
        File file = new File(row.get("video_download_path"));
        assertEquals(new File(RuntimeEnvironment.getApplication().getCacheDir(), "core/Download"), file.getParentFile());
        // The file holds exactly the bytes the backend serves, and the row's length matches the
        // file's.
        assertArrayEquals(served("2"), Files.readAllBytes(file.toPath()));
        assertEquals(String.valueOf(file.length()), row.get("video_download_length"));
        // the progress notification became the finished one under the same id
        Notification done = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotification(Integer.parseInt(row.get("video_download_notification_id")));
        assertEquals("下载完成", done.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("download", done.getChannelId());
        // Sending the notification's intent starts the player for the video's id; launch builds it
        // so local playback can be checked.
        done.contentIntent.send();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("2", open.getStringExtra("id"));
        VideoPlayerActivity local = launch(VideoPlayerActivity.class, open);
        // the local file plays, with no stream quality or download to offer
        assertEquals(Arrays.asList("锁定", "自动"), texts(playingVideo(local)));
        // Sixty seconds run the local file to its end and the player closes.
        idle(60);
        assertTrue(local.isFinishing());
    }

    @Test
    public void manageDownloadsPausesResumesPlaysAndDeletes() throws Exception {
        VideoView video = playingVideo(open("3"));
        MyVideoDownloadActivity downloads;
        ListView going;
        synchronized (store) {
            // the backend holds its reply, so the download is under way when the user pauses it
            text(video, "下载").performClick();
            // Here the download asks to be confirmed first, unlike on Wi-Fi in the stream-picking
            // test; the positive button agrees.
            ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
            assertEquals("开始下载", lastToast());
            runStartedServices();
            downloads = launch(MyVideoDownloadActivity.class);
            assertEquals("我的下载", ((Toolbar) downloads.findViewById(R.id.toolbar)).getTitle().toString());
            text(downloads.getWindow().getDecorView(), "下载中").performClick();
            going = list(downloads, VideoDownloadGoingFragment.class);
            // The second text of the list shows the free space as a number with two decimals and a
            // K, M or G unit.
            assertTrue(texts(going).get(1).matches("可用空间\\d+\\.\\d\\d[KMG]B"));
            assertTrue(texts(going).contains("角膜塑形镜是什么"));
            // Clicking the first item after the headers pauses the running download; the same
            // click later resumes it.
            going.performItemClick(null, going.getHeaderViewsCount(), 0);
            settle();
            assertTrue(texts(going).contains("已暂停"));
        }
        settle();
        // Once the lock is released and work settles, the paused download still has no offline
        // row.
        assertTrue(row(PROVIDER + "offline/3").isEmpty());
        synchronized (store) {
            going.performItemClick(null, going.getHeaderViewsCount(), 0);
            settle();
            assertTrue(texts(going).contains("下载中"));
        }
        // The resumed download runs to its end, shown by the completion toast.
        waitFor(() -> "视频下载完成".equals(lastToast()));
        File file = new File(row(PROVIDER + "offline/3").get("video_download_path"));
        assertArrayEquals(served("3"), Files.readAllBytes(file.toPath()));

        text(downloads.getWindow().getDecorView(), "已下载").performClick();
        ListView done = list(downloads, VideoDownloadCompleteFragment.class);
        assertTrue(texts(done).contains("角膜塑形镜是什么"));
        // The finished page's item opens the full-screen player on the local file.
        done.performItemClick(null, done.getHeaderViewsCount(), 0);
        VideoPlayerActivity local = (VideoPlayerActivity) launchNext(downloads);
        playingVideo(local);
        idle(60);
        assertTrue(local.isFinishing());

        // The delete menu enters select mode; the click passes the item view so it can be marked,
        // and the delete button then removes both the offline row and the file.
        tapMenu(downloads, R.id.menu_item_delete_videos);
        done.performItemClick(done.getChildAt(done.getHeaderViewsCount()), done.getHeaderViewsCount(), 0);
        downloads.findViewById(R.id.offline_view_delete_select_btn).performClick();
        assertEquals("已删除1个视频", lastToast());
        assertTrue(row(PROVIDER + "offline/3").isEmpty());
        assertFalse(file.exists());
    }

    @Test
    public void unfinishedDownloadResumesAfterTheSplash() throws Exception {
        // leftUnfinished writes the first 100000 bytes and an offline row in state "0"; with
        // automatic download on, the splash resumes the download.
        File file = leftUnfinished("4");
        app().setDownloadVideoAuto(true);
        launch(WelcomeActivity.class);
        waitFor(() -> "自动开启未完成的下载".equals(lastToast()));
        waitFor(() -> "2".equals(row(PROVIDER + "offline/4").get("video_download_state")));
        assertArrayEquals(served("4"), Files.readAllBytes(file.toPath()));
    }

    // ---- the branches the jobs rest on ----

    @Test
    public void inlinePlayerFollowsTheNetworkAndPlaysADownloadedCopy() throws Exception {
        // With no network the detail screen shows the no-network toast; on mobile with Wi-Fi-only
        // mode on, it shows the no-Wi-Fi toast instead.
        Map<String, Object> video = video("1");
        network(-1);
        openDetail(video);
        assertTrue(ShadowToast.showedToast("木有网络呀！"));
        network(ConnectivityManager.TYPE_MOBILE);
        app().setOnlyOpenWiFi(true);
        openDetail(video);
        assertTrue(ShadowToast.showedToast("木有Wifi网络呀！"));
        // on Wi-Fi the third variant plays first; a video without its stream is fetched first
        network(ConnectivityManager.TYPE_WIFI);
        video.remove("hls_uri");
        assertTrue(variant(playing(openDetail(video).get())).url.endsWith("/hls/1/h.m3u8"));
        // a screen left before that fetch answers builds no player
        View left;
        // Holding the store's lock keeps the fetch from answering until the screen is destroyed;
        // after settling, the view has still built no player.
        synchronized (store) {
            ActivityController<VideoDetailActivity> screen = openDetail(video);
            left = find(screen.get().getWindow().getDecorView(), v -> v instanceof MediaPlayerView);
            screen.pause().stop().destroy();
        }
        settle();
        assertNull(field(left, "mediaPlayer"));

        // a finished download plays from its file and is not counted as a view at the server
        File copy = new File(RuntimeEnvironment.getApplication().getCacheDir(), "copy.mp4");
        Files.write(copy.toPath(), served("1"));
        insert("offline/", "id", "1", "video_download_path", copy.getPath(), "video_download_state", "2");
        int views = store.rows("video_view").size();
        ActivityController<VideoDetailActivity> screen = openDetail(video("1"));
        assertNull(field(playing(screen.get()), "chunkSource"));
        assertEquals(views, store.rows("video_view").size());
        fullScreen(screen);
        popup().findViewById(R.id.media_controller_video_download).performClick();
        assertEquals("视频已存在", lastToast());
    }

    @Test
    public void fullScreenPlayerPicksTheStreamByNetworkAndResolutionAndEndsInErrors() {
        // On Wi-Fi video 3 offers standard and video 2 offers high, so the pick depends on the
        // video as well as the network.
        network(ConnectivityManager.TYPE_WIFI);
        assertEquals(Arrays.asList("锁定", "标清", "下载"), texts(playingVideo(open("3"))));
        VideoView video = playingVideo(open("2"));
        assertEquals(Arrays.asList("锁定", "高清", "下载"), texts(video));
        synchronized (store) {
            // on Wi-Fi the download starts without asking; a second tap finds it under way
            text(video, "下载").performClick();
            assertEquals("开始下载", lastToast());
            text(video, "下载").performClick();
            assertEquals("视频下载中...", lastToast());
            // With the lock held, video 5 loses its resolution in the store, so even its fetched
            // data names no stream to pick.
            store.find("video", "5").remove("resolution");
        }
        // no stream can be picked even after the fetch: the screen closes and fetches no more
        VideoPlayerActivity none = open("5");
        waitFor(none::isFinishing);
        assertEquals("视频资源加载失败", lastToast());
        // a stream the server does not have ends in the error dialog, which closes the screen
        app().setVideoDetailMap(video("6"));
        synchronized (store) {
            store.rows("video").remove(store.find("video", "6"));
        }
        VideoPlayerActivity broken = open("6");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("抱歉，当前视频无法播放。"));
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        assertTrue(broken.isFinishing());
    }

    @Test
    public void withoutAutoDownloadTheUnfinishedDownloadWaitsForTheUser() throws Exception {
        // Without automatic download the splash only adds the task; after settling the file is
        // still the 100000 bytes left earlier.
        File file = leftUnfinished("4");
        launch(WelcomeActivity.class);
        waitFor(() -> FileDownloaderManager.getInstance().isDownloadTaskExisted("4"));
        settle();
        assertEquals(100000, file.length());
        MyVideoDownloadActivity downloads = launch(MyVideoDownloadActivity.class);
        text(downloads.getWindow().getDecorView(), "下载中").performClick();
        ListView going = list(downloads, VideoDownloadGoingFragment.class);
        // Without network the resume tap gives the check-network toast; on a mobile network the
        // same tap resumes the download to its end.
        network(-1);
        going.performItemClick(null, going.getHeaderViewsCount(), 0);
        assertEquals("请检查网络情况", lastToast());
        network(ConnectivityManager.TYPE_MOBILE);
        going.performItemClick(null, going.getHeaderViewsCount(), 0);
        waitFor(() -> "2".equals(row(PROVIDER + "offline/4").get("video_download_state")));
        assertArrayEquals(served("4"), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aPausedDownloadReportsNoSpeedAfterThePause() throws Exception {
        // a server that sends the file in slow pieces, so that the pause comes while one is awaited
        HttpServer slow = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        slow.createContext("/", x -> {
            // A response length of 0 makes HttpServer send the body chunked, with no declared
            // length.
            x.sendResponseHeaders(200, 0);
            try (OutputStream out = x.getResponseBody()) {
                for (int i = 0; i < 20; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(200);
                }
            } catch (InterruptedException | IOException e) {
                // the client closed the connection
            }
        });
        slow.start();
        // The listener appends to this list; the test reads its last entry after the pause.
        List<String> events = new ArrayList<String>();
        FileDownloadUtil2 download = new FileDownloadUtil2(app());
        download.setOnDownLoadListener(new FileDownloadUtil2.OnDownLoadListener() {
            @Override public void onStart(FileDownloadHolder f) { events.add("start"); }
            @Override public void onSpeedChange(FileDownloadHolder f) { events.add("speed"); }
            @Override public void onProgressChange(FileDownloadHolder f) { }
            @Override public void onPause(FileDownloadHolder f) { events.add("pause"); }
            @Override public void onStop(FileDownloadHolder f) { }
            @Override public void onComplete(FileDownloadHolder f) { }
            @Override public void onError(FileDownloadHolder f, String error) { }
        });
        download.downloadFile("http://localhost:" + slow.getAddress().getPort() + "/v.mp4",
                new File(app().getCacheDir(), "v.mp4").getPath());
        waitFor(() -> events.contains("start"));
        // Two seconds of main-looper clock pass while the download is receiving pieces.
        idle(2);
        download.pauseDownload();
        settle();
        slow.stop(0);
        // The pause must be the last event: no speed report may follow it.
        assertEquals("pause", events.get(events.size() - 1));
    }

    @Test
    public void theDownloadingRowShowsTheSpeedBeforeTheServiceRunsAndAFailureAsAPause() throws Exception {
        // a server that sends two pieces of the file when the test lets it, then hangs up
        CountDownLatch more = new CountDownLatch(1);
        // more lets the second piece go, and hangUp lets the handler throw, breaking the response.
        CountDownLatch hangUp = new CountDownLatch(1);
        HttpServer failing = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        failing.createContext("/", x -> {
            // The declared 64 KB is never sent in full; only 2 KB come before the exception ends
            // the exchange.
            x.sendResponseHeaders(200, 64 * 1024);
            OutputStream out = x.getResponseBody();
            try {
                out.write(new byte[1024]);
                out.flush();
                more.await();
                out.write(new byte[1024]);
                out.flush();
                hangUp.await();
            } catch (InterruptedException e) {
                // the test is over
            }
            throw new IOException("hung up");
        });
        failing.start();
        app().setVideoDownloadLocation(2);
        // The holder gets id 3, the title shown in the row, the failing server's address and the
        // video's data.
        FileDownloadHolder holder = new FileDownloadHolder();
        holder.setDownloadID("3");
        holder.setDownloadTitle("角膜塑形镜是什么");
        holder.setFileDownloadUrl("http://localhost:" + failing.getAddress().getPort() + "/v.mp4");
        holder.setAdditionalArgsMap(video("3"));
        // as the player's download control starts it; the download service has not run yet
        FileDownloaderManager.getInstance().addTask("3", new FileDownloader(app(), holder));
        // The task is added and started on the manager directly, with no service start delivered.
        FileDownloaderManager.getInstance().startDownload("3");
        MyVideoDownloadActivity downloads = launch(MyVideoDownloadActivity.class);
        text(downloads.getWindow().getDecorView(), "下载中").performClick();
        ListView going = list(downloads, VideoDownloadGoingFragment.class);
        // Waits until the holder reports a total byte count, then lets two seconds pass before the
        // second piece so a speed can be measured.
        waitFor(() -> holder.getTotalByte() > 0);
        idle(2);
        more.countDown();
        // The row shows a speed ending in B/s before any service has run; after the hang-up the
        // row reads paused.
        waitFor(() -> texts(going).stream().anyMatch(t -> t.endsWith("B/s")));
        hangUp.countDown();
        waitFor(() -> texts(going).contains("已暂停"));
        failing.stop(0);
    }

    // ---- the host's part, as the device, the network or the user ----

    /** The detail screen of the video, opened as a list row opens it. */
    private ActivityController<VideoDetailActivity> openDetail(Map<String, Object> video) {
        // setup() runs create, start and resume, so the screen begins loading the video from the
        // detail map at once; the intent asks for the complex media player.
        app().setVideoDetailMap(video);
        return Robolectric.buildActivity(VideoDetailActivity.class, new Intent(app(), VideoDetailActivity.class)
                .putExtra(VideoDetailActivity.TYPE_MEDIA_PLAYER, VideoDetailActivity.TYPE_COMPLEX_MEDIA_PLAYER)).setup();
    }

    /** The full-screen player of the video, opened as the history or the downloads open it. */
    private VideoPlayerActivity open(String id) {
        // The id extra is the only input; the player looks the video up from it.
        return launch(VideoPlayerActivity.class, new Intent(app(), VideoPlayerActivity.class).putExtra("id", id));
    }

    /** The detail screen's inline player, once it plays. */
    private MediaPlayer playing(Activity detail) {
        MediaPlayerView view = (MediaPlayerView) find(detail.getWindow().getDecorView(), v -> v instanceof MediaPlayerView);
        // mediaPlayer is private to the view; the wait needs it both built and playing.
        waitFor(() -> field(view, "mediaPlayer") != null && ((MediaPlayer) field(view, "mediaPlayer")).isPlaying());
        return (MediaPlayer) field(view, "mediaPlayer");
    }

    /** The variant the inline player's HLS source plays. */
    private static Variant variant(MediaPlayer player) {
        // Reads currentVariant off the player's private chunkSource by reflection.
        return (Variant) field(field(player, "chunkSource"), "currentVariant");
    }

    /** The full-screen player's video, once it plays, tapped to show its controls. */
    private VideoView playingVideo(Activity player) {
        VideoView video = (VideoView) player.findViewById(R.id.video_player_screen_vv);
        waitFor(video::isPlaying);
        settle();
        // A touch at (10, 10) shows the video's controls, whose texts the tests read.
        video.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        return video;
    }

    /** The inline controller's panel, shown in a popup window. */
    private static View popup() {
        // The content of the latest popup window the application has shown.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** The user goes full screen, the device turns and the user taps the video to show the controls. */
    private void fullScreen(ActivityController<?> screen) {
        popup().findViewById(R.id.media_controller_full_screen_trigger).performClick();
        // The +land qualifier and configurationChange reproduce the device turning; the touch
        // afterwards shows the controls again.
        RuntimeEnvironment.setQualifiers("+land");
        screen.configurationChange();
        settle();
        screen.get().getWindow().getDecorView().dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        settle();
    }

    /** As the device does, delivers each start of the download service to the one running service. */
    private void runStartedServices() {
        // Drains the queued service starts. The first builds the service and calls onCreate; every
        // start gets the next start id from serviceStarts, so ids run on as 1, 2 and so on across
        // calls within a test.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (service == null) {
                service = Robolectric.buildService(FileDownloadService.class, intent).get();
                service.onCreate();
            }
            service.onStartCommand(intent, 0, ++serviceStarts);
        }
    }

    /** Lets the given seconds of the players' clocks pass. */
    private static void idle(int seconds) {
        // Moves the main looper's clock by the given seconds, running whatever was due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The video as the backend gives it. */
    private Map<String, Object> video(String id) {
        // The video with this id as the backend's fetch route lists it under "videos".
        return fetchFirst("/video/fetch", "videos", "id", id);
    }

    /** The bytes the backend serves for the video's download. */
    private byte[] served(String id) throws Exception {
        // Reads the file from the backend over HTTP, so checks compare against exactly the bytes a
        // download should write.
        try (InputStream in = new URL(backend.getBaseUrl() + "/files/video/" + id + ".mp4").openStream()) {
            return in.readAllBytes();
        }
    }

    /** An earlier run left the video's download unfinished: its offline row and its first bytes. */
    private File leftUnfinished(String id) throws Exception {
        // The partial file is named by ImageLoaderFileNameGenerator from the video's original
        // address; Arrays.copyOf keeps the first 100000 served bytes, padding with zeros if there
        // were fewer.
        String url = TypeUtil.getString(video(id).get("original_uri"));
        File file = new File(VideoDownloadCacheDir.getCacheDir(app(), "Download", 0),
                new ImageLoaderFileNameGenerator().generate(url));
        Files.write(file.toPath(), Arrays.copyOf(served(id), 100000));
        insert("offline/", "id", id, "video_download_path", file.getPath(), "video_download_length", "100000",
                "video_download_state", "0");
        return file;
    }

    private static void insert(String table, String... keysAndValues) {
        ContentValues values = new ContentValues();
        // Arguments are read as key, value pairs, each put as a string.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            values.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse(PROVIDER + table), values);
    }

    /** The first row the provider gives for the uri (empty when none). */
    private static Map<String, String> row(String uri) {
        Map<String, String> row = new HashMap<String, String>();
        // The loop stops at once when moveToFirst fails, so an empty result gives an empty map;
        // only the first row is read, and every column comes back as a string.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse(uri), null, null, null, null)) {
            for (int i = 0; c.moveToFirst() && i < c.getColumnCount(); i++) {
                row.put(c.getColumnName(i), c.getString(i));
            }
        }
        return row;
    }

    /** The list of a page of the downloads screen. */
    private static ListView list(MyVideoDownloadActivity downloads, Class<?> page) {
        // Returns the list of the first fragment of the given class the manager holds, or null
        // when that page has not been added.
        for (Fragment f : downloads.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(f)) {
                return (ListView) f.getView().findViewById(R.id.xlistview_main_list_xlv);
            }
        }
        return null;
    }

    /** The shown text view under the view that shows one of the texts. */
    private static TextView text(View view, String... texts) {
        // Matches a TextView whose text equals any one of the given texts.
        return (TextView) find(view, v -> v instanceof TextView && Arrays.asList(texts).contains(((TextView) v).getText().toString()));
    }

    /** A field the app keeps to itself (the player it built, the stream it picked). */
    private static Object field(Object o, String name) {
        // Walks up from the runtime class to the class or superclass that declares the field;
        // reaching a class with no superclass turns the last failure into an AssertionError.
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (ReflectiveOperationException e) {
                if (c.getSuperclass() == null) {
                    throw new AssertionError(e);
                }
            }
        }
    }
}
