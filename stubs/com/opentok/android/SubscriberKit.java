// Plain stand-in for the OpenTok Android SDK (com.opentok.android), not the real SDK:
// the remote end of a call: a plain View for another session's stream; listeners are kept, audio/video flags too.
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class SubscriberKit {
    public interface SubscriberListener {
        void onConnected(SubscriberKit subscriber);

        void onDisconnected(SubscriberKit subscriber);

        void onError(SubscriberKit subscriber, OpentokError error);
    }

    public interface VideoListener {
        void onVideoDataReceived(SubscriberKit subscriber);

        void onVideoDisabled(SubscriberKit subscriber, String reason);

        void onVideoEnabled(SubscriberKit subscriber, String reason);

        void onVideoDisableWarning(SubscriberKit subscriber);

        void onVideoDisableWarningLifted(SubscriberKit subscriber);
    }

    private final Stream stream;
    private final View view;
    private final BaseVideoRenderer renderer = new BaseVideoRenderer();
    private VideoListener videoListener;
    private boolean subscribeToAudio = true, subscribeToVideo = true;

    SubscriberKit(Context context, Stream stream) {
        this.stream = stream;
        view = new View(context);
    }

    public void setVideoListener(VideoListener videoListener) {
        this.videoListener = videoListener;
    }

    public View getView() {
        return view;
    }

    public BaseVideoRenderer getRenderer() {
        return renderer;
    }

    public void setSubscribeToAudio(boolean subscribeToAudio) {
        this.subscribeToAudio = subscribeToAudio;
    }

    /**
     * Only the flag is stored; in the OpenTok SDK this starts or stops receiving the stream's
     * video.
     */
    public void setSubscribeToVideo(boolean subscribeToVideo) {
        this.subscribeToVideo = subscribeToVideo;
    }

    /**
     * Empty here, while the SDK's destroy releases the subscriber.
     */
    public void destroy() {
    }
}
