/*
 * Holds the agreement prompts that Jackson reads from a node reply. Each prompt has a title, a
 * message and two button labels.
 */
package com.prirero.android.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What the node asks the person to agree to before it activates a code:
 * {"blockers": [{"title", "message", "cancel_button_text", "next_button_text"}]}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BlockersInfo {

    /**
     * Starts as an empty list, so a reply without the "blockers" key still gives a list to
     * iterate.
     */
    @JsonProperty("blockers")
    private List<Blocker> blockers = new ArrayList<>();

    public List<Blocker> getBlockers() {
        return blockers;
    }

    /**
     * The outer class's ignoreUnknown does not reach nested classes, so it is repeated here.
     * Serializable lets a single blocker be stored through Java serialization, for example in a
     * Bundle.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Blocker implements Serializable {
        @JsonProperty("title")
        private String title;
        @JsonProperty("message")
        private String message;
        @JsonProperty("cancel_button_text")
        private String cancelButtonText;
        @JsonProperty("next_button_text")
        private String nextButtonText;

        public String getTitle() {
            return title;
        }

        public String getMessage() {
            return message;
        }

        public String getCancelButtonText() {
            return cancelButtonText;
        }

        public String getNextButtonText() {
            return nextButtonText;
        }
    }
}
