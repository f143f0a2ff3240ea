package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.models.navdoc.SearchableAndFilterableNavDoc;
import com.prirero.android.utils.RenderValues;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The filters of one nav doc and the user's selection, kept in the event settings db under
 * generateFilterId(navDoc). The selection holds, for each filter (by index), the positions of its
 * checked choices.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FiltersDocument implements Serializable {

    private static final long serialVersionUID = 1L;

    @JsonProperty("_id")
    private String id;
    @JsonProperty("available_filters")
    private ArrayList<Filter> availableFilters = new ArrayList<>();
    @JsonProperty("selected_filter_choices")
    private ArrayList<ArrayList<Integer>> selectedFilterChoices;

    public FiltersDocument() {
    }

    public static String generateFilterId(SearchableAndFilterableNavDoc navDoc) {
        return "filters_" + navDoc.getId();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<Filter> getAvailableFilters() {
        return availableFilters;
    }

    public void setAvailableFilters(ArrayList<Filter> availableFilters) {
        this.availableFilters = availableFilters;
    }

    public ArrayList<ArrayList<Integer>> getSelectedFilterChoices() {
        return selectedFilterChoices;
    }

    public void setSelectedFilterChoices(ArrayList<ArrayList<Integer>> selectedFilterChoices) {
        this.selectedFilterChoices = selectedFilterChoices;
    }

    /**
     * The names of the checked choices of filter filterIndex (empty when none).
     */
    @JsonIgnore
    public List<String> getSelectedChoiceNames(int filterIndex) {
        List<String> names = new ArrayList<>();
        if (selectedFilterChoices == null || filterIndex >= selectedFilterChoices.size()
                || filterIndex >= availableFilters.size() || selectedFilterChoices.get(filterIndex) == null) {
            return names;
        }
        List<String> choices = availableFilters.get(filterIndex).getChoicesName();
        for (Integer position : selectedFilterChoices.get(filterIndex)) {
            if (position != null && position >= 0 && position < choices.size()) {
                names.add(choices.get(position));
            }
        }
        return names;
    }

    /**
     * Whether a row passes the selection: for each filter with checked choices, the row's choices
     * (rendered with the nav doc's matching filter settings) must contain one of them.
     */
    public boolean matches(SearchableAndFilterableNavDoc navDoc, RenderValues row) {
        List<FilterSettings> settings = new ArrayList<>();
        for (FilterSettings setting : navDoc.getFilterSettings()) {
            if (!setting.isReset()) {
                settings.add(setting);
            }
        }
        for (int i = 0; i < availableFilters.size() && i < settings.size(); i++) {
            List<String> selected = getSelectedChoiceNames(i);
            if (!selected.isEmpty() && Collections.disjoint(selected, settings.get(i).getRenderedFilterChoiceValuesForRow(row))) {
                return false;
            }
        }
        return true;
    }

    /** Whether any choice of any filter is checked. */
    public boolean hasSelectedFilters() {
        if (selectedFilterChoices == null) {
            return false;
        }
        for (List<Integer> checked : selectedFilterChoices) {
            if (checked != null && !checked.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public void clearSelectedFilters() {
        selectedFilterChoices = null;
    }
}
