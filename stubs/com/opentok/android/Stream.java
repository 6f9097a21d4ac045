// Plain stand-in for the OpenTok Android SDK (com.opentok.android), not the real SDK:
// a stream published into a session; it carries video while its publisher sends video.
package com.opentok.android;

public class Stream {
    final PublisherKit publisher;

    Stream(PublisherKit publisher) {
        this.publisher = publisher;
    }

    public boolean hasVideo() {
        return publisher.publishVideo;
    }
}
