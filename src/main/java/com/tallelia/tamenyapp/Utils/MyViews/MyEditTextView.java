package com.tallelia.tamenyapp.Utils.MyViews;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * Edit text sized from a static shared by all instances, 17sp by default, overriding any XML text
 * size.
 */
public class MyEditTextView extends AppCompatEditText {

    private static float textSize = 17;

    public MyEditTextView(Context context) {
        super(context);
        setTextSize(textSize);
    }

    public MyEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextSize(textSize);
    }

    public MyEditTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTextSize(textSize);
    }

    /**
     * Existing views keep their size; only ones created later use the new value.
     */
    public static void setGlobalSize(float f) {
        textSize = f;
    }
}
