package com.prirero.android.models;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.utils.RenderValues;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * How a nav doc builds one filter: its title template, and either predefined choices or a choice
 * template rendered for each row. A rendered value may hold several choices separated by commas.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FilterSettings implements Serializable {

    private static final long serialVersionUID = 1L;

    @JsonProperty("title")
    private String titleTemplate;
    @JsonProperty("choice")
    private String choiceTemplate;
    @JsonProperty("collapsed")
    private boolean collapsed;
    @JsonProperty("reset")
    private boolean reset;
    @JsonProperty("predefined_values")
    private List<String> predefinedValues = new ArrayList<>();

    public String getTitleTemplate() {
        return titleTemplate;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    public boolean isReset() {
        return reset;
    }

    public List<String> getPredefinedValues() {
        return predefinedValues == null ? new ArrayList<>() : predefinedValues;
    }

    /**
     * The row's choices for this filter, in a new list the caller may change.
     */
    public List<String> getRenderedFilterChoiceValuesForRow(RenderValues row) {
        List<String> choices = new ArrayList<>();
        if (choiceTemplate == null) {
            return choices;
        }
        String rendered = MustacheHelper.execute(choiceTemplate, row);
        if (rendered == null) {
            return choices;
        }
        for (String choice : rendered.split(",")) {
            String trimmed = choice.trim();
            if (!TextUtils.isEmpty(trimmed) && !choices.contains(trimmed)) {
                choices.add(trimmed);
            }
        }
        return choices;
    }
}
