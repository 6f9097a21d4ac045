// Plain stand-in for the YouTube Android Player API (com.google.android.youtube.player), not the real SDK:
// a platform Fragment with an empty player box; initialize() reports success with a player that only
// keeps its state (video id, playing) and plays nothing.
package com.google.android.youtube.player;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout box = new FrameLayout(getActivity());
        box.setBackgroundColor(0xFF000000);
        return box;
    }

    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationSuccess(YouTubePlayerFragment.this, new Player(), false);
            }
        });
    }

    private static class Player implements YouTubePlayer {
        String videoId;
        boolean playing;
        OnFullscreenListener fullscreenListener;

        public void loadVideo(String id) {
            videoId = id;
            playing = true;
        }

        public void pause() {
            playing = false;
        }

        public void release() {
            playing = false;
            videoId = null;
        }

        public void setOnFullscreenListener(OnFullscreenListener l) {
            fullscreenListener = l;
        }
    }
}
