package com.prirero.android.helpers;

import android.view.ViewGroup;

/**
 * Layout parameter helpers.
 */
public class LayoutHelper {

    /**
     * Makes the view as high as its parent, keeping its width.
     */
    public static void matchParentHeight(ViewGroup view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        view.setLayoutParams(params);
    }
}
