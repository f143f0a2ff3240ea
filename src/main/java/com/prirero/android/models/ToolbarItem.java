/*
 * Jackson-bound model of one toolbar item, where the "type" value picks one of the four
 * ToolbarItemType constants and the item carries its title, image, width and the nav events to
 * run. A segmented control also holds elements, each with its own title and events. Unknown JSON
 * fields are skipped, and lists absent from the JSON stay empty rather than null.
 */
package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An item of a nav screen's toolbar: a button, an image button, a space or a segmented control.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ToolbarItem implements Serializable {
    private static final long serialVersionUID = 3032170455217063227L;

    public enum ToolbarItemType {
        Button, ImageButton, Space, SegmentedControl
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SegmentedControlElement implements Serializable {
        private static final long serialVersionUID = -1186330960960431839L;

        @JsonProperty("title")
        private String title;
        /**
         * Starts as an empty list, so an element without "on" still gives callers a list to
         * iterate.
         */
        @JsonProperty("on")
        private ArrayList<NavEvent> events = new ArrayList<>();

        public String getTitle() {
            return title;
        }

        public List<NavEvent> getEvents() {
            return events;
        }
    }

    @JsonProperty("type")
    private ToolbarItemType itemType;
    @JsonProperty("title")
    private String title;
    @JsonProperty("img")
    private String image;
    /**
     * A plain int, so an item whose JSON has no "width" reads as 0.
     */
    @JsonProperty("width")
    private int width;
    /**
     * As with the elements below, a missing key leaves the empty list created here, so getEvents
     * and getElements return a list for JSON that lacks them.
     */
    @JsonProperty("on")
    private ArrayList<NavEvent> events = new ArrayList<>();
    @JsonProperty("elements")
    private ArrayList<SegmentedControlElement> elements = new ArrayList<>();

    public ToolbarItemType getItemType() {
        return itemType;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public int getWidth() {
        return width;
    }

    public List<NavEvent> getEvents() {
        return events;
    }

    public List<SegmentedControlElement> getElements() {
        return elements;
    }
}
