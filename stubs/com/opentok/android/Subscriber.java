// Plain stand-in for the OpenTok Android SDK (com.opentok.android), not the real SDK:
// a subscriber to a stream received in a session.
package com.opentok.android;

import android.content.Context;

public class Subscriber extends SubscriberKit {
    public Subscriber(Context context, Stream stream) {
        super(context, stream);
    }
}
