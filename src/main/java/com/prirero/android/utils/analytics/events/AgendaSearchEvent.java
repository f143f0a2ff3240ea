package com.prirero.android.utils.analytics.events;

/**
 * A search in the agenda: the text and the selected filter options as JSON.
 */
public class AgendaSearchEvent extends Event {

    public AgendaSearchEvent(String listId, String searchText, String selectedFilters) {
        super("agenda_search_evt");
        getProperty().put("list_id", listId);
        getProperty().put("search_text", searchText);
        getProperty().put("selected_filters", selectedFilters);
    }
}
