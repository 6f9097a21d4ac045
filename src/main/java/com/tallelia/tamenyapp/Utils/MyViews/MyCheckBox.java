/*
 * A CheckBox whose text size, in sp, comes from one static value shared by all instances, 17 by
 * default.
 */
package com.tallelia.tamenyapp.Utils.MyViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class MyCheckBox extends CheckBox {
    private static final float DEFAULT_TEXT_SIZE = 17;
    private static float textSize = DEFAULT_TEXT_SIZE;
    public MyCheckBox(Context context) {
        super(context);
        setTextSize(textSize);
    }

    public MyCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextSize(textSize);
    }

    public MyCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTextSize(textSize);
    }

    /**
     * Only checkboxes constructed later are affected, since each constructor reads the size once.
     */
    public static void setGlobalSize(float f) {
        textSize = f;
        return;
    }

    public static float getGlobalSize() {
        return textSize;
    }
}
