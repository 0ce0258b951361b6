/*
 * Shows a video playback control overlay in a PopupWindow that is laid over an anchor view, and
 * forwards user actions to a MediaPlayerControl implementation. After setMediaPlayer and
 * setAnchorView are called, touches on the anchor's root view call show(). show() sizes the popup
 * to the anchor and starts a Handler loop of SHOW_PROGRESS messages that refresh the seek bar and
 * time labels, and a FADE_OUT message later calls hide(). Screen width decides between a wide
 * layout, with title, quality selector, download button and volume or brightness swipe gestures,
 * and a compact layout. An orientation listener and fullScreen() together switch the activity
 * between sensor portrait and sensor landscape.
 */
package cn.bratatro.drabevia.media.player;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A FrameLayout that owns a popup control panel. The fields isShowing, isDragging, isLocked and
 * isFullScreen are shared by the listeners, the Handler and the nested gesture and orientation
 * classes, so those classes change the panel only through these flags and the shared view fields.
 */
public class MediaController extends FrameLayout {

    /**
     * Kept as a plain Context, but orientation, window, display and brightness work only happens
     * when it is an Activity; any other context skips those branches.
     */
    private Context context;

    /**
     * The contract the controller drives. Positions and durations are in milliseconds, as
     * setProgress and the seek listener treat them. getBufferPercentage is expected in 0..100
     * because it is scaled by 10 onto the 0..1000 seek bar.
     */
    public interface MediaPlayerControl {

        /**
         * Quality codes passed to isVideoQualitySupported and updateVideoQuality. Only AUTO, LOW,
         * STANDARD, HIGH and SUPER_HIGH have entries in the selector panel and labels on the
         * selector text.
         */
        int VIDEO_QUALITY_AUTO= 0;
        int VIDEO_QUALITY_LOW= 1;
        int VIDEO_QUALITY_STANDARD= 2;
        int VIDEO_QUALITY_HIGH= 3;
        int VIDEO_QUALITY_SUPER_HIGH= 4;
        int VIDEO_QUALITY_AUTO_START_WITH_LOW= 5;
        int VIDEO_QUALITY_AUTO_START_WITH_STANDARD= 6;
        int VIDEO_QUALITY_AUTO_START_WITH_HIGH= 7;
        int VIDEO_QUALITY_AUTO_START_WITH_SUPER_HIGH= 8;

        int VIDEO_QUALITY_UNKNOWN= -1;

        void start();

        void pause();

        void restart();

        boolean isEnded();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int pos);

        boolean isPlaying();

        int getBufferPercentage();

        boolean canPause();

        boolean canSeekBackward();

        boolean canSeekForward();

        int getAudioSessionId();

        boolean isFullScreenSupported();

        void next();

        void previous();

        boolean isLockScreenSupported();

        boolean isVideoQualitySupported(int videoQuality);

        void updateVideoQuality(int videoQuality);

        boolean isDownloadVideoSupported();

        String getTitle();

        void downloadVideo();

    }

    /**
     * The quality last chosen in the panel. It picks the selector label and the highlighted entry
     * each time the panel is rebuilt.
     */
    private int currentVideoQuality= MediaPlayerControl.VIDEO_QUALITY_AUTO;

    /**
     * Null until setMediaPlayer is called. Most callers check it, but updatePausePlayRestart and
     * disableUnsupportedButtons call it directly, so a player should be set before show() runs
     * with those views present.
     */
    private MediaPlayerControl mediaPlayerControl;
    /**
     * The popup that actually shows the inflated controls. It is positioned over
     * mediaControllerAnchor by updateMediaControllerPanelLayout and dismissed by hide().
     */
    private PopupWindow mediaControllerPanel;
    private View mediaControllerView;
    /**
     * The view the popup covers. Its size sets the popup size, the wide or compact layout, and the
     * width and height used by the swipe gestures.
     */
    private View mediaControllerAnchor;
    private View topBarContainer;
    private View bottomBarContainer;
    private View playPlusTriggerContainer;
    private View videoQualitySelectorPanel;
    private View backTrigger;
    private ImageView videoQualityArrow;
    private TextView videoQualitySelector;
    private ImageView fullscreenTrigger2;
    private TextView videoDownloadTrigger;
    private ImageView playTrigger;
    private ImageView playPlusTrigger;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar progressHandler;

    /**
     * Reused buffer for getFormattedTimeStr. It is cleared before each format, so one Formatter
     * serves every time label.
     */
    private StringBuilder formatBuilder;
    private Formatter formatter;

    /**
     * Message codes for the Handler. FADE_OUT hides the panel, and SHOW_PROGRESS refreshes
     * progress and reschedules itself while the panel is visible.
     */
    private static final int FADE_OUT= 1;
    private static final int SHOW_PROGRESS= 2;
    /**
     * Auto-hide delay used by show(); for example, a tap shows the panel for 5000 ms unless
     * another show() restarts the timer.
     */
    private static final int DEFAULT_DISPLAY_DURATION_MILLIS= 5000;
    private boolean isShowing= false;
    /**
     * True while the user drags the seek bar. setProgress and the Handler loop stop overwriting
     * the bar while it is set.
     */
    private boolean isDragging= false;
    /**
     * Set by setEnabled(false); it disables the volume and brightness swipe gestures.
     */
    private boolean isLocked =false;
    private boolean isFullScreen= false;
    /**
     * When true, updatePausePlayRestart leaves the centre play button's image and visibility
     * unchanged while the caller reports loading.
     */
    private boolean isProgressLoading;

    private MediaPlayerOrientationEventListener mediaPlayerOrientationEventListener;
    private GestureDetector volumeAndBrightnessControllerGestureDetector;

    /**
     * Anchor size recorded at the last layout. width splits the screen into left brightness and
     * right volume halves, and height scales swipe distances.
     */
    private int width;
    private int height;
    /**
     * Longer side of the display in pixels. An anchor wider than 85% of it counts as full width;
     * for example, with 1920 the limit is 1632, so a 1920-wide landscape anchor gets the wide
     * layout and a 1080-wide portrait anchor the compact one.
     */
    private int maxWidthPixels= 0;
    /**
     * Display density used to turn dp sizes into pixels; for example, 24 dp at density 3.0 gives
     * 72 px.
     */
    private float displayMetricsDensity= 1.0f;

    /**
     * The layout change listener for the anchor view.
     */
    private OnLayoutChangeListener layoutChangeListener= new OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Repositions the popup over the anchor's new bounds. The following hide() then clears
            // isShowing, so the next show() goes through the full layout path again.
            if (isShowing) {
                updateMediaControllerPanelLayout();
            }
            hide();
        }
    };

    /**
     * Shows the controller on touch down, or closes the video quality selector if already shown.
     */
    private OnTouchListener mediaControllerTouchListener= new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean isTouched= false;
            // Only the first event of a touch is inspected; moves and ups return false from this
            // listener.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (!isShowing) {
                    show();
                    isTouched= true;
                } else {
                    // A touch while the panel is showing closes an open quality popup but is not
                    // consumed, so the gesture detector in the panel's own touch listener still
                    // sees it.
                    if (videoQualitySelectorPanel != null) {
                        videoQualitySelectorPanel.setVisibility(View.GONE);
                        videoQualityArrow.setVisibility(View.GONE);
                    }
                }
            }
            // True only when this touch made the panel appear. Callers use this to skip gesture
            // handling for that touch.
            return isTouched;
        }
    };

    /**
     * Hides the controller and refreshes the progress.
     */
    private Handler handler= new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                switch (msg.what) {
                    case FADE_OUT:
                        hide();
                        break;

                    case SHOW_PROGRESS:
                        // setProgress returns the current position, which aligns the next tick to
                        // the next whole second.
                        int position= setProgress();
                        // The loop stops when the user is dragging, the panel is hidden, or no
                        // player is set; show() or the end of a drag starts it again.
                        if (!isDragging && isShowing && mediaPlayerControl != null) {
                            if (mediaPlayerControl.isPlaying()) {
                                msg= obtainMessage(SHOW_PROGRESS);
                                // Delay to the next whole second of playback; for example, at
                                // position 30500 it waits 1000 - 500 = 500 ms, so the clock label
                                // changes close to each second boundary.
                                sendMessageDelayed(msg, 1000 - (position % 1000));
                                updatePausePlay();
                            } else {
                                msg= obtainMessage(SHOW_PROGRESS);
                                // While paused the tick runs at half the rate, at twice the time
                                // to the next second; for example, at 30500 it waits 1000 ms.
                                sendMessageDelayed(msg, (1000 - (position % 1000)) * 2);
                                updatePausePlay();
                            }
                        }
                        break;
                }
            }
        }
    };

    /**
     * Toggles full screen and restarts the auto-hide timer so the panel stays up after the tap.
     */
    private OnClickListener fullscreenListener= new OnClickListener() {
        public void onClick(View v) {
            fullScreen(!isFullScreen());
            show();
        }
    };

    /**
     * Hands the download request to the player and keeps the panel visible.
     */
    private OnClickListener videoDownloadListener= new OnClickListener() {
        public void onClick(View v) {
            if (mediaPlayerControl != null) {
                mediaPlayerControl.downloadVideo();
            }
            show();
        }
    };

    /**
     * Opens the quality popup above the tapped selector. The map of entry views is kept in this
     * listener and refilled each time the popup is rebuilt.
     */
    private OnClickListener videoQualityListener= new OnClickListener() {

        // Maps each quality code to its entry view so refleshVideoQualityTextView can color the
        // selected entry. It is created on first use and its five keys are overwritten on each
        // rebuild.
        private Map<Integer, TextView> videoQualityGroup;

        // show() runs first because it hides the quality popup; the popup is then opened only if
        // it was not already visible.
        public void onClick(View v) {
            show();
            if (videoQualitySelectorPanel != null && videoQualitySelectorPanel.getVisibility() != View.VISIBLE) {
                showVideoQualitySelectorPanel(v);
            }
        }

        // Rebuilds the entries, measures the popup and its arrow, and places both above the
        // anchor, with the popup clamped against the right screen edge. It does nothing unless the
        // anchor, popup and arrow views all exist.
        private void showVideoQualitySelectorPanel(View videoQualitySelectorPanelAnchor) {
            if (videoQualitySelectorPanelAnchor != null && videoQualitySelectorPanel != null && videoQualityArrow != null) {
                refreshVideoQualitySelectorPanel(videoQualitySelectorPanel);

                DisplayMetrics outMetrics= new DisplayMetrics();
                ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
                int screenWidth= outMetrics.widthPixels;

                int[] videoQualitySelectorPanelAnchorLocation= new int[2];
                videoQualitySelectorPanelAnchor.getLocationInWindow(videoQualitySelectorPanelAnchorLocation);

                // UNSPECIFIED specs give the natural size of the popup and arrow even if they have
                // never been laid out, because they may still be GONE.
                videoQualitySelectorPanel.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                int selectorWidth= videoQualitySelectorPanel.getMeasuredWidth();
                int selectorHeight= videoQualitySelectorPanel.getMeasuredHeight();
                videoQualityArrow.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                int arrowsWidth= videoQualityArrow.getMeasuredWidth();
                int arrowsHeight= videoQualityArrow.getMeasuredHeight();
                int paddingBottom= 10;
                int paddingRight= 30;
                // Half the vertical gap between the bottom bar and the selector, so the popup
                // clears the bar and not only the selector itself.
                int shadowHeight= (bottomBarContainer.getHeight() - videoQualitySelectorPanelAnchor.getHeight()) / 2;
                int frameX;
                int frameY;
                int arrowsX;
                int arrowsY;

                // Room left to the right of a popup centered on the selector, after the 30 px
                // margin. For example, with screen 1920, anchor x 1700 and popup width 400, 1920 -
                // 1700 - 200 - 30 = -10, so the right-aligned branch is taken.
                int distance= screenWidth - videoQualitySelectorPanelAnchorLocation[0] - (selectorWidth / 2) - paddingRight;

                // Logs the inputs of the distance calculation under the tag "vqpanel".
                Log.i("vqpanel", "screenWidth = " + screenWidth);
                Log.i("vqpanel", "videoQualitySelectorPanelAnchorLocation[0] = " + videoQualitySelectorPanelAnchorLocation[0]);
                Log.i("vqpanel", "videoQualitySelectorPanelAnchor.getWidth() = " + videoQualitySelectorPanelAnchor.getWidth());
                Log.i("vqpanel", "selectorWidth / 2 = " + selectorWidth / 2);
                Log.i("vqpanel", "paddingRight = " + paddingRight);
                Log.i("vqpanel", "distance = " + distance);

                // If there is room, the popup is centered over the selector; for example, anchor x
                // 1000, anchor width 100 and popup width 400 give frameX = 1000 - 150 = 850. The y
                // position stacks the popup, the arrow and a 10 px gap above the bar.
                if (distance > 0) {
                    frameX= videoQualitySelectorPanelAnchorLocation[0] - (selectorWidth - videoQualitySelectorPanelAnchor.getWidth()) / 2;
                    frameY= videoQualitySelectorPanelAnchorLocation[1] - shadowHeight - selectorHeight - arrowsHeight - paddingBottom;
                    Log.i("vqpanel", "frameX = " + frameX);
                    Log.i("vqpanel", "frameY = " + frameY);
                } else {
                    // Without room, the popup's right edge is pinned 30 px from the screen edge;
                    // for example, 1920 - 400 - 30 = 1490.
                    frameX= screenWidth - selectorWidth - paddingRight;
                    frameY= videoQualitySelectorPanelAnchorLocation[1] - shadowHeight - selectorHeight - arrowsHeight - paddingBottom;
                }

                // The arrow is always centered on the selector, even when the popup is shifted
                // left, so it still points at the button that opened it.
                arrowsX= videoQualitySelectorPanelAnchorLocation[0] + (videoQualitySelectorPanelAnchor.getWidth() - arrowsWidth) / 2;
                arrowsY= videoQualitySelectorPanelAnchorLocation[1] - shadowHeight - arrowsHeight - paddingBottom;

                videoQualitySelectorPanel.setX(frameX);
                videoQualitySelectorPanel.setY(frameY);
                videoQualitySelectorPanel.setVisibility(View.VISIBLE);

                videoQualityArrow.setX(arrowsX);
                videoQualityArrow.setY(arrowsY);
                videoQualityArrow.setVisibility(View.VISIBLE);
            }
        }

        // Shows an entry for each quality the player supports and wires its click to update the
        // selection, then rebuilds the map and highlights currentVideoQuality. Nothing is done if
        // the auto entry view is missing from the popup.
        private void refreshVideoQualitySelectorPanel(View videoQualitySelectorPanel) {
            if (videoQualitySelectorPanel != null && videoQualitySelector != null && mediaPlayerControl != null) {
                // The auto entry acts as the switch for the whole feature. If the player does not
                // support AUTO, the auto entry and the selector button are hidden and the method
                // returns before the other entries are checked.
                TextView media_controller_video_quality_auto_trigger= (TextView) videoQualitySelectorPanel.findViewById(R.id.media_controller_video_quality_auto_trigger);
                if (media_controller_video_quality_auto_trigger != null) {
                    boolean isVideoQualityAutoSupported= mediaPlayerControl.isVideoQualitySupported(MediaPlayerControl.VIDEO_QUALITY_AUTO);
                    if (isVideoQualityAutoSupported) {
                        media_controller_video_quality_auto_trigger.setVisibility(View.VISIBLE);
                        media_controller_video_quality_auto_trigger.setOnClickListener(new OnClickListener() {
                            public void onClick(View v) {
                                refleshVideoQualityTextView(MediaPlayerControl.VIDEO_QUALITY_AUTO);
                                updateVideoQuality(MediaPlayerControl.VIDEO_QUALITY_AUTO);
                            }
                        });
                    } else {
                        media_controller_video_quality_auto_trigger.setVisibility(View.GONE);
                        videoQualitySelector.setVisibility(View.GONE);
                        return;
                    }

                    boolean isVideoQualityLowSupported= mediaPlayerControl.isVideoQualitySupported(MediaPlayerControl.VIDEO_QUALITY_LOW);
                    TextView media_controller_video_quality_low_trigger= (TextView) videoQualitySelectorPanel.findViewById(R.id.media_controller_video_quality_low_trigger);
                    if (media_controller_video_quality_low_trigger != null) {
                        if (isVideoQualityLowSupported) {
                            media_controller_video_quality_low_trigger.setVisibility(View.VISIBLE);
                            media_controller_video_quality_low_trigger.setOnClickListener(new OnClickListener() {
                                public void onClick(View v) {
                                    refleshVideoQualityTextView(MediaPlayerControl.VIDEO_QUALITY_LOW);
                                    updateVideoQuality(MediaPlayerControl.VIDEO_QUALITY_LOW);
                                }
                            });
                        } else {
                            media_controller_video_quality_low_trigger.setVisibility(View.GONE);
                        }
                    }

                    boolean isVideoQualityStandardSupported= mediaPlayerControl.isVideoQualitySupported(MediaPlayerControl.VIDEO_QUALITY_STANDARD);
                    TextView media_controller_video_quality_standard_trigger= (TextView) videoQualitySelectorPanel.findViewById(R.id.media_controller_video_quality_standard_trigger);
                    if (media_controller_video_quality_standard_trigger != null) {
                        if (isVideoQualityStandardSupported) {
                            media_controller_video_quality_standard_trigger.setVisibility(View.VISIBLE);
                            media_controller_video_quality_standard_trigger.setOnClickListener(new OnClickListener() {
                                public void onClick(View v) {
                                    refleshVideoQualityTextView(MediaPlayerControl.VIDEO_QUALITY_STANDARD);
                                    updateVideoQuality(MediaPlayerControl.VIDEO_QUALITY_STANDARD);
                                }
                            });
                        } else {
                            media_controller_video_quality_standard_trigger.setVisibility(View.GONE);
                        }
                    }

                    boolean isVideoQualityHighSupported= mediaPlayerControl.isVideoQualitySupported(MediaPlayerControl.VIDEO_QUALITY_HIGH);
                    TextView media_controller_video_quality_high_trigger= (TextView) videoQualitySelectorPanel.findViewById(R.id.media_controller_video_quality_high_trigger);
                    if (media_controller_video_quality_high_trigger != null) {
                        if (isVideoQualityHighSupported) {
                            media_controller_video_quality_high_trigger.setVisibility(View.VISIBLE);
                            media_controller_video_quality_high_trigger.setOnClickListener(new OnClickListener() {
                                public void onClick(View v) {
                                    refleshVideoQualityTextView(MediaPlayerControl.VIDEO_QUALITY_HIGH);
                                    updateVideoQuality(MediaPlayerControl.VIDEO_QUALITY_HIGH);
                                }
                            });
                        } else {
                            media_controller_video_quality_high_trigger.setVisibility(View.GONE);
                        }
                    }

                    boolean isVideoQualitySuperHighSupported= mediaPlayerControl.isVideoQualitySupported(MediaPlayerControl.VIDEO_QUALITY_SUPER_HIGH);
                    TextView media_controller_video_quality_super_high_trigger= (TextView) videoQualitySelectorPanel.findViewById(R.id.media_controller_video_quality_super_high_trigger);
                    if (media_controller_video_quality_super_high_trigger != null) {
                        if (isVideoQualitySuperHighSupported) {
                            media_controller_video_quality_super_high_trigger.setVisibility(View.VISIBLE);
                            media_controller_video_quality_super_high_trigger.setOnClickListener(new OnClickListener() {
                                public void onClick(View v) {
                                    refleshVideoQualityTextView(MediaPlayerControl.VIDEO_QUALITY_SUPER_HIGH);
                                    updateVideoQuality(MediaPlayerControl.VIDEO_QUALITY_SUPER_HIGH);
                                }
                            });
                        } else {
                            media_controller_video_quality_super_high_trigger.setVisibility(View.GONE);
                        }
                    }

                    // Entries whose views are missing are stored as null;
                    // refleshVideoQualityTextView skips them.
                    if (videoQualityGroup == null) {
                        videoQualityGroup= new HashMap<Integer, TextView>();
                    }
                    videoQualityGroup.put(MediaPlayerControl.VIDEO_QUALITY_LOW, media_controller_video_quality_low_trigger);
                    videoQualityGroup.put(MediaPlayerControl.VIDEO_QUALITY_STANDARD, media_controller_video_quality_standard_trigger);
                    videoQualityGroup.put(MediaPlayerControl.VIDEO_QUALITY_HIGH, media_controller_video_quality_high_trigger);
                    videoQualityGroup.put(MediaPlayerControl.VIDEO_QUALITY_SUPER_HIGH, media_controller_video_quality_super_high_trigger);
                    videoQualityGroup.put(MediaPlayerControl.VIDEO_QUALITY_AUTO, media_controller_video_quality_auto_trigger);

                    // Re-applies the highlight for the stored quality because the entry views may
                    // have been shown or rewired above.
                    refleshVideoQualityTextView(currentVideoQuality);
                }
            }
        }

        // Colors the entry for selectedVideoQuality red and every other mapped entry white. It has
        // no effect before the map is first filled by refreshVideoQualitySelectorPanel.
        private void refleshVideoQualityTextView(int selectedVideoQuality) {
            if (videoQualityGroup != null) {
                for (int videoQuality : videoQualityGroup.keySet()) {
                    TextView mVideoQuality = videoQualityGroup.get(videoQuality);
                    if (mVideoQuality != null) {
                        if (videoQuality == selectedVideoQuality) {
                            mVideoQuality.setTextColor(context.getResources().getColor(R.color.red));
                        } else {
                            mVideoQuality.setTextColor(context.getResources().getColor(R.color.white));
                        }
                    }
                }
            }
        }
    };

    /**
     * The small and the large play buttons both use this listener. It pauses, resumes or restarts,
     * then restarts the auto-hide timer.
     */
    private OnClickListener playbackListener= new OnClickListener() {
        public void onClick(View v) {
            doPauseResumeRestart();
            show();
        }
    };

    /**
     * Seeks live while the thumb moves. The bar runs from 0 to 1000, so progress is a fraction of
     * the duration in thousandths.
     */
    private SeekBar.OnSeekBarChangeListener seekListener= new SeekBar.OnSeekBarChangeListener() {
        public void onStartTrackingTouch(SeekBar bar) {
            // A one-hour timeout keeps the panel up during a long drag; onStopTrackingTouch brings
            // it back to the default delay.
            show(3600000);
            isDragging= true;
            if (handler != null) {
                // Stops the refresh loop so ticks do not move the thumb under the finger.
                handler.removeMessages(SHOW_PROGRESS);
            }
        }

        // Only user-made changes seek; setProgress calling setProgress on the bar reports fromuser
        // false and falls through.
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if (fromuser && mediaPlayerControl != null) {
                long duration= mediaPlayerControl.getDuration();
                // Done in long arithmetic so progress times duration cannot overflow int; for
                // example, progress 250 with a 122000 ms duration seeks to 30500 ms.
                long newposition= (progress * duration) / 1000L;
                mediaPlayerControl.seekTo((int) newposition);
                if (currentTimeView != null) {
                    currentTimeView.setText(getFormattedTimeStr((int) newposition));
                }
            }
        }

        // Clears the drag flag before setProgress, since setProgress skips its work while
        // dragging. It then refreshes the icons, re-arms the 5 s auto-hide and restarts the tick
        // loop at once.
        public void onStopTrackingTouch(SeekBar bar) {
            isDragging= false;
            setProgress();
            updatePausePlay();
            show();
            if (handler != null) {
                handler.sendEmptyMessage(SHOW_PROGRESS);
            }
        }
    };

    /**
     * Code-created controller: initMediaController inflates the control layout into the popup.
     */
    public MediaController(Context context) {
        super(context);
        this.context= context;
        initMediaController();
    }

    /**
     * XML-created controller. mediaControllerView is set to this view first, but
     * initMediaController then replaces it with the inflated popup layout, and onFinishInflate
     * binds the fields to whatever it holds at that time.
     */
    public MediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
        mediaControllerView= this;
        this.context= context;
        initMediaController();
    }

    /**
     * Set by the caller while content is loading. It makes updatePausePlayRestart leave the centre
     * button as it is.
     */
    public void setProgressLoading(boolean isProgressLoading) {
        this.isProgressLoading= isProgressLoading;
    }

    /**
     * Runs after XML inflation and binds the control fields and listeners again on the stored
     * control view.
     */
    @Override
    public void onFinishInflate() {
        if (mediaControllerView != null) {
            initMediaControllerView(mediaControllerView);
        }
    }

    /**
     * Watches the device tilt and switches full screen when the device turns sideways, but only
     * after the device has first matched the orientation that was last requested.
     */
    private class MediaPlayerOrientationEventListener extends OrientationEventListener {

        /**
         * Set once the sensor reports a tilt matching screenOrientation, or whenever the
         * orientation is unspecified. Until then, sideways readings do not trigger full screen.
         * setScreenOrientation clears it.
         */
        private boolean isDeviceOrientationSensorAvailable= false;
        /**
         * The orientation most recently requested through fullScreen(); it starts UNSPECIFIED.
         */
        private int screenOrientation= ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        private Context context;

        /**
         * Uses the normal sensor rate.
         */
        public MediaPlayerOrientationEventListener(Context context) {
            this(context, SensorManager.SENSOR_DELAY_NORMAL);
        }

        public MediaPlayerOrientationEventListener(Context context, int rate) {
            super(context, rate);
            this.context= context;
            setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        /**
         * Called after each change of requested orientation. Resetting the flag makes the listener
         * wait until the device physically agrees with the new orientation before it acts again.
         */
        public void setScreenOrientation(int screenOrientation) {
            this.screenOrientation= screenOrientation;
            this.isDeviceOrientationSensorAvailable= false;
        }

        /**
         * rotation is in degrees, where 90 and 270 mean the device is held sideways. When full
         * screen is supported, the sensor drives entering full screen. Otherwise the window
         * follows the display rotation. In both cases the system bars are then hidden or shown to
         * match isFullScreen.
         */
        @Override
        public void onOrientationChanged(int rotation) {
            if (mediaPlayerControl != null && mediaPlayerControl.isFullScreenSupported()) {
                if (isDeviceOrientationSensorAvailable) {
                    // Once armed, a tilt within 5 degrees of 90 or 270 enters full screen. Leaving
                    // full screen is handled by fullScreen(false), for example from the back
                    // button.
                    if ((rotation > 85 && rotation < 95) || (rotation > 265 && rotation < 275)) {
                        fullScreen(true);
                    }
                } else {
                    // Device roughly sideways, between 45 and 135 or 225 and 315 degrees: the
                    // listener arms only if landscape, or nothing, was requested.
                    if ((rotation > 45 && rotation < 135) || (rotation > 225 && rotation < 315)) {

                        if (ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE != screenOrientation
                                && ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE != screenOrientation
                                && ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED != screenOrientation) {
                            isDeviceOrientationSensorAvailable= false;
                        } else {
                            isDeviceOrientationSensorAvailable= true;
                        }
                    } else {
                        // Device roughly upright: the listener arms only if portrait, or nothing,
                        // was requested. For example, after leaving full screen the device must
                        // return upright before a new sideways tilt counts.
                        if (ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT != screenOrientation
                                && ActivityInfo.SCREEN_ORIENTATION_PORTRAIT != screenOrientation
                                && ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED != screenOrientation) {
                            isDeviceOrientationSensorAvailable= false;
                        } else {
                            isDeviceOrientationSensorAvailable= true;
                        }
                    }
                }
            } else {
                // Without full-screen support, a display at 0 or 180 degrees means portrait and
                // leaves full screen; any other rotation enters it.
                if (context != null && context instanceof Activity){
                    if (((((Activity) context).getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_0)
                            || (Surface.ROTATION_180 == ((Activity) context).getWindowManager().getDefaultDisplay().getRotation()))) {
                        fullScreen(false);
                    } else {
                        fullScreen(true);
                    }
                }
            }
            // Immersive sticky mode hides the status and navigation bars while in full screen.
            // Flag 0 restores them.
            if(context != null && context instanceof Activity){
                ((Activity)context).getWindow().getDecorView().setSystemUiVisibility(isFullScreen ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : 0);
            }
        }
    }

    /**
     * Locks the activity to the orientation it has now, starts the orientation listener, reads
     * display density and size, and builds the popup with the inflated controls. The metrics are
     * read before inflation, but they are only used later by layout and touch handling.
     */
    public void initMediaController() {
        // Rotation 0 or 180 is treated as portrait and anything else as landscape; the result is
        // requested as a fixed orientation.
        if (context != null && context instanceof Activity) {
            if ((((Activity) context).getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_0)
                    || (Surface.ROTATION_180 == ((Activity) context).getWindowManager().getDefaultDisplay().getRotation())){
                ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }

        // The listener is enabled here and later turned on or off by setEnabled.
        mediaPlayerOrientationEventListener= new MediaPlayerOrientationEventListener(context);
        mediaPlayerOrientationEventListener.enable();

        // One shared formatter using the default locale for all time labels.
        formatBuilder= new StringBuilder();
        formatter= new Formatter(formatBuilder, Locale.getDefault());

        if (context != null && context instanceof Activity) {
            DisplayMetrics displayMetrics= new DisplayMetrics();
            ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            displayMetricsDensity= displayMetrics.density;
            // The longer side is stored so the wide-layout test gives the same limit in either
            // orientation.
            maxWidthPixels= displayMetrics.widthPixels > displayMetrics.heightPixels ? displayMetrics.widthPixels : displayMetrics.heightPixels;
        }

        // Non-focusable so key focus stays with the activity. Outside touches are allowed, there
        // is no background, and the animation style is 0.
        mediaControllerPanel= new PopupWindow(context);
        mediaControllerPanel.setFocusable(false);
        mediaControllerPanel.setBackgroundDrawable(null);
        mediaControllerPanel.setOutsideTouchable(true);
        mediaControllerPanel.setContentView(makeMediaControllerView());
        mediaControllerPanel.setWidth(LayoutParams.MATCH_PARENT);
        mediaControllerPanel.setHeight(LayoutParams.WRAP_CONTENT);
        mediaControllerPanel.setAnimationStyle(0);
    }

    /**
     * Reports the flag last set through fullScreen().
     */
    public boolean isFullScreen() {
        return isFullScreen;
    }

    /**
     * Switches between sensor landscape (full screen) and sensor portrait. Nothing happens if the
     * state is unchanged or the context is not an Activity. The orientation listener is told the
     * new target, which disarms it until the device matches.
     */
    public void fullScreen(boolean isFullScreen) {
        if (this.isFullScreen != isFullScreen && context != null && context instanceof Activity){
            if (isFullScreen) {
                ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                if (mediaPlayerOrientationEventListener != null) {
                    mediaPlayerOrientationEventListener.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            } else {
                ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                if (mediaPlayerOrientationEventListener != null) {
                    mediaPlayerOrientationEventListener.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
            }

            // Stored only after the orientation request, so isFullScreen reflects the requested
            // state.
            this.isFullScreen= isFullScreen;

            if (fullscreenTrigger2 != null) {
                if (this.isFullScreen) {
                    fullscreenTrigger2.setVisibility(View.VISIBLE);
                } else {
                    fullscreenTrigger2.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Shows the popup at the anchor's window position and size, then picks the wide or compact
     * layout from the anchor width. The sizes are in dp scaled by density. It ends by calling
     * setEnabled(true), which re-enables the orientation listener and the controls.
     */
    private void updateMediaControllerPanelLayout() {
        if (mediaControllerAnchor != null && mediaControllerPanel != null) {
            int[] mediaControllerAnchorLocation= new int[2];
            // Window coordinates suit showAtLocation with NO_GRAVITY, which places the popup's
            // top-left corner at this point.
            mediaControllerAnchor.getLocationInWindow(mediaControllerAnchorLocation);
            width= mediaControllerAnchor.getWidth();
            height= mediaControllerAnchor.getHeight();

            mediaControllerPanel.setWidth(width);
            mediaControllerPanel.setHeight(height);
            mediaControllerPanel.showAtLocation(mediaControllerAnchor, Gravity.NO_GRAVITY, mediaControllerAnchorLocation[0], mediaControllerAnchorLocation[1]);

            // Wide layout when the anchor covers more than 85% of the longer screen side: title
            // and top bar shown, 24 dp play button, 70 dp centre button, a 48 dp bottom bar with
            // 16 dp padding, and quality and download buttons when the player supports them.
            if (mediaControllerAnchor.getWidth() > (0.85 * maxWidthPixels)) {
                if (titleView != null && mediaPlayerControl != null) {
                    titleView.setText(mediaPlayerControl.getTitle());
                    titleView.setVisibility(View.VISIBLE);
                }

                if (topBarContainer != null) {
                    topBarContainer.setVisibility(View.VISIBLE);
                }

                if (playTrigger != null) {
                    LinearLayout.LayoutParams playTriggerLayoutParams= new LinearLayout.LayoutParams((int) (24.0f * displayMetricsDensity), (int) (24.0f * displayMetricsDensity));
                    playTriggerLayoutParams.gravity= Gravity.CENTER_VERTICAL;
                    playTrigger.setLayoutParams(playTriggerLayoutParams);
                }

                if (playPlusTrigger != null) {
                    RelativeLayout.LayoutParams playPlusTriggerLayoutParams= new RelativeLayout.LayoutParams((int) (70.0f * displayMetricsDensity), (int) (70.0f * displayMetricsDensity));
                    playPlusTriggerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    playPlusTrigger.setLayoutParams(playPlusTriggerLayoutParams);
                }

                if (playPlusTriggerContainer != null) {
                    RelativeLayout.LayoutParams playPlusTriggerContainerParams= new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    playPlusTriggerContainerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    playPlusTriggerContainer.setLayoutParams(playPlusTriggerContainerParams);
                }

                // The quality button appears only when AUTO is supported, which matches the rule
                // used in refreshVideoQualitySelectorPanel.
                if (videoQualitySelector != null) {
                    if (mediaPlayerControl != null && mediaPlayerControl.isVideoQualitySupported(MediaPlayerControl.VIDEO_QUALITY_AUTO)) {
                        videoQualitySelector.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
                        videoQualitySelector.setVisibility(View.VISIBLE);
                    } else {
                        videoQualitySelector.setVisibility(View.GONE);
                    }
                }

                if (videoDownloadTrigger != null) {
                    if (mediaPlayerControl != null && mediaPlayerControl.isDownloadVideoSupported()) {
                        videoDownloadTrigger.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
                        videoDownloadTrigger.setVisibility(View.VISIBLE);
                    } else {
                        videoDownloadTrigger.setVisibility(View.GONE);
                    }
                }

                if (fullscreenTrigger2 != null) {
                    // The full-screen button is shown only when the player supports full screen
                    // and the controller is not yet in full screen.
                    if (mediaPlayerControl != null && mediaPlayerControl.isFullScreenSupported() && !isFullScreen) {
                        fullscreenTrigger2.setVisibility(View.VISIBLE);
                    } else {
                        fullscreenTrigger2.setVisibility(View.GONE);
                    }
                }

                if (bottomBarContainer != null) {
                    RelativeLayout.LayoutParams bottomBarContainerLayoutParams= new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (48.0f * displayMetricsDensity));
                    bottomBarContainerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    bottomBarContainer.setLayoutParams(bottomBarContainerLayoutParams);
                    bottomBarContainer.setPadding((int) (16.0f * displayMetricsDensity), 0, (int) (16.0f * displayMetricsDensity), 0);
                }
            } else {
                // Compact layout: no top bar, quality or download buttons; a 16 dp play button, a
                // 56 dp centre button placed above the bottom bar, and a 40 dp bar with 8 dp
                // padding.
                if (topBarContainer != null) {
                    topBarContainer.setVisibility(View.GONE);
                }

                if (playTrigger != null) {
                    LinearLayout.LayoutParams playTriggerLayoutParams= new LinearLayout.LayoutParams((int) (16.0f * displayMetricsDensity), (int) (16.0f * displayMetricsDensity));
                    playTriggerLayoutParams.gravity= Gravity.CENTER_VERTICAL;
                    playTrigger.setLayoutParams(playTriggerLayoutParams);
                }

                if (playPlusTrigger != null) {
                    RelativeLayout.LayoutParams playPlusTriggerLayoutParams= new RelativeLayout.LayoutParams((int) (56.0f * displayMetricsDensity), (int) (56.0f * displayMetricsDensity));
                    playPlusTriggerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    playPlusTrigger.setLayoutParams(playPlusTriggerLayoutParams);
                }

                if (playPlusTriggerContainer != null) {
                    RelativeLayout.LayoutParams playPlusTriggerContainerParams= new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    playPlusTriggerContainerParams.addRule(RelativeLayout.ABOVE, R.id.media_controller_bottom_bar_container);
                    playPlusTriggerContainer.setLayoutParams(playPlusTriggerContainerParams);
                }

                if (videoQualitySelector != null) {
                    videoQualitySelector.setVisibility(View.GONE);
                }

                if (videoDownloadTrigger != null) {
                    videoDownloadTrigger.setVisibility(View.GONE);
                }

                if (fullscreenTrigger2 != null) {
                    if (mediaPlayerControl != null && mediaPlayerControl.isFullScreenSupported() && !isFullScreen) {
                        fullscreenTrigger2.setVisibility(View.VISIBLE);
                    } else {
                        fullscreenTrigger2.setVisibility(View.GONE);
                    }
                }

                if (bottomBarContainer != null) {
                    RelativeLayout.LayoutParams bottomBarContainerLayoutParams= new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (40.0f * displayMetricsDensity));
                    bottomBarContainerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    bottomBarContainer.setLayoutParams(bottomBarContainerLayoutParams);
                    bottomBarContainer.setPadding((int) (8.0f * displayMetricsDensity), 0, (int) (8.0f * displayMetricsDensity), 0);
                }
            }
        }

        // setEnabled(true) clears isLocked as a side effect, so each layout unlocks the gestures.
        setEnabled(true);
    }

    /**
     * Attaches the player, shows its title, and syncs the small play button icon with its playing
     * state.
     */
    public void setMediaPlayer(MediaPlayerControl mediaPlayerControl) {
        this.mediaPlayerControl= mediaPlayerControl;
        if (titleView != null && this.mediaPlayerControl != null) {
            titleView.setText(this.mediaPlayerControl.getTitle());
        }
        updatePausePlay();
    }

    /**
     * Moves the layout listener to the new anchor and installs the show-on-touch listener on the
     * anchor's root view, or on the anchor itself if it has no root view. Passing null only
     * detaches the old layout listener; the touch listener set earlier on the old root stays.
     */
    public void setAnchorView(View view) {
        if (mediaControllerAnchor != null) {
            mediaControllerAnchor.removeOnLayoutChangeListener(layoutChangeListener);
        }
        mediaControllerAnchor= view;
        if (mediaControllerAnchor != null) {
            mediaControllerAnchor.addOnLayoutChangeListener(layoutChangeListener);

            if (mediaControllerAnchor.getRootView() != null) {
                mediaControllerAnchor.getRootView().setOnTouchListener(mediaControllerTouchListener);
            } else {
                mediaControllerAnchor.setOnTouchListener(mediaControllerTouchListener);
            }
        }
    }

    /**
     * Inflates the control layout without a parent, so the popup owns it, and binds fields and
     * listeners to it. Subclasses may override it to supply a different layout.
     */
    protected View makeMediaControllerView() {
        LayoutInflater inflate= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mediaControllerView= inflate.inflate(R.layout.media_controller, null);

        if (mediaControllerView != null) {
            initMediaControllerView(mediaControllerView);
        }

        return mediaControllerView;
    }

    /**
     * Looks up every control by id in the given view and wires the click, seek and touch
     * listeners. The back, play and full-screen views are dereferenced without null checks, so the
     * layout must contain them.
     */
    private void initMediaControllerView(View mediaControllerView) {
        if (mediaControllerView != null) {
            backTrigger= mediaControllerView.findViewById(R.id.media_controller_back);
            // Back only leaves full screen; in the normal layout it does nothing.
            backTrigger.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (isFullScreen) {
                        fullScreen(false);
                    }
                }
            });

            topBarContainer= mediaControllerView.findViewById(R.id.media_controller_top_bar_container);

            titleView= (TextView) mediaControllerView.findViewById(R.id.media_controller_title);

            View volumeAndBrightnessContainer= mediaControllerView.findViewById(R.id.media_controller_volume_n_brightness_container);
            ImageView volumeAndBrightnessIndicator= (ImageView) mediaControllerView.findViewById(R.id.media_controller_volume_n_brightness_indicator);
            TextView volumeAndBrightnessPercentView= (TextView) mediaControllerView.findViewById(R.id.media_controller_volume_n_brightness_percent);
            // The gesture listener receives the overlay views for the volume and brightness
            // indicator; they may be null, in which case its scroll handling does nothing.
            volumeAndBrightnessControllerGestureDetector= new GestureDetector(context, new VolumeAndBrightnessControllerGestureListener(context, volumeAndBrightnessContainer, volumeAndBrightnessIndicator, volumeAndBrightnessPercentView));

            bottomBarContainer= mediaControllerView.findViewById(R.id.media_controller_bottom_bar_container);

            // The small play button starts hidden; the centre button is the main play control.
            playTrigger= (ImageView) mediaControllerView.findViewById(R.id.media_controller_play_trigger);
            playTrigger.setVisibility(View.GONE);
            if (playTrigger != null) {
                playTrigger.requestFocus();
                playTrigger.setOnClickListener(playbackListener);
            }

            playPlusTrigger= (ImageView) mediaControllerView.findViewById(R.id.media_controller_play_plus_trigger);
            if (playPlusTrigger != null) {
                playPlusTrigger.requestFocus();
                playPlusTrigger.setOnClickListener(playbackListener);
            }

            playPlusTriggerContainer= mediaControllerView.findViewById(R.id.media_controller_play_plus_trigger_container);

            currentTimeView= (TextView) mediaControllerView.findViewById(R.id.media_controller_current_time);

            progressHandler= (SeekBar) mediaControllerView.findViewById(R.id.media_controller_progress_handler);
            if (progressHandler != null) {
                progressHandler.setOnSeekBarChangeListener(seekListener);
                // 1000 steps give 0.1% seek resolution and match the scaling in setProgress and
                // onProgressChanged.
                progressHandler.setMax(1000);
            }

            totalTimeView= (TextView) mediaControllerView.findViewById(R.id.media_controller_total_time);

            videoDownloadTrigger= (TextView) mediaControllerView.findViewById(R.id.media_controller_video_download);
            if (videoDownloadTrigger != null) {
                videoDownloadTrigger.requestFocus();
                if (videoDownloadListener != null) {
                    videoDownloadTrigger.setOnClickListener(videoDownloadListener);
                }
            }

            // The selector text is set from the stored quality, so a rebind keeps the last choice
            // visible. Unknown codes show the auto label.
            videoQualitySelector= (TextView) mediaControllerView.findViewById(R.id.media_controller_video_quality);
            if (videoQualitySelector != null) {
                switch (currentVideoQuality) {
                    case MediaPlayerControl.VIDEO_QUALITY_LOW:
                        videoQualitySelector.setText(R.string.media_controller_ld);
                        break;
                    case MediaPlayerControl.VIDEO_QUALITY_STANDARD:
                        videoQualitySelector.setText(R.string.media_controller_sd);
                        break;
                    case MediaPlayerControl.VIDEO_QUALITY_HIGH:
                        videoQualitySelector.setText(R.string.media_controller_hd);
                        break;
                    case MediaPlayerControl.VIDEO_QUALITY_SUPER_HIGH:
                        videoQualitySelector.setText(R.string.media_controller_xhd);
                        break;
                    case MediaPlayerControl.VIDEO_QUALITY_AUTO:
                    default:
                        videoQualitySelector.setText(R.string.media_controller_auto);
                        break;
                }
                videoQualitySelector.requestFocus();
                if (videoQualityListener != null) {
                    videoQualitySelector.setOnClickListener(videoQualityListener);
                }

                videoQualityArrow= (ImageView) mediaControllerView.findViewById(R.id.media_controller_video_quality_arrows);
                videoQualitySelectorPanel= mediaControllerView.findViewById(R.id.media_controller_video_quality_selector_panel);
            }

            fullscreenTrigger2= (ImageView) mediaControllerView.findViewById(R.id.media_controller_full_screen_trigger);
            fullscreenTrigger2.setOnClickListener(fullscreenListener);

            // Combines the two touch paths: a touch that shows the panel is consumed, and other
            // touches go to the volume and brightness detector, but only in the wide layout.
            this.mediaControllerView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean isTouched= false;

                    // Runs first, so a touch on the hidden panel only reveals it and does not also
                    // change volume or brightness.
                    if (mediaControllerTouchListener != null) {
                        isTouched= mediaControllerTouchListener.onTouch(v, event);
                    }

                    // The same 85% width test as the layout, so swipes only work when the title
                    // and top bar layout is active.
                    if (!isTouched && mediaControllerAnchor != null
                            && mediaControllerAnchor.getWidth() > (0.85 * maxWidthPixels)
                            && volumeAndBrightnessControllerGestureDetector != null) {
                        isTouched= volumeAndBrightnessControllerGestureDetector.onTouchEvent(event);
                    }

                    return isTouched;
                }
            });
        }
    }

    /**
     * Shows the panel with the default 5 s auto-hide.
     */
    public void show() {
        show(DEFAULT_DISPLAY_DURATION_MILLIS);
    }

    /**
     * Disables the play buttons for players that cannot pause. Buttons are never re-enabled here.
     */
    private void disableUnsupportedButtons() {
        // An IncompatibleClassChangeError is thrown if the player class does not implement
        // canPause at run time; it is caught and ignored.
        try {
            if (playTrigger != null && !mediaPlayerControl.canPause()) {
                playTrigger.setEnabled(false);
            }

            if (playPlusTrigger != null && !mediaPlayerControl.canPause()) {
                playPlusTrigger.setEnabled(false);
            }
        } catch (IncompatibleClassChangeError ex) {
        }
    }

    /**
     * Makes the panel visible and re-arms the auto-hide. A timeout of 0 adds no new FADE_OUT, but
     * one already queued still fires. Any open quality popup is closed first.
     */
    public void show(int timeout) {
        if (videoQualitySelectorPanel != null) {
            videoQualitySelectorPanel.setVisibility(View.GONE);
            videoQualityArrow.setVisibility(View.GONE);
        }

        // The progress, focus, button state and popup placement are set up only on the transition
        // from hidden; repeat calls only refresh icons and timers. Without an anchor the panel
        // cannot appear.
        if (!isShowing && mediaControllerAnchor != null) {
            setProgress();

            if (playTrigger != null) {
                playTrigger.requestFocus();
            }
            if (playPlusTrigger != null) {
                playPlusTrigger.requestFocus();
            }

            disableUnsupportedButtons();

            updateMediaControllerPanelLayout();

            // Set after the layout, so the layout listener and the Handler see the panel as shown
            // only once it is placed.
            isShowing= true;
        }

        // The centre button is made visible with the current play, pause or replay image on each
        // show.
        updatePausePlay();
        updatePausePlayRestart(true);

        // The progress tick starts at once. Any earlier FADE_OUT is dropped before the new one is
        // queued, so each show() pushes the hide back.
        if (handler != null) {
            handler.sendEmptyMessage(SHOW_PROGRESS);
            Message msg= handler.obtainMessage(FADE_OUT);
            if (timeout != 0) {
                handler.removeMessages(FADE_OUT);
                handler.sendMessageDelayed(msg, timeout);
            }
        }
    }

    public boolean isShowing() {
        return isShowing;
    }

    /**
     * Stops the tick loop, dismisses the popup and closes the quality popup. A pending FADE_OUT is
     * not removed, but it finds isShowing false and does nothing.
     */
    public void hide() {
        if (mediaControllerAnchor != null &&
                isShowing) {
            // Dismissing a popup whose window is already gone throws IllegalArgumentException; the
            // exception is logged and isShowing is still cleared.
            try {
                if (handler != null) {
                    handler.removeMessages(SHOW_PROGRESS);
                }

                if (mediaControllerPanel != null) {
                    mediaControllerPanel.dismiss();
                }

                if (videoQualitySelectorPanel != null) {
                    videoQualitySelectorPanel.setVisibility(View.GONE);
                    videoQualityArrow.setVisibility(View.GONE);
                }
            } catch (IllegalArgumentException ex) {
                Log.w("MediaController", "already removed");
            }
            isShowing= false;
        }
    }

    /**
     * Formats milliseconds as H:MM:SS when there is at least an hour, otherwise MM:SS; for
     * example, 3725000 ms gives "1:02:05" and 65000 ms gives "01:05". It returns null if the
     * formatter is missing.
     */
    private String getFormattedTimeStr(int timeMs) {
        int totalSeconds= timeMs / 1000;
        int seconds= totalSeconds % 60;
        int minutes= (totalSeconds / 60) % 60;
        int hours= totalSeconds / 3600;
        String formattedTime= null;

        if (formatBuilder != null && formatter != null) {
            // Clearing the shared builder is needed because Formatter appends to it on every call.
            formatBuilder.setLength(0);

            if (hours > 0) {
                formattedTime= formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
            } else {
                formattedTime= formatter.format("%02d:%02d", minutes, seconds).toString();
            }
        }

        return formattedTime;
    }

    /**
     * Copies the player's position and buffer level onto the seek bar and time labels and returns
     * the position in ms. It returns 0 without touching the UI while dragging or with no player.
     */
    private int setProgress() {
        int position= 0;

        if (mediaPlayerControl != null && !isDragging) {
            position= mediaPlayerControl.getCurrentPosition();
            int duration= mediaPlayerControl.getDuration();

            if (progressHandler != null) {
                // A zero or negative duration, such as unknown length, leaves the thumb where it
                // is; this also avoids dividing by zero.
                if (duration > 0) {
                    // Scales to the 0..1000 bar in long arithmetic; for example, 30500 of 122000
                    // ms gives 250.
                    long pos= 1000L * position / duration;
                    progressHandler.setProgress((int) pos);
                }
                int percent= mediaPlayerControl.getBufferPercentage();
                // Percent times 10 fits the 1000-step bar; for example, 40% buffered gives 400.
                progressHandler.setSecondaryProgress(percent * 10);
            }

            if (totalTimeView != null) {
                totalTimeView.setText(getFormattedTimeStr(duration));
            }

            if (currentTimeView != null) {
                currentTimeView.setText(getFormattedTimeStr(position));
            }
        }

        return position;
    }

    /**
     * Any trackball movement shows the panel but leaves the event unconsumed.
     */
    public boolean onTrackballEvent(MotionEvent ev) {
        show();
        return false;
    }

    /**
     * Handles media keys itself, passes volume and camera keys to the normal dispatch, and hides
     * on back or menu. Media and back keys are reported as handled even on repeats and key-ups,
     * which this method otherwise ignores.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled= true;

        int keyCode= event.getKeyCode();
        // True only for the first down of a key press, so auto-repeat and key-up do not toggle
        // playback twice.
        final boolean uniqueDown= (event.getRepeatCount() == 0) && (event.getAction() == KeyEvent.ACTION_DOWN);

        // Headset hook, play/pause and space toggle playback and show the panel, then move focus
        // to the play buttons.
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_SPACE) {
            if (uniqueDown) {
                doPauseResume();
                show();
                if (playTrigger != null) {
                    playTrigger.requestFocus();
                }
                if (playPlusTrigger != null) {
                    playPlusTrigger.requestFocus();
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            // PLAY only starts a paused player; it never pauses.
            if (uniqueDown && mediaPlayerControl != null) {
                if (!mediaPlayerControl.isPlaying()) {
                    mediaPlayerControl.start();
                    updatePausePlay();
                    show();
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            // STOP and PAUSE both only pause a playing player; neither resets the position.
            if (uniqueDown && mediaPlayerControl != null) {
                if (mediaPlayerControl.isPlaying()) {
                    mediaPlayerControl.pause();
                    updatePausePlay();
                    show();
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE || keyCode == KeyEvent.KEYCODE_CAMERA) {
            // Volume and camera keys do not show the panel; their handled result comes from the
            // normal view dispatch.
            handled= super.dispatchKeyEvent(event);
        } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
            // Back and menu hide the panel, and the event is consumed, so the activity does not
            // also receive it here.
            if (uniqueDown) {
                hide();
            }
        } else {
            // Any other key shows the panel and then goes through normal dispatch.
            show();
            handled= super.dispatchKeyEvent(event);
        }
        return handled;
    }

    /**
     * Stores the choice and, when the selector exists, updates its label, tells the player, and
     * closes the quality popup. With no selector view, only the stored value changes.
     */
    private void updateVideoQuality(int selectedVideoQuality) {
        currentVideoQuality= selectedVideoQuality;
        if (videoQualitySelector != null) {
            switch (currentVideoQuality) {
                case MediaPlayerControl.VIDEO_QUALITY_LOW:
                    videoQualitySelector.setText(R.string.media_controller_ld);
                    break;
                case MediaPlayerControl.VIDEO_QUALITY_STANDARD:
                    videoQualitySelector.setText(R.string.media_controller_sd);
                    break;
                case MediaPlayerControl.VIDEO_QUALITY_HIGH:
                    videoQualitySelector.setText(R.string.media_controller_hd);
                    break;
                case MediaPlayerControl.VIDEO_QUALITY_SUPER_HIGH:
                    videoQualitySelector.setText(R.string.media_controller_xhd);
                    break;
                case MediaPlayerControl.VIDEO_QUALITY_AUTO:
                default:
                    videoQualitySelector.setText(R.string.media_controller_auto);
                    break;
            }
            if (mediaPlayerControl != null) {
                mediaPlayerControl.updateVideoQuality(selectedVideoQuality);
            }
            if (videoQualitySelectorPanel != null) {
                videoQualitySelectorPanel.setVisibility(View.GONE);
                videoQualityArrow.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Picks the pause icon while playing and the play icon otherwise for the small button.
     */
    private void updatePausePlay() {
        if (playTrigger != null && mediaPlayerControl != null) {
            if (mediaPlayerControl.isPlaying()) {
                playTrigger.setImageResource(R.drawable.media_controller_pause);
            } else {
                playTrigger.setImageResource(R.drawable.media_controller_play);
            }
        }
    }

    /**
     * Used by the media keys: toggles between pause and start and refreshes the small icon.
     */
    private void doPauseResume() {
        if (mediaPlayerControl != null) {
            if (mediaPlayerControl.isPlaying()) {
                mediaPlayerControl.pause();
            } else {
                mediaPlayerControl.start();
            }
            updatePausePlay();
        }
    }

    /**
     * Used by the on-screen buttons. A player reported as both playing and ended is restarted, a
     * playing one is paused, and any other is started. The centre icon is refreshed afterwards.
     */
    public void doPauseResumeRestart() {
        if (mediaPlayerControl != null) {
            if (mediaPlayerControl.isPlaying()) {
                if (mediaPlayerControl.isEnded()){
                    mediaPlayerControl.restart();
                } else {
                    mediaPlayerControl.pause();
                }
            } else {
                mediaPlayerControl.start();
            }
        }
        updatePausePlayRestart(true);
    }

    /**
     * Shows the centre button with the replay, pause or play image, or hides it when visible is
     * false, as the volume and brightness overlay does. While loading, a show request leaves the
     * button untouched.
     */
    public void updatePausePlayRestart(boolean visible) {
        if (playPlusTrigger != null) {
            if (visible) {
                if (!isProgressLoading) {
                    if (mediaPlayerControl.isPlaying()) {
                        if (mediaPlayerControl.isEnded()) {
                            playPlusTrigger.setImageResource(R.drawable.media_controller_replay_plus);
                        } else {
                            playPlusTrigger.setImageResource(R.drawable.media_controller_pause_plus);
                        }
                    } else {
                        playPlusTrigger.setImageResource(R.drawable.media_controller_play_plus);
                    }
                    playPlusTrigger.setVisibility(View.VISIBLE);
                }
            } else {
                playPlusTrigger.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Locks or unlocks the controls: the gesture flag, the orientation listener, the seek bar and
     * the quality and download buttons follow enabled. The play buttons are only ever disabled
     * here, through disableUnsupportedButtons.
     */
    public void setEnabled(boolean enabled) {
        isLocked = !enabled;
        if (mediaPlayerOrientationEventListener != null) {
            if (enabled) {
                mediaPlayerOrientationEventListener.enable();
            } else {
                mediaPlayerOrientationEventListener.disable();
            }
        }

        if (progressHandler != null) {
            progressHandler.setEnabled(enabled);
        }

        if (videoQualitySelector != null) {
            videoQualitySelector.setEnabled(enabled);
        }

        if (videoDownloadTrigger != null) {
            videoDownloadTrigger.setEnabled(enabled);
        }

        disableUnsupportedButtons();

        // The view's own enabled state is set last, after the child controls.
        super.setEnabled(enabled);
    }

    /**
     * Reports this class's name to accessibility services instead of FrameLayout's.
     */
    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(MediaController.class.getName());
    }

    /**
     * Reports this class's name to accessibility services instead of FrameLayout's.
     */
    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(MediaController.class.getName());
    }

    /**
     * Turns vertical swipes on the controls into brightness changes on the left half and volume
     * changes on the right half, with a short-lived indicator overlay. It reads the outer width,
     * height, bars and isLocked.
     */
    private class VolumeAndBrightnessControllerGestureListener implements GestureDetector.OnGestureListener {

        /**
         * Each change keeps the indicator visible for 1500 ms after it was posted.
         */
        private static final int DEFAULT_VOLUME_AND_BRIGHTNESS_DISPLAY_DURATION_MILLIS= 1500;

        private Context context;
        private Handler handler;
        private View volumeAndBrightnessContainer;
        private ImageView volumeAndBrightnessIndicator;
        private TextView volumeAndBrightnessPercentView;

        /**
         * Tracks only this overlay's visibility, separately from the outer panel's isShowing.
         */
        private boolean isShowing= false;
        /**
         * Fixed at the start of each gesture by onDown, so a swipe that crosses the middle keeps
         * controlling the same setting.
         */
        private boolean inLeft= false;

        // current after volume
        private float afterVolume= -1;

        /**
         * A main-looper Handler is created only when a context is given; without it the overlay is
         * never scheduled to hide.
         */
        public VolumeAndBrightnessControllerGestureListener(Context context, View volumeAndBrightnessContainer, ImageView volumeAndBrightnessIndicator, TextView volumeAndBrightnessPercentView) {
            this.context= context;
            if (this.context != null) {
                handler= new Handler(this.context.getMainLooper());
            }
            this.volumeAndBrightnessContainer= volumeAndBrightnessContainer;
            this.volumeAndBrightnessIndicator= volumeAndBrightnessIndicator;
            this.volumeAndBrightnessPercentView= volumeAndBrightnessPercentView;
        }

        /**
         * Decides the side from the touch x against half of the anchor width recorded at the last
         * layout; for example, x 900 with width 1920 is left, so brightness. Returns false so the
         * touch is not claimed here.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            if (!isLocked) {
                int x= (int) e.getX();
                if (x <= width / 2) {
                    inLeft= true;
                } else {
                    inLeft= false;
                }
            }
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        /**
         * Applies a swipe to volume or brightness unless the gesture is locked or the overlay
         * views are missing. It returns true only when a change was applied.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!isLocked && volumeAndBrightnessContainer != null && volumeAndBrightnessIndicator != null && volumeAndBrightnessPercentView != null) {
                // e1 is the down event of the whole gesture, so each callback uses the total
                // travel since the touch began. preY is view-relative and y is the raw screen
                // coordinate.
                float preY= e1.getY();
                float y= e2.getRawY();

                boolean isAvailable= true;

                // A swipe that starts or currently lies over the visible bottom bar is ignored, so
                // dragging on the seek bar does not change volume.
                if (bottomBarContainer != null) {
                    if (bottomBarContainer.getVisibility() == View.VISIBLE) {
                        int maxY= height - bottomBarContainer.getHeight();
                        if (preY > maxY || y > maxY) {
                            isAvailable= false;
                        }
                    }
                }

                if (topBarContainer != null) {
                    if (topBarContainer.getVisibility() == View.VISIBLE) {
                        // Likewise, swipes touching the visible top bar are ignored.
                        int minY= topBarContainer.getHeight();
                        if (preY < minY || y < minY) {
                            isAvailable= false;
                        }
                    }
                }

                if (isAvailable) {
                    if (!inLeft) {
                        // Upward travel gives a positive change, scaled to one tenth of its share
                        // of the anchor height; for example, 540 px up on a 1080 px anchor gives
                        // +0.05.
                        updateVolume((preY - y) / 10 / height);
                    } else {
                        updateBrightness((preY - y) / 10 / height);
                    }

                    return true;
                }
            }

            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        /**
         * Hides the overlay and brings the centre play button back.
         */
        private void hide() {
            if (volumeAndBrightnessContainer != null) {
                volumeAndBrightnessContainer.setVisibility(View.GONE);
                updatePausePlayRestart(true);
            }
            isShowing= false;
        }

        /**
         * Shows the overlay, hiding the centre button while it is up, and schedules a hide. Each
         * call posts another delayed hide, so the overlay closes 1500 ms after a queued hide runs.
         */
        private void show() {
            if (!isShowing && volumeAndBrightnessContainer != null) {
                updatePausePlayRestart(false);
                volumeAndBrightnessContainer.setVisibility(View.VISIBLE);
                isShowing= true;
            }
            if (handler != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hide();
                    }
                }, DEFAULT_VOLUME_AND_BRIGHTNESS_DISPLAY_DURATION_MILLIS);
            }
        }

        /**
         * Adds deltaPercent of the maximum to a float running volume and writes its integer part
         * to the music stream, then shows the new percentage.
         */
        private void updateVolume(float deltaPercent) {
            if (context != null) {
                AudioManager audioManager= (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    // Volume values are in steps from 0 to this maximum; deltaPercent is turned
                    // into steps with it.
                    int maxVolume= audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    int volume= audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    if (volume < 0) {
                        volume= 0;
                    }
                    // afterVolume starts at -1, so the system volume is read only on the first
                    // change; afterwards the stored float is the base and keeps fractional steps
                    // between calls.
                    if (afterVolume < 0) {
                        afterVolume= volume;
                    }
                    // For example, a maximum of 15 and a delta of 0.05 add 0.75 steps: 7 becomes
                    // 7.75, so the stream is set to 7 and the label reads 51%.
                    afterVolume += maxVolume * deltaPercent;
                    if (afterVolume > maxVolume) {
                        afterVolume= maxVolume;
                    }
                    if (afterVolume < 0) {
                        afterVolume= 0;
                    }
                    // Flags 0 changes the volume without the system volume UI.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) afterVolume, 0);

                    if (volumeAndBrightnessIndicator != null) {
                        volumeAndBrightnessIndicator.setImageResource(R.drawable.media_controller_volume_btn);
                    }
                    if (volumeAndBrightnessPercentView != null) {
                        volumeAndBrightnessPercentView.setText(String.valueOf((int) (afterVolume * 100 / maxVolume)) + "%");
                    }

                    show();
                }
            }
        }

        /**
         * Changes the brightness of this activity's window only, kept between 0.01 and 1, and
         * shows it as a percentage.
         */
        private void updateBrightness(float deltaPercent) {
            if (context != null && context instanceof Activity) {
                float brightness= ((Activity) context).getWindow().getAttributes().screenBrightness;
                // A value at or below zero, such as the negative value that means "use the system
                // setting", is treated as 0.5 so the first swipe starts from mid brightness.
                if (brightness <= 0.00f) {
                    brightness= 0.50f;
                }
                // A positive value below 0.01 is raised to 0.01 so it never becomes zero.
                if (brightness < 0.01f) {
                    brightness= 0.01f;
                }

                WindowManager.LayoutParams layoutParams= ((Activity) context).getWindow().getAttributes();
                if (layoutParams != null) {
                    // For example, 0.5 + 0.05 gives 0.55, shown as 55%; the result is clamped to
                    // 0.01..1 before it is written back to the window.
                    layoutParams.screenBrightness= brightness + deltaPercent;
                    if (layoutParams.screenBrightness > 1) {
                        layoutParams.screenBrightness= 1;
                    } else if (layoutParams.screenBrightness < 0.01f) {
                        layoutParams.screenBrightness= 0.01f;
                    }
                    ((Activity) context).getWindow().setAttributes(layoutParams);
                }

                if (volumeAndBrightnessIndicator != null) {
                    volumeAndBrightnessIndicator.setImageResource(R.drawable.media_controller_brightness_btn);
                }
                if (volumeAndBrightnessPercentView != null) {
                    volumeAndBrightnessPercentView.setText(String.valueOf((int) (layoutParams.screenBrightness * 100)) + "%");
                }

                show();
            }
        }
    }
}
