/*
 * Measures every row the adapter makes and sets the list's height to their sum plus the dividers
 * between rows, so the list needs no scrolling of its own.
 */
package com.prirero.android.helpers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView helpers.
 */
public class ListViewHelper {

    /**
     * Makes a list inside a scroll view as high as all its rows, so none is hidden.
     */
    public static void setHeightBasedOnChildren(ListView listView) {
        final ListAdapter adapter = listView.getAdapter();
        if (adapter == null) return;
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            final View row = adapter.getView(i, null, listView);
            row.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
            height += row.getMeasuredHeight();
        }
        final ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows: three rows of 40 px with 2 px dividers give 120 + 2 × 2
        // = 124, and no rows give 0.
        params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
    }
}
