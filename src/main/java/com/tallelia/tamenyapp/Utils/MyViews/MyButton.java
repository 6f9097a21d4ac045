/*
 * A Button that applies the app's look when it is created: a text size in sp shared by every
 * instance, white text on the primary color, no forced caps, no minimum height, and side padding
 * taken from a dimension resource.
 */
package com.tallelia.tamenyapp.Utils.MyViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.tallelia.tamenyapp.R;

public class MyButton extends Button {
    private static final float DEFAULT_TEXT_SIZE = 15;
    /**
     * This is static, so setGlobalSize changes the size for buttons built afterward; existing
     * buttons keep theirs.
     */
    private static float textSize = DEFAULT_TEXT_SIZE;
    public MyButton(Context context) {
        super(context);
        init( );
    }
    public MyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init( );
    }

    public MyButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init( );
    }

    private void init() {
        setTextSize(textSize);
        setMinHeight(0);
        setTextColor(getResources().getColor(R.color.md_white_1000));
        setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        setAllCaps(false);
        int mLeftRightPaddings = (int) getResources().getDimension(R.dimen.edittext_padding);
        int mTopBottomPaddings = (int) getResources().getDimension(R.dimen.edittext_padding2);
        setMinHeight(0);
        // getDimension gives pixels and the cast drops the fraction, so 12.75 becomes 12; the top
        // and bottom padding stay as they were.
        setPadding(mLeftRightPaddings,getPaddingTop(),mLeftRightPaddings,getPaddingBottom());
    }

    public static void setGlobalSize(float f) {
        textSize = f;
        return;
    }

    public static float getGlobalSize() {
        return textSize;
    }
}
