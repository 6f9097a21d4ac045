/*
 * Tracks foreground and background with one flag. The first activity resume after being in the
 * background calls setStateOnline. A TRIM_MEMORY_UI_HIDDEN trim, sent when none of the app's UI is
 * visible, calls setStateOffline. The other callbacks are required by the two interfaces and do
 * nothing.
 */
package com.tallelia.tamenyapp.Utils;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;

import com.tallelia.tamenyapp.UI.MainActivity;

/**
 * Marks the user online while the app is in front and offline (state removed, lastOnline stamped)
 * once its UI is hidden.
 */
public class AppLifeCycleHandler implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    /**
     * The flag starts true, so the first resume after launch marks the user online; moving between
     * activities keeps it false and calls nothing.
     */
    private boolean inBackground = true;

    @Override
    public void onActivityResumed(Activity activity) {
        if (inBackground) {
            inBackground = false;
            MainActivity.Companion.setStateOnline();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        if (level == TRIM_MEMORY_UI_HIDDEN && !inBackground) {
            inBackground = true;
            MainActivity.Companion.setStateOffline();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }
}
