/*
 * The smallest text view variant, sized in sp from a static value that starts at 9 and is applied
 * once in each constructor.
 */
package com.tallelia.tamenyapp.Utils.MyViews;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class MyTextViewsmallest extends AppCompatTextView {

    private static final float DEFAULT_TEXT_SIZE = 9;
    private static float sstextSize = DEFAULT_TEXT_SIZE;

    public MyTextViewsmallest(Context context) {
        super(context);
        setTextSize(sstextSize);
    }

    public MyTextViewsmallest(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextSize(sstextSize);
    }

    public MyTextViewsmallest(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTextSize(sstextSize);
    }

    /**
     * Any float is stored as given; views created after the call use it, and earlier ones do not.
     */
    public static void setGlobalSize(float f) {
        sstextSize = f;
        return;
    }

    public static float getGlobalSize() {
        return sstextSize;
    }

}
