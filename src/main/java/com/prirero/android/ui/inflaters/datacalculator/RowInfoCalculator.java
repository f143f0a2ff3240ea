package com.prirero.android.ui.inflaters.datacalculator;

import androidx.annotation.NonNull;

import com.prirero.android.ui.inflaters.rowinfo.RowInfo;
import com.prirero.android.utils.RenderValues;

import java.io.Serializable;

/**
 * Turns one data source row into the row info that an adapter draws, rendering the nav doc's
 * templates with the row's values. Rows are calculated off the main thread.
 */
public interface RowInfoCalculator<T extends RowInfo> extends Serializable {

    @NonNull
    T preCalculateRow(RenderValues values);
}
