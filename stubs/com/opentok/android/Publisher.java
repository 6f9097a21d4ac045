// Plain stand-in for the OpenTok Android SDK (com.opentok.android), not the real SDK:
// the camera publisher; there is no camera, so preview and camera switching change nothing.
package com.opentok.android;

import android.content.Context;

public class Publisher extends PublisherKit {
    public Publisher(Context context) {
        this(context, "", true, true);
    }

    public Publisher(Context context, String name, boolean audioTrack, boolean videoTrack) {
        super(context, audioTrack, videoTrack);
    }

    public void startPreview() {
    }

    public void cycleCamera() {
    }
}
