/*
 * Jackson model whose public marker fields (fp_type, fp_repl) are pre-filled and whose creation
 * timestamp is taken when the object is built. The three durations are set together through
 * setDurations and read back through their getters.
 */
package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The activation statistics document the app stores (and pushes upstream) after an event's first
 * load: how long kickbacks, replication and view calculation took, in seconds.
 */
public class ActivationStats {

    @JsonProperty("fp_type")
    public String fpType = "activation_stats";
    @JsonProperty("fp_repl")
    public String fpRepl = "unsafe";
    @JsonProperty("fp_owner")
    public String fpOwner;
    @JsonProperty("event_uuid")
    public String eventUuid;
    @JsonProperty("network_type")
    public String networkType;
    @JsonProperty("app_was_backgrounded")
    public boolean appWasBackgrounded;
    /**
     * Boxed, so each duration stays null until setDurations gives it a value.
     */
    @JsonProperty("kickback_duration")
    private Integer kickbackDuration;
    @JsonProperty("replication_duration")
    private Integer replicationDuration;
    @JsonProperty("view_calculation_duration")
    private Integer viewCalculationDuration;
    /**
     * Milliseconds since the epoch at construction, not at write time; an object built now and
     * stored a minute later keeps the earlier time.
     */
    @JsonProperty("timestamp_created")
    public long timestampCreated = System.currentTimeMillis();

    public void setDurations(Integer kickbackDuration, Integer replicationDuration, Integer viewCalculationDuration) {
        this.kickbackDuration = kickbackDuration;
        this.replicationDuration = replicationDuration;
        this.viewCalculationDuration = viewCalculationDuration;
    }

    public Integer getKickbackDuration() {
        return kickbackDuration;
    }

    public Integer getReplicationDuration() {
        return replicationDuration;
    }

    public Integer getViewCalculationDuration() {
        return viewCalculationDuration;
    }
}
