package com.google.android.exoplayer;

import android.media.MediaCodec;
import android.os.Handler;
import android.view.Surface;

/**
 * Stand-in for ExoPlayer's video renderer: it decodes nothing; given a surface (message 1) it
 * reports the video size of its source and the surface as drawn to, on the event handler.
 */
public class MediaCodecVideoTrackRenderer extends MediaCodecTrackRenderer {
    public static final int MSG_SET_SURFACE = 1;

    public interface EventListener {
        void onDecoderInitializationError(DecoderInitializationException e);

        void onCryptoError(MediaCodec.CryptoException e);

        void onDroppedFrames(int count, long elapsed);

        void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio);

        void onDrawnToSurface(Surface surface);
    }

    private final Handler eventHandler;
    private final EventListener eventListener;

    public MediaCodecVideoTrackRenderer(SampleSource source, int videoScalingMode, long allowedJoiningTimeMs,
                                        Handler eventHandler, EventListener eventListener,
                                        int maxDroppedFrameCountToNotify) {
        super(source);
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    protected void handleMessage(int messageType, Object message) {
        if (messageType != MSG_SET_SURFACE || message == null) {
            return;
        }
        final Surface surface = (Surface) message;
        final int[] size = source.getVideoSize();
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                if (size[0] > 0 && size[1] > 0) {
                    // The pixel ratio is always 1 here; ExoPlayer passes the stream's pixel aspect
                    // ratio.
                    eventListener.onVideoSizeChanged(size[0], size[1], 1f);
                }
                // Reported as soon as a surface is set, with no frame drawn; ExoPlayer reports it
                // after rendering the first frame.
                eventListener.onDrawnToSurface(surface);
            }
        });
    }
}
