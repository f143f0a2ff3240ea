package com.prirero.android.models.actions;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * An action of a nav screen's navigation bar: a title or icon that runs an app script when tapped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NavigationBarAction implements Serializable {
    private static final long serialVersionUID = 7151329117339366785L;

    @JsonProperty("title")
    private String title;
    @JsonProperty("icon_url")
    private String iconUrl;
    @JsonProperty("js_path")
    private String jsPath;
    @JsonProperty("action_key")
    private String actionKey;
    @JsonProperty("params")
    private HashMap<String, Object> params;

    /**
     * Set while the action's script runs, so a second tap does not start it again.
     */
    @JsonIgnore
    private transient boolean executing;

    public String getTitle() {
        return title;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getJsPath() {
        return jsPath;
    }

    public String getActionKey() {
        return actionKey;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public boolean isExecuting() {
        return executing;
    }

    public void setExecuting(boolean executing) {
        this.executing = executing;
    }
}
