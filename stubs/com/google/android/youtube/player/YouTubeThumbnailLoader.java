// Plain stand-in for the YouTube Android Player API (com.google.android.youtube.player), not the real SDK:
// the loader of a thumbnail view; setVideo(id) only keeps the id (no image is fetched).
package com.google.android.youtube.player;

public class YouTubeThumbnailLoader {
    private String videoId;

    YouTubeThumbnailLoader() {
    }

    public void setVideo(String videoId) {
        this.videoId = videoId;
    }
}
