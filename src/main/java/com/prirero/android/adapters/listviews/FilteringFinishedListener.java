package com.prirero.android.adapters.listviews;

/**
 * Told by a filterable adapter when a filtering or a search has been applied.
 */
public interface FilteringFinishedListener {

    enum FilterResult {
        /** The filters leave no row. */
        NOTHING_MATCH_FILTERS,
        /** The filters leave rows, but none matches the search text. */
        NOTHING_MATCH_SEARCH,
        /** Some rows are shown. */
        SOME_MATCH
    }

    void onFilteringFinished(FilterResult result);
}
