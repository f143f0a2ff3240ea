package com.prirero.android.utils.analytics.events;

/**
 * The filters screen closed, and whether a filter was changed on it.
 */
public class FilterEvent extends Event {

    public FilterEvent(boolean closed, boolean modified) {
        super("filter_evt");
        getProperty().put("closed", closed);
        getProperty().put("modified", modified);
    }
}
