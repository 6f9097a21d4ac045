// Plain stand-in for the OpenTok Android SDK (com.opentok.android), not the real SDK:
// an error reported to listeners.
package com.opentok.android;

public class OpentokError {
    private final String message;

    public OpentokError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
