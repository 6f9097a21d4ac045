// Part of the Firebase Cloud Messaging replacement (not the real SDK): the service the app extends
// (action com.google.firebase.MESSAGING_EVENT); FirebaseMessaging.sendToDevice calls onMessageReceived.
package com.google.firebase.messaging;

import com.google.firebase.iid.FirebaseServiceBase;

public class FirebaseMessagingService extends FirebaseServiceBase {
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
