package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * One entry of a nav doc's "on" list: when the event of its type happens, its target (an action
 * URI, a Mustache template) is run.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NavEvent implements Serializable {
    private static final long serialVersionUID = -8113009874021766935L;

    public enum NavEventType {
        Tap, Success, Fail, LastPageTap, Scan, CLOSE
    }

    @JsonProperty("type")
    private NavEventType type;

    @JsonProperty("target")
    private String target;

    public NavEvent() {
    }

    public NavEvent(NavEventType type, String target) {
        this.type = type;
        this.target = target;
    }

    public NavEventType getType() {
        return type;
    }

    public String getTarget() {
        return target;
    }
}
