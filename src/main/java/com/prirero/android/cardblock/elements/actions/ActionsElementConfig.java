/*
 * Jackson-read config of an actions element whose list and margin getters never return null. The
 * field initializers cover absent keys, and the getters cover keys given as JSON null.
 */
package com.prirero.android.cardblock.elements.actions;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.cardblock.elements.CardElementMargin;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON config of a card's actions element.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ActionsElementConfig {

    @JsonProperty("left_actions")
    private List<ActionElementImpl> leftActions = new ArrayList<>();
    @JsonProperty("right_actions")
    private List<ActionElementImpl> rightActions = new ArrayList<>();
    @JsonProperty("background_color")
    private String backgroundColor;
    @JsonProperty("margin")
    private CardElementMargin margin = new CardElementMargin();

    public List<ActionElementImpl> getLeftActions() {
        // An explicit null yields a new empty list on each call, so anything added to it is not
        // kept.
        return leftActions == null ? new ArrayList<>() : leftActions;
    }

    public List<ActionElementImpl> getRightActions() {
        return rightActions == null ? new ArrayList<>() : rightActions;
    }

    public String getBackgroundColor() {
        // Null when background_color is absent; the presenter then falls back to transparent.
        return backgroundColor;
    }

    public CardElementMargin getMargin() {
        return margin == null ? new CardElementMargin() : margin;
    }
}
