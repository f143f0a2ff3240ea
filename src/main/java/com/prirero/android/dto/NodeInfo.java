/*
 * Combines the directory reply that Jackson reads from node_url, event_id and revoke_app_access
 * with three values the app sets itself: the activation code, whether the blockers were agreed to,
 * and an ActivationPlus. @JsonIgnore on those fields and their accessors keeps them out of JSON in
 * both directions, so only the three reply fields map to the wire format.
 */
package com.prirero.android.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.models.ActivationPlus;

/**
 * The directory service's answer for a code or an event: which node serves it.
 * {"node_url": "...", "event_id": "...", "revoke_app_access": false}
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NodeInfo {

    @JsonProperty("node_url")
    private String nodeUrl;
    @JsonProperty("event_id")
    private String eventId;
    /**
     * A reply without this key leaves the primitive default, false.
     */
    @JsonProperty("revoke_app_access")
    private boolean revokeAppAccess;

    // Carried on to the activation at the node.
    @JsonIgnore
    private String actcode;
    /**
     * Starts false until the app sets it through setBlockersAgreed.
     */
    @JsonIgnore
    private boolean blockersAgreed;
    @JsonIgnore
    private ActivationPlus activationPlus;

    public String getNodeUrl() {
        return nodeUrl;
    }

    public String getEventId() {
        return eventId;
    }

    public boolean isRevokeAppAccess() {
        return revokeAppAccess;
    }

    @JsonIgnore
    public String getActcode() {
        return actcode;
    }

    @JsonIgnore
    public void setActcode(String actcode) {
        this.actcode = actcode;
    }

    @JsonIgnore
    public boolean isBlockersAgreed() {
        return blockersAgreed;
    }

    /** Kotlin's property name for the flag. */
    @JsonIgnore
    public boolean getBlockersAgreed() {
        return blockersAgreed;
    }

    /**
     * isBlockersAgreed and getBlockersAgreed both read this one field, so either name sees what
     * this setter wrote.
     */
    @JsonIgnore
    public void setBlockersAgreed(boolean blockersAgreed) {
        this.blockersAgreed = blockersAgreed;
    }

    @JsonIgnore
    public ActivationPlus getActivationPlus() {
        return activationPlus;
    }

    @JsonIgnore
    public void setActivationPlus(ActivationPlus activationPlus) {
        this.activationPlus = activationPlus;
    }
}
