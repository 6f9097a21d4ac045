/*
 * A text view that sets its text size in sp from a static value, 17 unless changed, in each of its
 * three constructors.
 */
package com.tallelia.tamenyapp.Utils.MyViews;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class MyTextView extends AppCompatTextView {

    private static final float DEFAULT_TEXT_SIZE = 17;
    private static float textSize = DEFAULT_TEXT_SIZE;

    public MyTextView(Context context) {
        super(context);
        setTextSize(textSize);
    }

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextSize(textSize);
    }

    public MyTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTextSize(textSize);
    }

    /**
     * Views that already exist keep their size; only views built after this call pick up the new
     * value.
     */
    public static void setGlobalSize(float f) {
        textSize = f;
        return;
    }

    public static float getGlobalSize() {
        return textSize;
    }

}
