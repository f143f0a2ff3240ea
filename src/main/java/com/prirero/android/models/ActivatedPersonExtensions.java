package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The "activatedperson_extensions" document: values added to the activated person, each loaded
 * from a data source. {"ds_values": {"badge_count": {"type": "couch", ...}}}
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ActivatedPersonExtensions {

    @JsonProperty("ds_values")
    private Map<String, DataSource> dsValues = new LinkedHashMap<>();

    public Map<String, DataSource> getDsValues() {
        return dsValues;
    }
}
