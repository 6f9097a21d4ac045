// Part of the Firebase Cloud Messaging replacement (not the real SDK): the sending side. A message to
// this device's token is delivered on the main thread to the app's FirebaseMessagingService; a message
// to any other token is dropped.
package com.google.firebase.messaging;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseServiceBase;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class FirebaseMessaging {
    private static final AtomicLong ids = new AtomicLong();

    /** Returns the message id, or null when the token is not this device's (the message is dropped). */
    public static String sendToDevice(String token, Map<String, String> data) {
        if (token == null || !token.equals(FirebaseInstanceId.getInstance().getToken())) return null;
        RemoteMessage message = new RemoteMessage("0:" + System.currentTimeMillis() + "%" + ids.incrementAndGet(), new HashMap<>(data));
        new Handler(Looper.getMainLooper()).post(() -> {
            FirebaseMessagingService service = (FirebaseMessagingService) FirebaseServiceBase.create("com.google.firebase.MESSAGING_EVENT");
            if (service != null) {
                service.onMessageReceived(message);
                service.onDestroy();
            }
        });
        return message.getMessageId();
    }
}
