// Stand-in for Firebase Crash Reporting (com.google.firebase.crash), not the real SDK: logs the report.
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {
    public static void report(Throwable throwable) {
        Log.e("FirebaseCrash", "report", throwable);
    }
}
