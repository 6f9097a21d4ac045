package com.tallelia.tamenyapp.Utils.audioview;

import android.view.View;

/**
 * View property helpers for the voice-recording panel.
 */
public class ViewProxy {

    public static void setAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }

    public static float getX(View view) {
        return view.getX();
    }
}
