package com.prirero.android.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.models.PrireRoEvent;

/**
 * The node's answer to the validation with the app manifest: {"app_manifest": {...}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EventInfo {

    @JsonProperty("app_manifest")
    private PrireRoEvent.EventManifest appManifest;

    public PrireRoEvent.EventManifest getAppManifest() {
        return appManifest;
    }
}
