package com.prirero.android.models.navdocsections;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Where and how often a screen asks the node for the live state of a slides session
 * (LiveSlidesInfo).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LiveSlidesSettings implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Seconds between two requests. */
    @JsonProperty("refresh_interval")
    private int refreshInterval = 5;

    /** URL of the live state; a Mustache template. */
    @JsonProperty("url")
    private String liveSlidesUrl;

    public int getRefreshInterval() {
        return refreshInterval;
    }

    public String getLiveSlidesUrl() {
        return liveSlidesUrl;
    }
}
