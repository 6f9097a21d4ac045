// Plain stand-in for the OpenTok Android SDK (com.opentok.android), not the real SDK:
// the local end of a call: its view is a plain View (no camera), audio/video flags are kept on its stream.
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class PublisherKit {
    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisher, Stream stream);

        void onStreamDestroyed(PublisherKit publisher, Stream stream);

        void onError(PublisherKit publisher, OpentokError error);
    }

    boolean publishAudio, publishVideo;
    PublisherListener listener;
    Session session;
    Stream stream;
    private final View view;
    private final BaseVideoRenderer renderer = new BaseVideoRenderer();

    PublisherKit(Context context, boolean audio, boolean video) {
        publishAudio = audio;
        publishVideo = video;
        view = new View(context);
    }

    public void setPublisherListener(PublisherListener listener) {
        this.listener = listener;
    }

    public View getView() {
        return view;
    }

    public BaseVideoRenderer getRenderer() {
        return renderer;
    }

    public void setPublishAudio(boolean publishAudio) {
        this.publishAudio = publishAudio;
    }

    public void setPublishVideo(boolean publishVideo) {
        this.publishVideo = publishVideo;
    }

    public void destroy() {
        if (session != null) session.unpublish(this);
    }
}
