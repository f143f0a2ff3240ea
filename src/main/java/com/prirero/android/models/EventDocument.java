/*
 * Jackson model of the event's own document with three string fields; unknown keys are ignored,
 * and any absent key leaves its field null.
 */
package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * The event's own document (id = the event id): {"parent_event": ..., "category_id": ...,
 * "stage": "PRODUCTION" or "TESTING"}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EventDocument implements Serializable {

    @JsonProperty("parent_event")
    private String parentEvent;
    @JsonProperty("category_id")
    private String categoryId;
    /**
     * Kept as a raw string; nothing here checks it against the documented stage values.
     */
    @JsonProperty("stage")
    private String stage;

    public String getParentEvent() {
        return parentEvent;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getStage() {
        return stage;
    }
}
