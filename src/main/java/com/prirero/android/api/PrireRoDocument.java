/*
 * Maps a Couchbase document for Jackson. _id and _rev go to their fields; every other key lands in
 * the properties map through the any-setter, and the any-getter writes those keys back at the top
 * level.
 */
package com.prirero.android.api;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A plain database document: its id, revision and any other properties.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PrireRoDocument implements Serializable {

    /**
     * With NON_NULL, a null id is left out of the JSON, so PrireRoDatabase.create generates an _id
     * and then sets it here.
     */
    @JsonProperty("_id")
    private String id;

    @JsonProperty("_rev")
    private String rev;

    private final Map<String, Object> properties = new LinkedHashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRev() {
        return rev;
    }

    public void setRev(String rev) {
        this.rev = rev;
    }

    /**
     * Returns the live map, so changes made through it are saved with the document.
     */
    @JsonAnyGetter
    public Map<String, Object> getProperties() {
        return properties;
    }

    @JsonAnySetter
    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }
}
