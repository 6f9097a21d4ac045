/*
 * Wraps the YouTube Android Player API for the video screens. VideoFragment starts the player's
 * initialization when it is created and keeps the player once onInitializationSuccess hands it
 * over, so setVideoId and pause only act on a player after that. A video id set earlier is loaded
 * at that point, unless the player restored its own state. ThumbnailListener, used as a thumbnail
 * view's init listener, loads the video whose id is in that view's tag.
 */
package com.tallelia.tamenyapp.Utils.Youtube;

import android.os.Bundle;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;

/**
 * YouTube parts of the video screens: the player fragment and the thumbnail loader of a link.
 */
public class Youtube {

    /**
     * The player of the video screens. A video id given before the player is ready plays once it
     * is.
     */
    public static final class VideoFragment extends YouTubePlayerFragment implements YouTubePlayer.OnInitializedListener {
        /**
         * Null until initialization succeeds, and null again after it fails, so every use checks
         * it first.
         */
        private YouTubePlayer player;
        private String videoId;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Initialization is asynchronous; the result comes back to this fragment through the
            // two callbacks below.
            initialize("YOUR_YOUTUBE_API_KEY", this);
        }

        @Override
        public void onDestroy() {
            // If initialization never succeeded, there is no player to release.
            if (player != null) {
                player.release();
            }
            super.onDestroy();
        }

        public void setVideoId(String videoId) {
            this.videoId = videoId;
            // Before the player exists the id is only stored, and onInitializationSuccess loads it
            // later.
            if (player != null && videoId != null) {
                player.loadVideo(videoId);
            }
        }

        public void pause() {
            if (player != null) {
                player.pause();
            }
        }

        @Override
        public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean restored) {
            this.player = player;
            // The hosting activity gets fullscreen changes only if it implements the listener.
            if (getActivity() instanceof YouTubePlayer.OnFullscreenListener) {
                player.setOnFullscreenListener((YouTubePlayer.OnFullscreenListener) getActivity());
            }
            // On restore the player resumes its saved video, so the stored id is not loaded again.
            if (!restored && videoId != null) {
                player.loadVideo(videoId);
            }
        }

        @Override
        public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
            this.player = null;
        }
    }

    /**
     * Loads the thumbnail of the video id kept in the view's tag.
     */
    public static final class ThumbnailListener implements YouTubeThumbnailView.OnInitializedListener {

        @Override
        public void onInitializationSuccess(YouTubeThumbnailView view, YouTubeThumbnailLoader loader) {
            // A view with no tag gets no video.
            if (view.getTag() != null) {
                loader.setVideo(view.getTag().toString());
            }
        }

        @Override
        public void onInitializationFailure(YouTubeThumbnailView view, YouTubeInitializationResult result) {
        }
    }
}
