package com.tallelia.tamenyapp.Utils.MyViews;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A RecyclerView the user cannot scroll by touch; the code still moves it with scrollToPosition
 * and smoothScrollToPosition. Touches still reach its children.
 */
public class NoScrollingRecyclerView extends RecyclerView {

    public NoScrollingRecyclerView(Context context) {
        super(context);
    }

    public NoScrollingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoScrollingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        return false;
    }
}
