/*
 * Jackson-bound model of one agenda filter category and its options, ignoring unknown JSON fields.
 * The only field that can change after parsing is an option's selected flag. copy gives each
 * option a new object, so toggling selections on the copy leaves the original's options unchanged.
 */
package com.prirero.android.fragments.agenda;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An agenda filter category from the filters data source: shown as switches (List) or as tags
 * (Tags). Selected options go to the agenda data source as {field, value: [option values]}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FilterCategory implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum FilterCategoryMode {List, Tags}

    @JsonProperty("field")
    private String field;
    @JsonProperty("label")
    private String label;
    /**
     * Used when the JSON has no mode.
     */
    @JsonProperty("mode")
    private FilterCategoryMode mode = FilterCategoryMode.List;
    /**
     * Starts empty, but a JSON null replaces it with null, which getOptions covers.
     */
    @JsonProperty("options")
    private ArrayList<FilterOption> options = new ArrayList<>();

    public String getField() {
        return field;
    }

    public String getLabel() {
        return label;
    }

    public FilterCategoryMode getMode() {
        return mode;
    }

    public List<FilterOption> getOptions() {
        // A null list gives a new empty list on each call, so anything added to that result is not
        // kept.
        return options == null ? new ArrayList<>() : options;
    }

    /** A deep copy, so the filters screen can change options without touching the agenda's. */
    public FilterCategory copy() {
        // The new instance gets its own empty list from the field initializer, which the loop
        // fills.
        FilterCategory copy = new FilterCategory();
        copy.field = field;
        copy.label = label;
        copy.mode = mode;
        for (FilterOption option : getOptions()) {
            FilterOption optionCopy = new FilterOption();
            // value is assigned by reference, so a map or list value stays shared between the two
            // options; the other fields are strings and a boolean.
            optionCopy.value = option.value;
            optionCopy.label = option.label;
            optionCopy.selected = option.selected;
            optionCopy.fontColor = option.fontColor;
            optionCopy.backgroundColor = option.backgroundColor;
            copy.options.add(optionCopy);
        }
        return copy;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class FilterOption implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Holds whatever JSON type the data source sends for the option, as Jackson maps it to an
         * Object.
         */
        @JsonProperty("value")
        private Object value;
        @JsonProperty("label")
        private String label;
        @JsonProperty("selected")
        private boolean selected;
        @JsonProperty("font_color")
        private String fontColor;
        @JsonProperty("background_color")
        private String backgroundColor;

        public boolean isSelected() {
            return selected;
        }

        /**
         * The only setter: selection is the one state changed after parsing.
         */
        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public Object getValue() {
            return value;
        }

        public String getLabel() {
            return label;
        }

        public String getFontColor() {
            return fontColor;
        }

        public String getBackgroundColor() {
            return backgroundColor;
        }
    }
}
