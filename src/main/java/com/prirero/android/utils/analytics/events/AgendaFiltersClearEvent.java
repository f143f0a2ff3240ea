package com.prirero.android.utils.analytics.events;

/**
 * All agenda filters of a list were cleared.
 */
public class AgendaFiltersClearEvent extends Event {

    public AgendaFiltersClearEvent(String listId) {
        super("agenda_filters_clear_evt");
        getProperty().put("list_id", listId);
    }
}
