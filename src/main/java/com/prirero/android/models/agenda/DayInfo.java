/*
 * Jackson-bound model of one calendar strip day: whether it can be picked, the date, weekday and
 * accessibility text shown for it, and the data-source page parameters that load its first page of
 * rows.
 */
package com.prirero.android.models.agenda;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * One day of the agenda calendar strip. Its pagination info is the data-source "page" parameter
 * of the day's first page.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DayInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to true, so a day whose JSON lacks "enabled" is selectable.
     */
    @JsonProperty("enabled")
    private boolean enabled = true;
    /**
     * Left null when the JSON has no "page", and getPaginationInfo hands that null back as it is.
     */
    @JsonProperty("page")
    private HashMap<String, Object> paginationInfo;
    @JsonProperty("accessibility_text")
    private String accessibilityText;
    @JsonProperty("date")
    private int date;
    @JsonProperty("day_of_week")
    private String dayOfWeek;

    public boolean isEnabled() {
        return enabled;
    }

    public Map<String, Object> getPaginationInfo() {
        return paginationInfo;
    }

    public String getAccessibilityText() {
        return accessibilityText;
    }

    public int getDate() {
        return date;
    }

    public String getDayOfWeek() {
        return dayOfWeek;
    }
}
