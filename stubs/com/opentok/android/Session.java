// Plain stand-in for the OpenTok Android SDK (com.opentok.android), not the real SDK:
// sessions live in this process; connect(token) reports connected with any token, and Sessions with the same
// session id see each other's published streams (onStreamReceived / onStreamDropped). Callbacks come on the main thread.
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Session {
    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);

        void onStreamReceived(Session session, Stream stream);

        void onStreamDropped(Session session, Stream stream);

        void onError(Session session, OpentokError error);
    }

    private static final Map<String, List<Session>> SESSIONS = new HashMap<>();

    private final String sessionId;
    private final List<Stream> published = new ArrayList<>();
    private SessionListener listener;
    private boolean connected;

    /**
     * The context and apiKey arguments are dropped here, while the OpenTok SDK uses the API key to
     * identify the project whose session is joined.
     */
    public Session(Context context, String apiKey, String sessionId) {
        this.sessionId = sessionId;
    }

    private static Handler main() {
        return new Handler(Looper.getMainLooper());
    }

    public void setSessionListener(SessionListener listener) {
        this.listener = listener;
    }

    private List<Session> others() {
        List<Session> list = new ArrayList<>();
        List<Session> all = SESSIONS.get(sessionId);
        if (all != null) for (Session s : all) if (s != this) list.add(s);
        return list;
    }

    public void connect(String token) {
        main().post(new Runnable() {
            @Override
            public void run() {
                if (connected) return;
                connected = true;
                List<Session> others = others();
                List<Session> all = SESSIONS.get(sessionId);
                if (all == null) SESSIONS.put(sessionId, all = new ArrayList<>());
                all.add(Session.this);
                if (listener == null) return;
                listener.onConnected(Session.this);
                for (Session s : others) for (Stream st : new ArrayList<>(s.published)) listener.onStreamReceived(Session.this, st);
            }
        });
    }

    public void publish(final PublisherKit publisher) {
        main().post(new Runnable() {
            @Override
            public void run() {
                if (!connected || publisher.stream != null) return;
                Stream stream = new Stream(publisher);
                publisher.session = Session.this;
                publisher.stream = stream;
                published.add(stream);
                if (publisher.listener != null) publisher.listener.onStreamCreated(publisher, stream);
                for (Session s : others()) if (s.listener != null) s.listener.onStreamReceived(s, stream);
            }
        });
    }

    void unpublish(PublisherKit publisher) {
        final Stream stream = publisher.stream;
        publisher.stream = null;
        publisher.session = null;
        if (stream == null || !published.remove(stream)) return;
        for (final Session s : others()) main().post(new Runnable() {
            @Override
            public void run() {
                if (s.listener != null && s.connected) s.listener.onStreamDropped(s, stream);
            }
        });
    }

    /**
     * Does nothing here, so no subscriber callbacks ever fire, whereas in the OpenTok SDK
     * subscribe starts receiving the stream's audio and video and reports through the subscriber's
     * listeners.
     */
    public void subscribe(SubscriberKit subscriber) {
    }

    public void disconnect() {
        if (!connected) return;
        for (Stream st : new ArrayList<>(published)) unpublish(st.publisher);
        connected = false;
        SESSIONS.get(sessionId).remove(this);
        main().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onDisconnected(Session.this);
            }
        });
    }
}
