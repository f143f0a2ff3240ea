package com.prirero.android.utils.analytics.events;

/**
 * The agenda's filters closed, applied or not; when applied, with the selected options as JSON.
 */
public class AgendaFiltersCloseEvent extends Event {

    public AgendaFiltersCloseEvent(String listId, boolean applied, String selectedFilters) {
        super("agenda_filters_close_evt");
        getProperty().put("list_id", listId);
        getProperty().put("applied", applied);
        getProperty().put("selected_filters", selectedFilters);
    }
}
