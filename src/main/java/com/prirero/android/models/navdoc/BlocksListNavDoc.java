package com.prirero.android.models.navdoc;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The blocks list nav doc: cards loaded page by page from its data source, searched on the server.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BlocksListNavDoc extends NavDoc {

    private static final long serialVersionUID = 1L;

    @JsonProperty("searchable")
    private boolean searchable;
    @JsonProperty("search_term")
    private String searchTerm;

    public boolean isSearchable() {
        return searchable;
    }

    public String getSearchTerm() {
        return searchTerm;
    }
}
