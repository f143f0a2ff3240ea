package com.prirero.android.utils.analytics.events;

/**
 * The agenda's filters were opened for a list.
 */
public class AgendaFiltersOpenEvent extends Event {

    public AgendaFiltersOpenEvent(String listId) {
        super("agenda_filters_open_evt");
        getProperty().put("list_id", listId);
    }
}
