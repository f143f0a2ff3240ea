/*
 * Forwards each batch of rows loaded by a data source straight to the list fragment given at
 * construction, which recalculates its rows from them.
 */
package com.prirero.android.fragments;

import com.prirero.android.models.ds.SourceConsumer;

import java.util.List;
import java.util.Map;

public final class ListNavSourceConsumer
        implements SourceConsumer {

    private final ListNavFragment listFragment;

    public ListNavSourceConsumer(ListNavFragment listFragment) {
        this.listFragment = listFragment;
    }

    @Override
    public final void onSourceLoaded(List<Map<String, Object>> rows) {
        listFragment.recalculateRows(rows);
    }
}
