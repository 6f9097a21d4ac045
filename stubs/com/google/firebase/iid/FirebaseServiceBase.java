// Part of the Firebase Cloud Messaging / InstanceId replacement (not the real SDK): base of the
// app's Firebase services; creates the service the manifest declares for an action, as the system would.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import com.google.firebase.FirebaseApp;

import java.util.List;

public abstract class FirebaseServiceBase extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** A new instance of the app's service with this intent-filter action, created; null if none is declared. */
    public static FirebaseServiceBase create(String action) {
        Context app = FirebaseApp.getInstance().getApplicationContext();
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(new Intent(action).setPackage(app.getPackageName()), 0);
        if (found == null || found.isEmpty()) return null;
        try {
            FirebaseServiceBase service = (FirebaseServiceBase) Class.forName(found.get(0).serviceInfo.name).newInstance();
            service.attachBaseContext(app);
            service.onCreate();
            return service;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
