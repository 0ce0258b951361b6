package io.vov.vitamio.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import io.vov.vitamio.MediaPlayer;

/**
 * Stand-in for Vitamio's video view: a black frame that plays its path through the stand-in
 * MediaPlayer (which decodes nothing) and holds the MediaController, shown or hidden by a touch.
 */
public class VideoView extends FrameLayout {

    /** The controller's actions: lock, quality switch and download. */
    public interface OnMediaControlListener {
        void lockScreen(boolean isLocked);

        void videoQuality();

        void downloadVideo();
    }

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private MediaController mediaController;
    private OnMediaControlListener onMediaControlListener;
    private String downloadUrl;

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    public void setVideoPath(String path) {
        mediaPlayer.setDataSource(path);
    }

    public void setBufferSize(int bufferSize) {
        mediaPlayer.setBufferSize(bufferSize);
    }

    /** Switching variants is the decoder's work; the stand-in times the first variant either way. */
    public void setAdaptiveStream(boolean isAdaptive) {
    }

    /** The controller offers the download button only when a download URL is set. */
    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    String getDownloadUrl() {
        return downloadUrl;
    }

    public void setMediaController(MediaController controller) {
        mediaController = controller;
        controller.attach(this);
        addView(controller, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    public void setOnMediaControlListener(OnMediaControlListener listener) {
        onMediaControlListener = listener;
    }

    OnMediaControlListener getOnMediaControlListener() {
        return onMediaControlListener;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        mediaPlayer.setOnPreparedListener(listener);
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        mediaPlayer.setOnInfoListener(listener);
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        mediaPlayer.setOnErrorListener(listener);
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        mediaPlayer.setOnBufferingUpdateListener(listener);
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mediaPlayer.setOnCompletionListener(listener);
    }

    /** Nothing is decoded, so there are no subtitles to report. */
    public void setOnTimedTextListener(MediaPlayer.OnTimedTextListener listener) {
    }

    public void start() {
        mediaPlayer.start();
    }

    public void pause() {
        mediaPlayer.pause();
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public long getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    public void seekTo(long msec) {
        mediaPlayer.seekTo(msec);
    }

    /** A touch shows or hides the controller and stays unconsumed, so the activity sees the gesture. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Vitamio's VideoView toggles its controller only once the video is in a playback state;
        // this one toggles on any touch, even before the video is prepared.
        if (event.getAction() == MotionEvent.ACTION_DOWN && mediaController != null) {
            mediaController.toggle();
        }
        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        mediaPlayer.release();
        super.onDetachedFromWindow();
    }
}
