/*
 * Holds the search and filter settings that Jackson reads from a row doc's JSON, on top of the
 * render info and data source inherited from RenderableNavDoc. The getters return the fields as
 * read, with no substitution for null.
 */
package com.prirero.android.models.navdoc;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.models.FilterSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * A row nav doc that may offer a search field and filters built from its rows.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchableAndFilterableNavDoc extends RenderableNavDoc {

    private static final long serialVersionUID = 1L;

    @JsonProperty("filter_settings")
    protected List<FilterSettings> filterSettings = new ArrayList<>();
    @JsonProperty("searchable")
    protected boolean searchable;
    /**
     * Defaults to an empty term when the JSON has no search_term key.
     */
    @JsonProperty("search_term")
    protected String searchTerm = "";

    public List<FilterSettings> getFilterSettings() {
        return filterSettings;
    }

    public boolean isSearchable() {
        return searchable;
    }

    public String getSearchTerm() {
        return searchTerm;
    }
}
