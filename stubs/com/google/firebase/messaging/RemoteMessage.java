// Part of the Firebase Cloud Messaging replacement (not the real SDK): a data message.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final String messageId;
    private final Map<String, String> data;

    RemoteMessage(String messageId, Map<String, String> data) {
        this.messageId = messageId;
        this.data = data;
    }

    public String getMessageId() {
        return messageId;
    }

    public Map<String, String> getData() {
        return data;
    }

    /** Data messages only: there is never a notification part. */
    public Notification getNotification() {
        return null;
    }

    public static class Notification {
    }
}
