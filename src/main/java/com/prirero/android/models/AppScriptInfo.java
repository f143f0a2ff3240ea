package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Map;

/**
 * A reference to an app script of the event, as nav documents and actions give it: the script's
 * path in the "appscripts" document and the params it is run with.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppScriptInfo implements Serializable {

    @JsonProperty("js_path")
    private String jsPath;

    @JsonProperty("params")
    private Map<String, Object> params;

    public String getJsPath() {
        return jsPath;
    }

    public void setJsPath(String jsPath) {
        this.jsPath = jsPath;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
