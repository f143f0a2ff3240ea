package com.prirero.android.ui.elements;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.Space;

/**
 * A horizontal bar of toolbar items where spaces are either fixed (in dp) or flexible (sharing
 * the room left).
 */
public class FlexibleLayout extends LinearLayout {

    public FlexibleLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public FlexibleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void addFixedSpace(int widthDp) {
        final int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthDp, getResources().getDisplayMetrics());
        addView(new Space(getContext()), new LayoutParams(width, LayoutParams.MATCH_PARENT));
    }

    public void addFlexibleSpace() {
        addView(new Space(getContext()), new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
    }
}
