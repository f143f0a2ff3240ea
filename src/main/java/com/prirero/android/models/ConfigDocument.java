/*
 * Jackson model of the config document, in which each functionality is a FunctionalityConfig
 * holding an enabled flag and a data source. The is...Enabled methods return false when their
 * section is absent. The ...SourceLoader methods pass the section's data source, or null when the
 * section is missing, to SourceLoader.forDataSource together with the section's name.
 */
package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.models.ds.SourceLoader;

import java.io.Serializable;

/**
 * The event's "config" document: which functionalities are on and where their data come from.
 * {"home_config": {"enabled": true, "ds": {...}}, "on_demand_replication": {"enabled": true,
 * "ds": {...}} (rows' "key" = ids of documents to replicate), "local_notifications": {...},
 * "websocket_enabled": false, "event_lock": {...}}
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfigDocument implements Serializable {

    @JsonProperty("home_config")
    private FunctionalityConfig homeConfig;
    @JsonProperty("on_demand_replication")
    private FunctionalityConfig onDemandReplication;
    @JsonProperty("local_notifications")
    private FunctionalityConfig localNotifications;
    /**
     * A primitive, so a missing "websocket_enabled" leaves it false.
     */
    @JsonProperty("websocket_enabled")
    private boolean webSocketEnabled;

    /**
     * Null when the document has no "home_config" section; this getter applies no default.
     */
    public FunctionalityConfig getHomeConfig() {
        return homeConfig;
    }

    public boolean isOnDemandReplicationEnabled() {
        return onDemandReplication != null && onDemandReplication.getEnabled();
    }

    @JsonIgnore
    public SourceLoader getOnDemandReplicationSourceLoader() {
        return SourceLoader.forDataSource(onDemandReplication != null ? onDemandReplication.getDataSource() : null,
                "on_demand_replication");
    }

    public boolean isLocalNotificationsEnabled() {
        return localNotifications != null && localNotifications.getEnabled();
    }

    @JsonIgnore
    public SourceLoader getLocalNotificationsSourceLoader() {
        return SourceLoader.forDataSource(localNotifications != null ? localNotifications.getDataSource() : null,
                "local_notifications");
    }

    public boolean isWebSocketEnabled() {
        return webSocketEnabled;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class FunctionalityConfig implements Serializable {
        @JsonProperty("enabled")
        private boolean enabled;
        @JsonProperty("ds")
        private DataSource dataSource;

        public boolean getEnabled() {
            return enabled;
        }

        public DataSource getDataSource() {
            return dataSource;
        }
    }
}
