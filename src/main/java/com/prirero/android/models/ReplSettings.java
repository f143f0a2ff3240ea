/*
 * Jackson reads an event's replication settings and keeps the field defaults for any missing key;
 * ReplicationData turns them into replicator properties for each stream.
 */
package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * The "repl_settings" document of an event: how its streams replicate.
 * {"type":"one_shot"|"continuous","repeat_interval":60,"rcouch":false,"ignore_removed":false,
 * "batch_size":100}
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReplSettings implements Serializable {

    public static final int DEFAULT_REPEAT_INTERVAL = 60;

    @JsonProperty("type")
    private String type = ReplicationData.ReplicationType.ONE_SHOT.getId();

    /** Seconds between two runs of a stream (plus a random part below it). */
    @JsonProperty("repeat_interval")
    private int repeatInterval = DEFAULT_REPEAT_INTERVAL;

    @JsonProperty("rcouch")
    private boolean rcouchSyncEnabled;

    @JsonProperty("ignore_removed")
    private boolean ignoreRemoved;

    @JsonProperty("batch_size")
    private int batchSize = 100;

    public static ReplSettings newInstanceWithDefaultValues() {
        return new ReplSettings();
    }

    public String getType() {
        return type;
    }

    public int getRepeatInterval() {
        // A zero or negative stored value falls back to the default, so a repeat_interval of 0
        // gives 60.
        return repeatInterval > 0 ? repeatInterval : DEFAULT_REPEAT_INTERVAL;
    }

    public boolean isRcouchSyncEnabled() {
        return rcouchSyncEnabled;
    }

    public boolean isIgnoreRemoved() {
        return ignoreRemoved;
    }

    public int getBatchSize() {
        // Defaults to 100 when absent, but unlike the interval, a 0 or negative value is returned
        // as it is.
        return batchSize;
    }
}
