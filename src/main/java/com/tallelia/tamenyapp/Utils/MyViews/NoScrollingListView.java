package com.tallelia.tamenyapp.Utils.MyViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView as tall as all its rows, so it never scrolls: for a list inside a row of another list, where a
 * plain ListView is measured without a height limit and shows only its first row.
 */
public class NoScrollingListView extends ListView {

    public NoScrollingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
