/*
 * Converts dp to pixels with the context's display density, rounding to the nearest pixel: 10dp at
 * density 1.5 gives 15px.
 */
package com.prirero.android.utils;

import android.content.Context;
import android.util.TypedValue;

/**
 * Screen unit conversions.
 */
public class ScreenUtils {

    public static int pxFromDp(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }
}
