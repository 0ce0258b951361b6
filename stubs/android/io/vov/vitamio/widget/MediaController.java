/*
 * Unlike Vitamio's MediaController, which offers play/pause, a seek bar and playing times, this
 * has only the lock, quality and download buttons. It is a plain child LinearLayout that starts
 * GONE and shows no playback progress.
 */
package io.vov.vitamio.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Stand-in for the Vitamio media controller: a row of buttons built in code (lock, quality,
 * download) that call the VideoView's OnMediaControlListener. A touch on the VideoView shows it;
 * it hides after SHOW_TIMEOUT_MS.
 */
public class MediaController extends LinearLayout {

    public interface OnShownListener {
        void onShown();
    }

    public interface OnHiddenListener {
        void onHidden();

        void onHideDefaultBackground();
    }

    private static final int SHOW_TIMEOUT_MS = 3000;
    /** Quality names by level: 0 auto, 1 smooth, 2 standard, 3 high, 4 super high. */
    private static final String[] QUALITY_NAMES = {"自动", "流畅", "标清", "高清", "超清"};

    private final int maxVideoQuality;
    private int currentVideoQuality;
    private boolean locked;
    private VideoView videoView;
    private OnShownListener onShownListener;
    private OnHiddenListener onHiddenListener;
    private final Button lockButton;
    private final Button qualityButton;
    private final Button downloadButton;

    private final Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    /**
     * @param videoQuality the quality level playing now
     * @param maxVideoQuality the highest level the quality button offers (at most 4)
     */
    public MediaController(Context context, int videoQuality, int maxVideoQuality) {
        super(context);
        this.currentVideoQuality = videoQuality;
        this.maxVideoQuality = maxVideoQuality;
        setVisibility(GONE);
        lockButton = addButton("锁定");
        qualityButton = addButton(QUALITY_NAMES[currentVideoQuality]);
        downloadButton = addButton("下载");
        lockButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                locked = !locked;
                lockButton.setText(locked ? "解锁" : "锁定");
                updateButtons();
                if (videoView.getOnMediaControlListener() != null) {
                    videoView.getOnMediaControlListener().lockScreen(locked);
                }
                show();
            }
        });
        qualityButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                currentVideoQuality = (currentVideoQuality + 1) % (MediaController.this.maxVideoQuality + 1);
                qualityButton.setText(QUALITY_NAMES[currentVideoQuality]);
                if (videoView.getOnMediaControlListener() != null) {
                    videoView.getOnMediaControlListener().videoQuality();
                }
                show();
            }
        });
        downloadButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView.getOnMediaControlListener() != null) {
                    videoView.getOnMediaControlListener().downloadVideo();
                }
            }
        });
    }

    private Button addButton(String text) {
        Button button = new Button(getContext());
        button.setText(text);
        addView(button);
        return button;
    }

    void attach(VideoView videoView) {
        this.videoView = videoView;
        updateButtons();
    }

    /** While locked only the lock button shows; download needs a download URL. */
    private void updateButtons() {
        qualityButton.setVisibility(locked ? GONE : VISIBLE);
        downloadButton.setVisibility(locked || TextUtils.isEmpty(videoView.getDownloadUrl()) ? GONE : VISIBLE);
    }

    public void setOnShownListener(OnShownListener listener) {
        onShownListener = listener;
    }

    public void setOnHiddenListener(OnHiddenListener listener) {
        onHiddenListener = listener;
    }

    public int getCurrentVideoQuality() {
        return currentVideoQuality;
    }

    void toggle() {
        if (getVisibility() == VISIBLE) {
            hide();
        } else {
            show();
        }
    }

    void show() {
        updateButtons();
        setVisibility(VISIBLE);
        if (onShownListener != null) {
            onShownListener.onShown();
        }
        removeCallbacks(hideTask);
        postDelayed(hideTask, SHOW_TIMEOUT_MS);
    }

    /** Once the video plays, hiding the controls uncovers the video, not the default background. */
    void hide() {
        removeCallbacks(hideTask);
        setVisibility(GONE);
        if (onHiddenListener != null) {
            onHiddenListener.onHidden();
            if (videoView != null && videoView.isPlaying()) {
                onHiddenListener.onHideDefaultBackground();
            }
        }
    }
}
