// Plain stand-in for the YouTube Android Player API (com.google.android.youtube.player), not the real SDK:
// the outcome reported to initialization listeners.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS, SERVICE_MISSING
}
