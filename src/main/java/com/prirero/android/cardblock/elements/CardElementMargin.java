/*
 * Holds the four margins read from a card element's JSON keys left, top, right and bottom; a
 * missing key leaves its margin at 0, and unknown keys are ignored.
 */
package com.prirero.android.cardblock.elements;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Margins of a card element, in dp.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CardElementMargin {

    /**
     * Jackson fills these private fields through the annotations, since the class has no setters.
     */
    @JsonProperty("left")
    private int leftMargin;
    @JsonProperty("top")
    private int topMargin;
    @JsonProperty("right")
    private int rightMargin;
    @JsonProperty("bottom")
    private int bottomMargin;

    public int getLeftMargin() {
        return leftMargin;
    }

    public int getTopMargin() {
        return topMargin;
    }

    public int getRightMargin() {
        return rightMargin;
    }

    public int getBottomMargin() {
        return bottomMargin;
    }
}
