package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One filter of a filters document: a title and the names of its choices. Two filters are equal
 * when title, collapsed state and choices match, so a rebuilt filter list can be compared with the
 * stored one.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Filter implements Serializable {

    private static final long serialVersionUID = 1L;

    @JsonProperty("title")
    private String title;
    @JsonProperty("collapsed")
    private boolean collapsed;
    @JsonProperty("choices")
    private List<String> choicesName = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }

    public List<String> getChoicesName() {
        return choicesName;
    }

    public void setChoicesName(List<String> choicesName) {
        this.choicesName = choicesName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Filter)) return false;
        Filter filter = (Filter) o;
        return collapsed == filter.collapsed
                && Objects.equals(title, filter.title)
                && Objects.equals(choicesName, filter.choicesName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, collapsed, choicesName);
    }
}
