package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.prirero.android.utils.ReloadTriggers;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Where a screen's rows come from (see models.ds.SourceLoader):
 * {"type": "couch", "selector": {"fp_type": "session"}, "sort_by": "title", "params": {...}}
 * rows are the local documents whose fields equal the selector's;
 * {"type": "url", "url": "sessions" (relative to the node's event API) or absolute, "params"}
 * rows are the JSON reply (a list, or {"rows": [...]}, or one object);
 * {"type": "js", "js_path": "js/rows.js", "params"} rows are the script's result.
 * "params" also carries "search" (rows holding the text) and paging values; "enabled" defaults to
 * true; "reload_triggers" see ReloadTriggers.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataSource implements Serializable {

    public enum Type {
        Couch("couch"),
        URL("url"),
        JavaScript("js"),
        UNDEFINED("undefined");

        private final String type;

        Type(String type) {
            this.type = type;
        }

        @JsonValue
        public String getType() {
            return type;
        }

        @JsonCreator
        public static Type fromString(String value) {
            for (Type type : values()) {
                if (type.type.equalsIgnoreCase(value) || type.name().equalsIgnoreCase(value)) {
                    return type;
                }
            }
            return UNDEFINED;
        }
    }

    @JsonProperty("type")
    private Type sourceType = Type.UNDEFINED;
    @JsonProperty("enabled")
    private boolean enabled = true;
    @JsonProperty("selector")
    private HashMap<String, Object> selector;
    @JsonProperty("sort_by")
    private String sortBy;
    @JsonProperty("url")
    private String sourceUrl;
    @JsonProperty("js_path")
    private String jsPath;
    @JsonProperty("params")
    private HashMap<String, Object> params = new HashMap<>();
    @JsonProperty("reload_triggers")
    private ReloadTriggers reloadTriggers;

    public Type getSourceType() {
        return sourceType;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Map<String, Object> getSelector() {
        return selector;
    }

    public String getSortBy() {
        return sortBy;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public String getJsPath() {
        return jsPath;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    /** Id of the one document that the selector names ("_id"), or null. */
    public String getDocId() {
        final Object id = selector == null ? null : selector.get("_id");
        return id == null ? null : String.valueOf(id);
    }

    /** A copy: callers add their own triggers to it. */
    public ReloadTriggers getReloadTriggers() {
        return new ReloadTriggers().addAll(reloadTriggers);
    }
}
