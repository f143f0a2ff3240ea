/*
 * Jackson fills a placeholder from JSON and skips unknown keys; the getters hand the empty-state
 * texts and the button's nav events to the code that shows an empty list.
 */
package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Texts of a list's empty state, overriding the translated defaults, and the nav events of its
 * button.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NoDataPlaceholder implements Serializable {

    private static final long serialVersionUID = 1L;

    @JsonProperty("title")
    private String title;
    @JsonProperty("description")
    private String description;
    @JsonProperty("button")
    private String buttonCaption;
    @JsonProperty("nav_events")
    private ArrayList<NavEvent> navEventSpecs = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getButtonCaption() {
        return buttonCaption;
    }

    /**
     * A JSON null for "nav_events" leaves the field null; each call then returns a fresh empty
     * list that is not stored, so items added to it are lost.
     */
    public List<NavEvent> getNavEventSpecs() {
        return navEventSpecs == null ? new ArrayList<>() : navEventSpecs;
    }
}
