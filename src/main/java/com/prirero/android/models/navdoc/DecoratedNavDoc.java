package com.prirero.android.models.navdoc;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.fragments.NavFragment;
import com.prirero.android.models.NoDataPlaceholder;

/**
 * The list nav doc: rows decorated as a plain list, an indexed list (sticky letters and a fast
 * scroller) or a grouped list (sticky section headers and header chips), or laid out as a grid.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DecoratedNavDoc extends SearchableAndFilterableNavDoc {

    private static final long serialVersionUID = 1L;

    @JsonProperty("decoration")
    protected String decorationType;
    @JsonProperty("grid")
    protected boolean gridLayout;
    @JsonProperty("header_filter")
    protected boolean headerFilter;
    @JsonProperty("search_template")
    protected String searchTemplate;
    @JsonProperty("nothing_found")
    protected NoDataPlaceholder nothingFoundPlaceholder;
    @JsonProperty("nothing_match")
    protected NoDataPlaceholder nothingMatchPlaceholder;

    @JsonIgnore
    public NavFragment.DecorationType getDecorationType() {
        return NavFragment.DecorationType.fromString(decorationType);
    }

    @JsonIgnore
    public void setDecorationType(NavFragment.DecorationType decorationType) {
        this.decorationType = decorationType.toString();
    }

    public boolean useGridLayout() {
        return gridLayout;
    }

    public boolean showHeaderFilter() {
        return headerFilter;
    }

    public String getSearchTemplate() {
        return searchTemplate;
    }

    public NoDataPlaceholder getNothingFoundPlaceholder() {
        return nothingFoundPlaceholder;
    }

    public NoDataPlaceholder getNothingMatchPlaceholder() {
        return nothingMatchPlaceholder;
    }
}
