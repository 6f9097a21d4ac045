// Stand-in for the Firebase core FirebaseApp (com.google.firebase), not the real SDK: one default app
// for the process; the other Firebase stand-ins/replacements get the running application from it.
package com.google.firebase;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public class FirebaseApp {
    private static final FirebaseApp DEFAULT = new FirebaseApp();

    public static List<FirebaseApp> getApps(Context context) {
        return Collections.singletonList(DEFAULT);
    }

    public static FirebaseApp getInstance() {
        return DEFAULT;
    }

    /** The application running now (looked up each time, as a host may create a new one per run). */
    public Context getApplicationContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
