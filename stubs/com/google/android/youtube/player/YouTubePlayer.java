// Plain stand-in for the YouTube Android Player API (com.google.android.youtube.player), not the real SDK:
// the player interface and its listeners; no video is played.
package com.google.android.youtube.player;

public interface YouTubePlayer {
    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface OnFullscreenListener {
        void onFullscreen(boolean isFullscreen);
    }

    void loadVideo(String videoId);

    void pause();

    void release();

    void setOnFullscreenListener(OnFullscreenListener listener);
}
