// Part of the Firebase InstanceId replacement (not the real SDK): this device's stable messaging token,
// made on first use and kept in the app's data; the app's FirebaseInstanceIdService then gets
// onTokenRefresh on the main thread.
package com.google.firebase.iid;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        SharedPreferences prefs = FirebaseApp.getInstance().getApplicationContext().getSharedPreferences("firebase_iid", 0);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).commit();
            new Handler(Looper.getMainLooper()).post(() -> {
                FirebaseInstanceIdService service = (FirebaseInstanceIdService) FirebaseServiceBase.create("com.google.firebase.INSTANCE_ID_EVENT");
                if (service != null) service.onTokenRefresh();
            });
        }
        return token;
    }
}
