// Plain stand-in for the OpenTok Android SDK (com.opentok.android), not the real SDK:
// the renderer of a publisher or subscriber; nothing is drawn, the style is only kept.
package com.opentok.android;

public class BaseVideoRenderer {
    public static final String STYLE_VIDEO_SCALE = "STYLE_VIDEO_SCALE";
    public static final String STYLE_VIDEO_FILL = "STYLE_VIDEO_FILL";

    private final java.util.Map<String, String> styles = new java.util.HashMap<>();

    public void setStyle(String key, String value) {
        styles.put(key, value);
    }
}
