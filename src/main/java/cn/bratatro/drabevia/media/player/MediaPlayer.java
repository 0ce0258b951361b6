/*
 * Plays a video into a SurfaceView through an ExoPlayer with one video renderer and one audio
 * renderer, and serves as the player behind a MediaController. setDataSource decides between a
 * local file and an HLS stream: it fetches the master playlist, sorts its variants by bandwidth
 * and prepares the renderers; ExoPlayer state callbacks then drive the loading panel, the
 * controller and maybeStartPlayback, which attaches the surface, picks a starting quality from the
 * network type and starts playback once. stop and release tear down the player, while resume and
 * restart rebuild it through init and setDataSource from the saved uri, headers and position. All
 * callbacks, the progress polling task and the delayed auto-restart after a player error run on a
 * Handler bound to the main looper.
 */
package cn.bratatro.drabevia.media.player;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaCodec;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.FrameworkSampleSource;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.hls.HlsChunkSource;
import com.google.android.exoplayer.hls.HlsMasterPlaylist;
import com.google.android.exoplayer.hls.HlsMasterPlaylistParser;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.hls.Variant;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.UriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Every MediaPlayerControl call checks exoPlayer for null first, because release sets it to null
 * and it stays null until init runs again through restart.
 */
public class MediaPlayer implements MediaController.MediaPlayerControl {

    /**
     * Passed to ExoPlayer.Factory.newInstance as the minimum buffer and rebuffer durations in
     * milliseconds; onDrawnToSurface also reuses the 1000 value as the controller's show timeout.
     */
    private final static int DEFAULT_MIN_BUFFER_MILLIS_SECOND = 1000;
    private final static int DEFAULT_MIN_REBUFFER_MILLIS_SECOND = 2000;
    /**
     * Delay before onPlayerError calls resume, so after a playback error the player is rebuilt ten
     * seconds later.
     */
    private final static int DEFAULT_EXCEPTION_AUTO_RESTART_MILLIS_SECOND = 10000;

    /**
     * uri and headers are stored by setDataSource only when the uri is non-empty, and restart(int)
     * replays them to rebuild the same source.
     */
    private String uri;
    private String title;
    private Map<String, String> headers;
    /**
     * Empty or null means no download: isDownloadVideoSupported returns false for both, and
     * downloadVideo does nothing on null.
     */
    private String downloadURL;

    private Context context;
    private ExoPlayer exoPlayer;
    /**
     * Bound to the main looper when a context is given, otherwise null; a null handler turns a
     * player error into an immediate handleException instead of a delayed resume.
     */
    private Handler eventHandler;

    /**
     * Consumed by maybeStartPlayback, which clears it after the first start; restart(int) sets it
     * back to true so a rebuilt player plays again.
     */
    private boolean isAutoPlayEnabled = true;//自动播放标记
    private boolean isFullScreenSupported = true;
    /**
     * While true, each STATE_READY lets maybeStartPlayback choose a quality from the network type;
     * the auto-start cases of updateVideoQuality clear it, and stop and release set it back to
     * true.
     */
    private boolean isSemiAutoVideoQualityAvailable = true;//可设置自动视频清晰度标记

    /**
     * No method in this class assigns these three flags, so the controller always sees them as
     * true.
     */
    private boolean canPause = true;
    private boolean canSeekBackward = true;
    private boolean canSeekForward = true;
    /**
     * When true, setDataSource refuses to stream unless the active network is Wi-Fi.
     */
    private boolean isWifiNetworkOnly = false;

    private MediaController mediaController;

    /**
     * Created in renderHLS; null for local files, in which case setAdaptiveAndCurrentVariant only
     * re-seeks.
     */
    private HlsChunkSource chunkSource;
    private MediaCodecVideoTrackRenderer videoRenderer;
    private MediaCodecAudioTrackRenderer audioRenderer;

    /**
     * Replaced by a new meter on each renderHLS; the progress task reads its bitrate estimate to
     * report network traffic.
     */
    private DefaultBandwidthMeter bandwidthMeter;

    private IDownloadHandler downloadHandler;
    private SurfaceView surfaceView;
    private View shutterView;
    private IMediaLoadingProgressStatusPanel mediaLoadingProgressStatusPanel;

    /**
     * Starts unknown and becomes VIDEO_QUALITY_AUTO in renderHLS; updateVideoQuality ignores a
     * request equal to this value.
     */
    private int currentVideoQuality = VIDEO_QUALITY_UNKNOWN;
    /**
     * Copy of the playlist variants sorted by ascending bandwidth, so index 0 is the lowest
     * bitrate and each quality level maps to an index; null until an HLS source is rendered.
     */
    private List<Variant> hlsMediaVariantList;

    /**
     * Position in milliseconds saved by pause, stop and release before the player changes, so
     * resume still has a position after the player is gone.
     */
    private int lastPosition = 0; //当前播放时间

    /**
     * Loading overlay callbacks; the class shows it on buffering and errors, hides it on ready,
     * pause, stop and release, and feeds it traffic and buffer figures every 500 ms while
     * buffering.
     */
    public interface IMediaLoadingProgressStatusPanel {
        void showMediaLoadingProgressPanel();
        void hideMediaLoadingProgressPanel();
        boolean isMediaLoadingProgressPanelShowing();
        void setMessage(int messageId);
        void setMessage(String message);
        void updatePercent(int percent);
        void updateNetworkTraffic(int kbytesPerSecond);
    }

    /**
     * Receives the download URL when the controller's download action is used; without one,
     * downloadVideo only shows a toast.
     */
    public interface IDownloadHandler {
        void toDownload(String downloadURL);
    }

    /**
     * Takes the views directly and enables the controller immediately through init.
     */
    public MediaPlayer(Context context, SurfaceView surfaceView,
                       IMediaLoadingProgressStatusPanel mediaLoadingProgressStatusPanel, View shutterView) {
        init(context, surfaceView, mediaLoadingProgressStatusPanel, shutterView);
    }

    /**
     * Same setup as init, except the views come from the MediaView, which must also implement
     * IMediaLoadingProgressStatusPanel, and the controller starts disabled until onDrawnToSurface
     * enables it after the first frame.
     */
    public MediaPlayer(Context context, final MediaView mediaView) {
        this.context = context;

        if (this.context != null)
            this.eventHandler = new Handler(this.context.getMainLooper());

        if (mediaView != null) {
            surfaceView = mediaView.getMediaSurfaceView();
            shutterView = mediaView.getMediaShutterView();
            // Throws ClassCastException if the MediaView does not implement the panel interface.
            mediaLoadingProgressStatusPanel = (IMediaLoadingProgressStatusPanel)mediaView;
            if (mediaLoadingProgressStatusPanel != null)
                mediaLoadingProgressStatusPanel.setMessage("奋斗中");
        }

        if (surfaceView != null && surfaceHolderCallback != null)
            surfaceView.getHolder().addCallback(surfaceHolderCallback);

        // Two renderers match the video and audio pair handed to prepare in render; the listener
        // must be added before prepare so the first state changes are seen.
        this.exoPlayer = ExoPlayer.Factory.newInstance(
                2, DEFAULT_MIN_BUFFER_MILLIS_SECOND, DEFAULT_MIN_REBUFFER_MILLIS_SECOND);
        this.exoPlayer.addListener(exoPlayerListener); //for listening player state

        if (this.context != null && surfaceView != null) {
            // init player's control view
            this.mediaController = new MediaController(this.context);
            this.mediaController.setAnchorView(surfaceView);
            this.mediaController.setMediaPlayer(this);
            // The first drawn frame enables the controller in onDrawnToSurface, so it cannot be
            // used before video appears.
            this.mediaController.setEnabled(false); //default is false now
        }
    }

    public void setDownloadURL(String downloadURL) {
        this.downloadURL = downloadURL;
    }

    public void setDownloadURL(String downloadURL, IDownloadHandler downloadHandler) {
        this.downloadURL = downloadURL;
        this.downloadHandler = downloadHandler;
    }

    public void setAutoPlayEnabled(boolean isAutoPlayEnabled) {
        this.isAutoPlayEnabled = isAutoPlayEnabled;
    }

    public void setFullScreenSupported(boolean isFullScreenSupported) {
        this.isFullScreenSupported = isFullScreenSupported;
    }

    public void setWifiNetworkOnly(boolean isWifiNetworkOnly) {
        this.isWifiNetworkOnly = isWifiNetworkOnly;
    }

    /**
     * Returns false when no controller exists, which happens without a context or surface view, or
     * after release.
     */
    public boolean isFullScreen() {
        boolean isFullScreen = false;
        if (mediaController != null)
            isFullScreen = mediaController.isFullScreen();
        return isFullScreen;
    }

    public void fullScreen(boolean isFullScreen) {
        if (mediaController != null)
            mediaController.fullScreen(isFullScreen);
    }

    /**
     * true is the pause/play state and ends the controller's loading indicator; false is the
     * restart-from-beginning state and starts it. Either way the controller's button is then
     * updated with the same flag.
     */
    private void updatePausePlayRestartStatus(boolean isPausePlayStatus) {
        if (mediaController != null) {
            if (isPausePlayStatus)//暂停、播放状态
                mediaController.setProgressLoading(false);//结束 loading
            else//重头开始状态
                mediaController.setProgressLoading(true);//开始 loading
            mediaController.updatePausePlayRestart(isPausePlayStatus);
        }
    }

    /**
     * Builds a new ExoPlayer and controller on the given views; restart(int) calls it after
     * release, so it must leave exoPlayer non-null for the following seekTo and prepare to work.
     */
    private void init(Context context, SurfaceView surfaceView,
        IMediaLoadingProgressStatusPanel mediaLoadingProgressStatusPanel, View shutterView) {
        this.context = context;

        if (this.context != null)
            this.eventHandler = new Handler(this.context.getMainLooper());

        this.surfaceView = surfaceView;
        if (this.surfaceView != null && surfaceHolderCallback != null)
            this.surfaceView.getHolder().addCallback(surfaceHolderCallback);

        this.mediaLoadingProgressStatusPanel = mediaLoadingProgressStatusPanel;
        if (this.mediaLoadingProgressStatusPanel != null)
            this.mediaLoadingProgressStatusPanel.setMessage("奋斗中");

        this.shutterView = shutterView;

        this.exoPlayer = ExoPlayer.Factory.newInstance(
                2, DEFAULT_MIN_BUFFER_MILLIS_SECOND, DEFAULT_MIN_REBUFFER_MILLIS_SECOND);
        this.exoPlayer.addListener(exoPlayerListener); //for listening player state

        if (this.context != null && this.surfaceView != null) {
            // init player's control view
            this.mediaController = new MediaController(this.context);
            this.mediaController.setAnchorView(this.surfaceView);
            this.mediaController.setMediaPlayer(this);
            // Unlike the MediaView constructor, this path enables the controller at once; stop and
            // release disable it again.
            this.mediaController.setEnabled(true);
        }
    }

    /**
     * Rebuilds playback at the current position. getCurrentPosition returns 0 when the player was
     * released, so the position saved in lastPosition is used instead; for example, after release
     * at 42000 ms, resume restarts at 42000.
     */
    public void resume() {
        int currentPostion = getCurrentPosition();
        if (currentPostion == 0)
            currentPostion = lastPosition;
        restart(currentPostion);
    }

    /**
     * With a live player this is just a seek to 0 on the same source; only when the player has
     * been released does it rebuild everything from position 0.
     */
    @Override
    public void restart() {
        if (this.exoPlayer != null) {
            seekTo(0);
        }
        else {
            restart(0);
        }
    }

    /**
     * Order matters: stop and release record lastPosition and free the old player, init creates
     * the new one, and seekTo must run before setDataSource so the new player begins preparing at
     * the requested position rather than at 0.
     */
    private void restart(int currentPostion) {
        stop(); //stop current exoPlayer
        release(); //release current exoPlayer

        // Forced on so that the rebuilt player starts by itself when it reaches STATE_READY,
        // whatever the caller set before.
        isAutoPlayEnabled = true;
        //下面开始重新设置player播放
        //first, 重新初始化mediaPlayer
        init(this.context, this.surfaceView, this.mediaLoadingProgressStatusPanel, this.shutterView);
        //second, seek to current postion for player
        seekTo(currentPostion);
        //third, 重新播放当前视频
        setDataSource(uri, headers);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Loads the master playlist once and continues in renderHLS from the fetcher's callback, which
     * is delivered on the main looper, so rendering happens on the main thread.
     */
    private void setHLSMasterPlaylist(final String httpURL, final String userAgent, final String contentId) {
        HlsMasterPlaylistParser hlsMasterPlaylistParser = new HlsMasterPlaylistParser();
        final ManifestFetcher<HlsMasterPlaylist> mediaPlaylistFetcher =
            new ManifestFetcher<HlsMasterPlaylist>(hlsMasterPlaylistParser, contentId, httpURL, userAgent);

        mediaPlaylistFetcher.singleLoad(
            context.getMainLooper(), new ManifestFetcher.ManifestCallback<HlsMasterPlaylist>() {
                @Override
                public void onManifest(String contentId, HlsMasterPlaylist manifest) {
                    // A missing or empty variant list is replaced by a one-variant playlist whose
                    // only variant is the requested URL itself, so a media playlist URL still
                    // plays, with hlsMediaVariantList then holding one entry.
                    final HlsMasterPlaylist masterPlaylist = (manifest == null || manifest.variants == null ||
                        manifest.variants.size() == 0) ? new HlsMasterPlaylist(Uri.parse(""),
                        Collections.singletonList(new Variant(0, httpURL, 0, null, -1, -1))) : manifest;
                    renderHLS(contentId, masterPlaylist, userAgent);
                }

                @Override
                public void onManifestError(String contentId, IOException e) {
                    // A failed playlist fetch shows the error and tears the player down; there is
                    // no automatic retry on this path.
                    handleException(e);
                }
            });
    }

    /**
     * Picks the source in a fixed order: an existing local file path plays directly; otherwise a
     * connected network allowed by isWifiNetworkOnly streams as HLS; otherwise an error is shown.
     * An empty uri shows the invalid-address error and leaves the stored uri unchanged.
     */
    public void setDataSource(String uri, Map<String, String> headers) {
        if (!TextUtils.isEmpty(uri)) {
            this.uri = uri;
            this.headers = headers;

            boolean isExistingLocalFile = false;
            boolean isNetworkAvailable = false;
            boolean isSpecialNetworkAvailable = false;

            //case 1
            File localFile = new File(uri);//判断是否已经下载，如果已经下载，则直接播放
            // The uri is tested as a file path first, so a downloaded copy wins over streaming
            // even when a network is available.
            if (localFile.exists()) {
                isExistingLocalFile = true;
            }

            if (isExistingLocalFile) {
                renderLocal(uri, headers);
            } else {
                //case 2
                ConnectivityManager connectivityManager =
                    (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // A null ConnectivityManager or a disconnected network leaves isNetworkAvailable
                // false and ends in the no-network error.
                if (connectivityManager != null) {
                    NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                    if (info != null && info.isConnected()) {
                        isNetworkAvailable = true;

                        // Example: with isWifiNetworkOnly true on a mobile connection,
                        // isNetworkAvailable is true but isSpecialNetworkAvailable stays false, so
                        // the third branch shows the Wi-Fi-only message.
                        if (!isWifiNetworkOnly) {
                            isSpecialNetworkAvailable = true;
                        } else {
                            if (ConnectivityManager.TYPE_WIFI == info.getType()) { //for Wifi only
                                isSpecialNetworkAvailable = true;
                            }
                        }

                    }
                }

                //针对以上两个case，按照适当的顺序开始播放
                if (isNetworkAvailable && isSpecialNetworkAvailable) { //order - 1
                    // Null user agent and content id: renderHLS substitutes getUserAgent when the
                    // agent is null.
                    setHLSMasterPlaylist(uri, null, null);
                }
                else if (!isNetworkAvailable) { //order - 2
                    handleError("木有网络呀！", -1);
                }
                else if (isNetworkAvailable && !isSpecialNetworkAvailable) { //order - 3
                    handleError("木有Wifi网络呀！", -1);
                }
            }
            //我们在这里只实现本地和网络的播放，其他的传输协议或者实现另外的视频播放器实现
        } else {
            // Any error here runs handleError, which releases the player, so later playback needs
            // restart or resume to rebuild it.
            handleError("视频地址无效！", -2);
        }
    }

    /**
     * Shows the shutter over the video, then pauses, stops and releases in that order so
     * lastPosition is saved before the player is dropped, and finally toasts the message if there
     * is one.
     */
    private void handleError(String message, int errorCode) {
        //show error panel
        if (shutterView != null)
            shutterView.setVisibility(View.VISIBLE);

        pause();
        stop();
        release();

        if (!TextUtils.isEmpty(message))
            showMessage(message);
    }

    /**
     * Appends the exception's localized message to the error text; a null message is appended as
     * the text null.
     */
    private void handleException(Exception ex) {
        handleError("错误！" + ex.getLocalizedMessage(), -1);
        ex.printStackTrace();
    }

    public void setDataSource(String uri) {
        setDataSource(uri, null);
    }

    /**
     * Builds the user agent from this app's version name and the Android release; if the package
     * cannot be found, the version part becomes a question mark.
     */
    private static String getUserAgent(Context context) {
        String applicationName;
        try {
            String packageName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            applicationName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            applicationName = "?";
        }
        return "KSPlayer/" + applicationName + " (Linux;Android " + Build.VERSION.RELEASE + ") " + "ExoPlayerLib/1.0.13";
    }

    /**
     * Forwards the adaptive flag and the fixed variant to the chunk source, then seeks to the
     * current position so loading restarts at the same spot under the new selection; a null
     * variant is used by the VIDEO_QUALITY_AUTO case.
     */
    private void setAdaptiveAndCurrentVariant(boolean isAdaptive, Variant currentVariant) {
        if (chunkSource != null) {
            chunkSource.setAdaptive(isAdaptive);
            chunkSource.setCurrentVariant(currentVariant);
        }
        if (exoPlayer != null)
            exoPlayer.seekTo(exoPlayer.getCurrentPosition());
    }

    /**
     * Wraps the file path in a file Uri and feeds one sample source to both renderers;
     * hlsMediaVariantList is not set here, so quality switching stays unavailable for local files.
     */
    private void renderLocal(String uri, Map<String, String> headers) {
        FrameworkSampleSource frameworkSampleSource = new FrameworkSampleSource(
            context, Uri.fromFile(new File(uri)), headers, 2);
        MediaCodecVideoTrackRenderer mediaCodecVideoTrackRenderer = new MediaCodecVideoTrackRenderer(
            frameworkSampleSource, 1, 0L, eventHandler, mediaCodecVideoTrackRendererEventListener, 50);
        MediaCodecAudioTrackRenderer mediaCodecAudioTrackRenderer =
                new MediaCodecAudioTrackRenderer(frameworkSampleSource);
        render(mediaCodecVideoTrackRenderer, mediaCodecAudioTrackRenderer);
    }

    /**
     * Builds the HLS pipeline: a bandwidth meter that both the data source and the chunk source
     * share, a sorted copy of the variants for quality selection, and an HLS sample source shared
     * by the video and audio renderers.
     */
    private void renderHLS(String contentId, HlsMasterPlaylist hlsMasterPlaylist, String userAgent) {
        userAgent = userAgent == null ? getUserAgent(context) : userAgent;
        // Reset to VIDEO_QUALITY_AUTO so the first updateVideoQuality call from maybeStartPlayback
        // is not skipped as a repeat of an earlier quality.
        currentVideoQuality = VIDEO_QUALITY_AUTO;

        bandwidthMeter = new DefaultBandwidthMeter();

        DataSource dataSource = new UriDataSource(userAgent, bandwidthMeter);

        boolean renderingReady = false;
        if (hlsMasterPlaylist == null || hlsMasterPlaylist.variants == null) {
        } else {
            hlsMediaVariantList = new ArrayList<Variant>(hlsMasterPlaylist.variants);
            // Ascending by bandwidth, ties broken by the variant's index. Example: bandwidths
            // 800000, 200000, 400000 sort to 200000, 400000, 800000, so VIDEO_QUALITY_LOW picks
            // 200000 and VIDEO_QUALITY_HIGH picks 800000.
            Collections.sort(hlsMediaVariantList, new Comparator<Variant>() {
                @Override
                public int compare(Variant lhs, Variant rhs) {
                    int bwDiff = lhs.bandwidth - rhs.bandwidth;
                    return bwDiff == 0 ? lhs.index - rhs.index : bwDiff;
                }
            });
            // True only when the playlist has more than one variant; the single-variant fallback
            // built in setHLSMasterPlaylist gives false.
            renderingReady = hlsMasterPlaylist.variants.size() > 1 ? true : false;
        }

        chunkSource = new HlsChunkSource(dataSource, hlsMasterPlaylist, bandwidthMeter, null, renderingReady);

        HlsSampleSource hlsSampleSource = new HlsSampleSource(chunkSource, true, 2);
        MediaCodecVideoTrackRenderer mediaCodecVideoTrackRenderer = new MediaCodecVideoTrackRenderer(
            hlsSampleSource, 1, 0L, eventHandler, mediaCodecVideoTrackRendererEventListener, 50);
        MediaCodecAudioTrackRenderer mediaCodecAudioTrackRenderer = new MediaCodecAudioTrackRenderer(
            hlsSampleSource);
        render(mediaCodecVideoTrackRenderer, mediaCodecAudioTrackRenderer);
    }

    /**
     * Stores the renderers for later surface messages and for start's idle check, then prepares
     * the player; nothing is prepared if the player has been released.
     */
    private void render(MediaCodecVideoTrackRenderer mediaCodecVideoTrackRenderer,
                        MediaCodecAudioTrackRenderer mediaCodecAudioTrackRenderer) {
        this.videoRenderer = mediaCodecVideoTrackRenderer;
        this.audioRenderer = mediaCodecAudioTrackRenderer;

        if (exoPlayer != null)
            exoPlayer.prepare(mediaCodecVideoTrackRenderer, mediaCodecAudioTrackRenderer);
        //then onPlayerStateChanged will be invoked when loading, buffering and playing
    }

    /**
     * Called on every STATE_READY. It hands the current surface to the video renderer, applies the
     * network-based starting quality while isSemiAutoVideoQualityAvailable is still true, and
     * starts playback only on the first call after autoplay was enabled. It returns early without
     * a valid surface, renderer or player.
     */
    private void maybeStartPlayback() {
        if (surfaceView == null)
            return;

        Surface surface = surfaceView.getHolder().getSurface();
        if (surface == null || !surface.isValid() || videoRenderer == null || exoPlayer == null)
            return;

        // Sent on each ready state so that a surface created after prepare still reaches the
        // renderer.
        exoPlayer.sendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);

        //if isSemiAutoVideoQualityAvailable, 根据 Wifi/3G 切换视频画质
        if (isSemiAutoVideoQualityAvailable) {
            // Mobile starts adaptive playback at the second-lowest variant and Wi-Fi at the third;
            // other network types change nothing. With two variants on Wi-Fi, the HIGH case needs
            // three, so nothing changes and the flag stays true for the next ready state.
            ConnectivityManager connectivityManager =
                    (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                if (info != null && info.isConnected()) {
                    switch (info.getType()) {
                        case ConnectivityManager.TYPE_MOBILE: //如果mobile用户，默认使用中等静态画质
                            updateVideoQuality(VIDEO_QUALITY_AUTO_START_WITH_STANDARD);
                            break;
                        case ConnectivityManager.TYPE_WIFI: //如果Wifi用户，默认使用高值静态画质
                            updateVideoQuality(VIDEO_QUALITY_AUTO_START_WITH_HIGH);
                            break;
                    }
                }
            }
        }

        //finally start to play video
        if (isAutoPlayEnabled) {
            // Cleared right after starting so that later ready states, such as after a seek or
            // rebuffer, do not restart a paused video.
            start(); //start to play video
            isAutoPlayEnabled = false;
        }
    }

    /**
     * Keeps the player object so it can be prepared again, but saves the position first; the
     * controller stays disabled until the next first frame or init.
     */
    public void stop() {
        // Re-arms network-based quality selection for the next time playback becomes ready.
        isSemiAutoVideoQualityAvailable = true;
        if (mediaLoadingProgressStatusPanel != null &&
            mediaLoadingProgressStatusPanel.isMediaLoadingProgressPanelShowing())
            mediaLoadingProgressStatusPanel.hideMediaLoadingProgressPanel();
        if (mediaController != null) {
            mediaController.hide();
            mediaController.setEnabled(false);
        }
        if (exoPlayer != null) {
            lastPosition = getCurrentPosition();
            exoPlayer.stop();
        }
    }

    /**
     * Drops the player, renderers and controller and clears all pending handler work, including
     * the progress polling task and any delayed auto-restart; after this only resume, restart or
     * start can bring playback back.
     */
    public void release() {
        isSemiAutoVideoQualityAvailable = true;
        if (mediaLoadingProgressStatusPanel != null &&
            mediaLoadingProgressStatusPanel.isMediaLoadingProgressPanelShowing())
            mediaLoadingProgressStatusPanel.hideMediaLoadingProgressPanel();
        if (mediaController != null) {
            mediaController.hide();
            mediaController.setEnabled(false);
            mediaController = null;
        }
        if (exoPlayer != null) {
            lastPosition = getCurrentPosition();
            exoPlayer.release();
            exoPlayer = null;
        }
        // A null token removes every pending callback and message on this handler, not only those
        // posted by this class.
        if (eventHandler != null)
            eventHandler.removeCallbacksAndMessages(null);

        videoRenderer = null;
        audioRenderer = null;
    }

    @Override
    public boolean canPause() {
        return canPause;
    }

    @Override
    public boolean canSeekBackward() {
        return canSeekBackward;
    }

    @Override
    public boolean canSeekForward() {
        return canSeekForward;
    }

    @Override
    public int getAudioSessionId() {
        // Throws for any caller; audio sessions are not exposed.
        throw new UnsupportedOperationException();
    }

    @Override
    public int getBufferPercentage() {
        int bufferPercentage = 0;
        if (exoPlayer != null)
            bufferPercentage = exoPlayer.getBufferedPercentage();
        return bufferPercentage;
    }

    @Override
    public int getCurrentPosition() {
        int currentPosition = 0;
        if (exoPlayer != null)
            currentPosition = (int) exoPlayer.getCurrentPosition();
        return currentPosition;
    }

    @Override
    public int getDuration() {
        int duration = 0;
        if (exoPlayer != null)
            duration = (int) exoPlayer.getDuration();
        return duration;
    }

    /**
     * Reports the play-when-ready flag, so it is true while buffering or ended as long as playback
     * was requested.
     */
    @Override
    public boolean isPlaying() {
        boolean isPlaying = false;
        if (exoPlayer != null)
            isPlaying = exoPlayer.getPlayWhenReady();
        return isPlaying;
    }

    /**
     * False whenever the player has been released, even if the video had finished.
     */
    @Override
    public boolean isEnded() {
        boolean isEnded = false;
        if (exoPlayer != null)
            isEnded = (ExoPlayer.STATE_ENDED == exoPlayer.getPlaybackState());
        return isEnded;
    }

    /**
     * Saves the position before clearing play-when-ready so resume can return there; it does not
     * stop loading.
     */
    @Override
    public void pause() {
        if (mediaLoadingProgressStatusPanel != null &&
            mediaLoadingProgressStatusPanel.isMediaLoadingProgressPanelShowing())
            mediaLoadingProgressStatusPanel.hideMediaLoadingProgressPanel();
        if (exoPlayer != null) {
            lastPosition = getCurrentPosition();
            exoPlayer.setPlayWhenReady(false);
        }
    }

    @Override
    public void seekTo(int pos) {
        if (exoPlayer != null)
            exoPlayer.seekTo(pos);
    }

    /**
     * Plays on the live player unless it is idle with renderers already set, as after stop; that
     * case and a released player go through resume, which rebuilds the source at the saved
     * position.
     */
    @Override
    public void start() {
        if (exoPlayer != null && !(exoPlayer.getPlaybackState() == ExoPlayer.STATE_IDLE && videoRenderer != null))
            exoPlayer.setPlayWhenReady(true);
        else
            resume();
    }

    /**
     * next and previous both throw; this player holds a single source.
     */
    @Override
    public void next() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void previous() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isFullScreenSupported() {
        return this.isFullScreenSupported;
    }

    /**
     * A null URL does nothing; a non-null one goes to the download handler or, without one, shows
     * a not-implemented toast.
     */
    @Override
    public void downloadVideo() {
        if (downloadURL != null) {
            if (downloadHandler != null)
                downloadHandler.toDownload(downloadURL);
            else
                showMessage("内置下载功能模块尚未实现！");
        }
    }

    private void showMessage(CharSequence text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    public boolean isDownloadVideoSupported() {
        boolean isDownloadVideoSupported = false;
        if (!TextUtils.isEmpty(downloadURL))
            isDownloadVideoSupported = true;
        return isDownloadVideoSupported;
    }

    @Override
    public boolean isLockScreenSupported() {
        return false;
    }

    /**
     * Maps a quality level to an index in the bandwidth-sorted variants and applies it only when
     * enough variants exist; a level with too few variants is ignored and currentVideoQuality
     * stays unchanged. Fixed levels turn adaptation off, the auto-start levels turn it on with a
     * starting variant, and VIDEO_QUALITY_AUTO or any unknown value turns it on with no fixed
     * variant.
     */
    @Override
    public void updateVideoQuality(int videoQuality) {
        // Skipped when nothing is rendered as HLS or the quality is already active, which keeps
        // repeated ready states from re-seeking.
        if (videoQuality != currentVideoQuality && hlsMediaVariantList != null) {
            switch (videoQuality) {
                case VIDEO_QUALITY_LOW: //普清
                    if (hlsMediaVariantList.size() >= 1) {
                        currentVideoQuality = VIDEO_QUALITY_LOW;
                        // Index 0 is the lowest bandwidth after sorting in renderHLS.
                        setAdaptiveAndCurrentVariant(false /*不是自适应清晰度*/, hlsMediaVariantList.get(0));
                    }
                    break;
                case VIDEO_QUALITY_STANDARD: //高清
                    if (hlsMediaVariantList.size() >= 2) {
                        currentVideoQuality = VIDEO_QUALITY_STANDARD;
                        setAdaptiveAndCurrentVariant(false /*不是自适应清晰度*/, hlsMediaVariantList.get(1));
                    }
                    break;
                case VIDEO_QUALITY_HIGH: //超清
                    if (hlsMediaVariantList.size() >= 3) {
                        currentVideoQuality = VIDEO_QUALITY_HIGH;
                        setAdaptiveAndCurrentVariant(false /*不是自适应清晰度*/, hlsMediaVariantList.get(2));
                    }
                    break;
                case VIDEO_QUALITY_SUPER_HIGH: //1080P
                    if (hlsMediaVariantList.size() >= 4) {
                        currentVideoQuality = VIDEO_QUALITY_SUPER_HIGH;
                        setAdaptiveAndCurrentVariant(false /*不是自适应清晰度*/, hlsMediaVariantList.get(3));
                    }
                    break;
                case VIDEO_QUALITY_AUTO_START_WITH_LOW:
                    if (hlsMediaVariantList.size() >= 2) {
                        currentVideoQuality = VIDEO_QUALITY_AUTO_START_WITH_LOW;
                        setAdaptiveAndCurrentVariant(true /*是自适应清晰度*/, hlsMediaVariantList.get(0));
                        // Once an auto-start level has been applied, maybeStartPlayback stops
                        // choosing quality from the network until stop or release re-arms it.
                        isSemiAutoVideoQualityAvailable = false;
                    }
                    break;
                case VIDEO_QUALITY_AUTO_START_WITH_STANDARD: //3G流量用户使用中等静态画质
                    if (hlsMediaVariantList.size() >= 2) { //中等静态画质 ==> 普清/高清
                        currentVideoQuality = VIDEO_QUALITY_AUTO_START_WITH_STANDARD;
                        setAdaptiveAndCurrentVariant(true /*是自适应清晰度*/, hlsMediaVariantList.get(1));
                        isSemiAutoVideoQualityAvailable = false;
                    }
                    break;
                case VIDEO_QUALITY_AUTO_START_WITH_HIGH: //wifi用户使用高值静态画质
                    if (hlsMediaVariantList.size() >= 3) { //高值静态画质 ==> 普清/高清/超清
                        currentVideoQuality = VIDEO_QUALITY_AUTO_START_WITH_HIGH;
                        setAdaptiveAndCurrentVariant(true, hlsMediaVariantList.get(2));
                        isSemiAutoVideoQualityAvailable = false;
                    }
                    break;
                case VIDEO_QUALITY_AUTO_START_WITH_SUPER_HIGH:
                    if (hlsMediaVariantList.size() >= 4) { //高值静态画质 ==> 普清/高清/超清/1080P
                        currentVideoQuality = VIDEO_QUALITY_AUTO_START_WITH_SUPER_HIGH;
                        setAdaptiveAndCurrentVariant(true, hlsMediaVariantList.get(3));
                        isSemiAutoVideoQualityAvailable = false;
                    }
                    break;
                // Any unknown value also lands here and selects full adaptation.
                case VIDEO_QUALITY_AUTO:
                default:
                    currentVideoQuality = VIDEO_QUALITY_AUTO;
                    setAdaptiveAndCurrentVariant(true /*是自适应清晰度*/, null);
                    break;
            }
        }
    }

    /**
     * Reports whether enough variants exist for a level; an unknown level and a source without a
     * variant list both give false. The plain auto level needs at least two variants here, while
     * updateVideoQuality applies it with any count.
     */
    @Override
    public boolean isVideoQualitySupported(int videoQuality) {
        boolean isVideoQualitySupported = false;
        if (hlsMediaVariantList != null) {
            switch (videoQuality) {
                case VIDEO_QUALITY_AUTO: //原生
                    if (hlsMediaVariantList.size() >= 2)
                        isVideoQualitySupported = true;
                    break;
                case VIDEO_QUALITY_LOW: //普清
                    if (hlsMediaVariantList.size() >= 1)
                        isVideoQualitySupported = true;
                    break;
                case VIDEO_QUALITY_STANDARD: //高清
                    if (hlsMediaVariantList.size() >= 2)
                        isVideoQualitySupported = true;
                    break;
                case VIDEO_QUALITY_HIGH: //超清
                    if (hlsMediaVariantList.size() >= 3)
                        isVideoQualitySupported = true;
                    break;
                case VIDEO_QUALITY_SUPER_HIGH: //1080P
                    if (hlsMediaVariantList.size() >= 4)
                        isVideoQualitySupported = true;
                    break;
                case VIDEO_QUALITY_AUTO_START_WITH_LOW:
                case VIDEO_QUALITY_AUTO_START_WITH_STANDARD: //中等静态画质 ==> 普清/高清
                    if (hlsMediaVariantList.size() >= 2) //中等静态画质 ==> 普清/高清
                        isVideoQualitySupported = true;
                    break;
                case VIDEO_QUALITY_AUTO_START_WITH_HIGH: //高值静态画质 ==> 普清/高清/超清
                    if (hlsMediaVariantList.size() >= 3) //高值静态画质 ==> 普清/高清/超清
                        isVideoQualitySupported = true;
                    break;
                case VIDEO_QUALITY_AUTO_START_WITH_SUPER_HIGH: //超级静态画质 ==> 普清/高清/超清/1080P
                    if (hlsMediaVariantList.size() >= 4) //超级静态画质 ==> 普清/高清/超清/1080P
                        isVideoQualitySupported = true;
                    break;
            }
        }
        return isVideoQualitySupported;
    }

    /**
     * Polls every 500 ms while the player is buffering and stops posting itself once the state
     * changes or the player is gone.
     */
    private Runnable mediaPlayerLoadingProgressInfoTask = new Runnable() {
        @Override
        public void run() {
            if (eventHandler != null) {
                if (exoPlayer != null && ExoPlayer.STATE_BUFFERING == exoPlayer.getPlaybackState()) {
                    if (mediaLoadingProgressStatusPanel != null) {
                        if (bandwidthMeter != null)
                            mediaLoadingProgressStatusPanel.updateNetworkTraffic(
                                (int) (bandwidthMeter.getBitrateEstimate()/8192));
                        if (exoPlayer != null)
                            mediaLoadingProgressStatusPanel.updatePercent(
                                (int) (exoPlayer.getBufferedPosition() - exoPlayer.getCurrentPosition())*100/1000);
                    }
                    eventHandler.postDelayed(mediaPlayerLoadingProgressInfoTask, 500);
                } else {
                    eventHandler.removeCallbacks(mediaPlayerLoadingProgressInfoTask);
                }
            }
        }
    };

    /**
     * An empty title is replaced by a built-in default, which is stored, so later calls return it
     * too.
     */
    @Override
    public String getTitle() {
        if (TextUtils.isEmpty(title))
            title = "康视百科播放器 v2.0";
        return title;
    }

    /**
     * Keeps the video renderer attached to whichever surface currently exists and covers the video
     * with the shutter when the surface goes away.
     */
    private SurfaceHolder.Callback surfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Only reaches the renderer if prepare has already run; otherwise maybeStartPlayback
            // sends the surface on the first ready state.
            if (exoPlayer != null && videoRenderer != null && holder != null)
                exoPlayer.sendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, holder.getSurface());
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (mediaLoadingProgressStatusPanel != null &&
                mediaLoadingProgressStatusPanel.isMediaLoadingProgressPanelShowing())
                mediaLoadingProgressStatusPanel.hideMediaLoadingProgressPanel();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Blocking send, so the renderer has let go of the surface before it is released
            // below.
            if (exoPlayer != null && videoRenderer != null)
                exoPlayer.blockingSendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, null);

            if (shutterView != null)
                shutterView.setVisibility(View.VISIBLE);

            if (holder != null) {
                Surface surface = holder.getSurface();
                if (surface != null)
                    surface.release();
            }
        }
    };

    /**
     * Turns decoder and crypto failures into the error path, sizes the surface view to the video's
     * aspect ratio, and reveals the video on the first drawn frame.
     */
    private MediaCodecVideoTrackRenderer.EventListener
        mediaCodecVideoTrackRendererEventListener = new MediaCodecVideoTrackRenderer.EventListener() {
        @Override
        public void onDecoderInitializationError(
                MediaCodecTrackRenderer.DecoderInitializationException e) {
            handleException(e);
        }

        @Override
        public void onCryptoError(MediaCodec.CryptoException e) {
            handleException(e);
        }

        // Dropped-frame reports are ignored.
        @Override
        public void onDroppedFrames(int count, long elapsed) {

        }

        @Override
        public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {
            Log.i("JNSTesting", "onVideoSizeChanged" + " width = " + width + ", " +
                "height = " + height + ", " + "pixelWidthHeightRatio = " + pixelWidthHeightRatio);
            // Ratio is display width over height, counting non-square pixels: 1280 by 720 with a
            // pixel ratio of 1.0 gives about 1.78; a zero height falls back to 1 to avoid dividing
            // by zero.
            if (surfaceView != null && surfaceView instanceof MediaSurfaceView) {
                ((MediaSurfaceView)surfaceView).setVideoWidthHeightRatio(
                    height == 0 ? 1 : (width * pixelWidthHeightRatio) / height);
            }
        }

        // The first frame on screen hides the shutter and enables the controller, showing it with
        // the 1000 timeout.
        @Override
        public void onDrawnToSurface(Surface surface) {
            if (shutterView != null)
                shutterView.setVisibility(View.GONE);

            if (mediaController != null) {
                mediaController.setEnabled(true);
                mediaController.show(DEFAULT_MIN_BUFFER_MILLIS_SECOND);
            }
        }
    };

    /**
     * Maps ExoPlayer states to the UI: buffering shows the loading panel and starts polling, ready
     * hides it and runs maybeStartPlayback, and ended only updates the controller.
     */
    private ExoPlayer.Listener exoPlayerListener = new ExoPlayer.Listener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            switch (playbackState) {
                // Puts the controller into its loading state before the panel appears, then starts
                // the 500 ms progress polling.
                case ExoPlayer.STATE_BUFFERING: //when buffering and loading
                    updatePausePlayRestartStatus(false);
                    if (mediaLoadingProgressStatusPanel != null &&
                        !mediaLoadingProgressStatusPanel.isMediaLoadingProgressPanelShowing())
                        mediaLoadingProgressStatusPanel.showMediaLoadingProgressPanel();
                    if (eventHandler != null)
                        eventHandler.post(mediaPlayerLoadingProgressInfoTask);
                    break;
                case ExoPlayer.STATE_READY: //when ready to render frame and play
                    if (mediaLoadingProgressStatusPanel != null &&
                        mediaLoadingProgressStatusPanel.isMediaLoadingProgressPanelShowing())
                        mediaLoadingProgressStatusPanel.hideMediaLoadingProgressPanel();
                    // Runs before the controller update so autoplay and quality selection are
                    // applied on the same ready state.
                    maybeStartPlayback(); //在这里开始自动播放和切换视频的清晰度
                    updatePausePlayRestartStatus(true);
                    break;
                case ExoPlayer.STATE_ENDED: //when video play end
                    updatePausePlayRestartStatus(true);
                    break;
                // Idle and preparing need no UI change; the loading panel appears only once
                // buffering begins.
                case ExoPlayer.STATE_IDLE:
                case ExoPlayer.STATE_PREPARING:
                    break;
            }
        }

        @Override
        public void onPlayWhenReadyCommitted() {
        }

        // With a handler, the error is treated as a long stall: the loading panel is shown,
        // polling starts, and resume rebuilds the player after 10000 ms at the current or saved
        // position. Without a handler, the error is shown and the player is released at once.
        @Override
        public void onPlayerError(ExoPlaybackException error) {
            if (eventHandler != null) {
                if (mediaLoadingProgressStatusPanel != null &&
                    !mediaLoadingProgressStatusPanel.isMediaLoadingProgressPanelShowing())
                    mediaLoadingProgressStatusPanel.showMediaLoadingProgressPanel();

                eventHandler.post(mediaPlayerLoadingProgressInfoTask);

                // release clears this pending restart, so stopping the player within the ten
                // seconds cancels it.
                eventHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        resume();
                    }
                }, DEFAULT_EXCEPTION_AUTO_RESTART_MILLIS_SECOND);
            } else {
                handleException(error);
            }
        }
    };

}
