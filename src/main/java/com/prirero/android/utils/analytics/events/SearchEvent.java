package com.prirero.android.utils.analytics.events;

/**
 * The user opened a list's search (submitted false) or searched.
 */
public class SearchEvent extends Event {

    public SearchEvent(boolean submitted) {
        super("search_evt");
        getProperty().put("submitted", submitted);
    }
}
