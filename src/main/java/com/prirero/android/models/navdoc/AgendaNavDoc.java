package com.prirero.android.models.navdoc;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.models.DataSource;

import java.io.Serializable;

/**
 * The agenda nav doc. Its calendar data source gives the days, the filters data source the filter
 * categories, and its own data source the rows of a day page.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AgendaNavDoc extends NavDoc {

    private static final long serialVersionUID = 1L;

    @JsonProperty("calendar_ds")
    private DataSource calendarDs;
    @JsonProperty("filters_ds")
    private DataSource filtersDs;
    @JsonProperty("no_content")
    private EmptyStateData noContent = new EmptyStateData();
    @JsonProperty("no_results")
    private EmptyStateData noResults = new EmptyStateData();
    @JsonProperty("list_id")
    private String listId;
    @JsonProperty("search_term")
    private String searchTerm;

    public DataSource getCalendarDs() {
        return calendarDs;
    }

    public DataSource getFiltersDs() {
        return filtersDs;
    }

    public EmptyStateData getNoContent() {
        return noContent;
    }

    public EmptyStateData getNoResults() {
        return noResults;
    }

    public String getListId() {
        return listId;
    }

    public String getSearchTerm() {
        return searchTerm;
    }

    /**
     * What an empty agenda shows: an icon (a URL, or a path relative to the event database) and a
     * translation key.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class EmptyStateData implements Serializable {

        private static final long serialVersionUID = 1L;

        @JsonProperty("icon")
        private String icon;
        @JsonProperty("label")
        private String label;

        public String getIcon() {
            return icon;
        }

        public String getLabel() {
            return label;
        }
    }
}
