// Part of the Firebase InstanceId replacement (not the real SDK): the service the app extends to hear
// that this device's token exists (action com.google.firebase.INSTANCE_ID_EVENT).
package com.google.firebase.iid;

public class FirebaseInstanceIdService extends FirebaseServiceBase {
    public void onTokenRefresh() {
    }
}
