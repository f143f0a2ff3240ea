package com.prirero.android.adapters.recyclerviews;

import java.util.Map;

/**
 * A list that loads its next page when the last loaded item is shown.
 */
public interface EndlessScroll {

    /** Whether a load is running, so no other page is asked for. */
    boolean isBusy();

    /** Loads the page described by the last item's pagination info. */
    void loadMore(Map<String, Object> payload);
}
