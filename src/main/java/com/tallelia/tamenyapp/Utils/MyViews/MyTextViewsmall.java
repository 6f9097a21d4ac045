/*
 * A smaller text view variant: every constructor applies the shared static size, 13 sp by default,
 * and setGlobalSize can change it for later instances.
 */
package com.tallelia.tamenyapp.Utils.MyViews;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class MyTextViewsmall extends AppCompatTextView {

    private static final float DEFAULT_TEXT_SIZE = 13;
    /**
     * This is kept apart from MyTextView's size, so each style can be scaled on its own.
     */
    private static float stextSize = DEFAULT_TEXT_SIZE;

    public MyTextViewsmall(Context context) {
        super(context);
        setTextSize(stextSize);
    }

    public MyTextViewsmall(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextSize(stextSize);
    }

    public MyTextViewsmall(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTextSize(stextSize);
    }

    public static void setGlobalSize(float f) {
        stextSize = f;
        return;
    }

    public static float getGlobalSize() {
        return stextSize;
    }

}
