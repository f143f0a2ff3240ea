/*
 * Holds two insertion-ordered sets of trigger names, document ids and timer or in-app notice
 * names, filled from JSON or through chainable adders that skip null and merged with addAll.
 */
package com.prirero.android.utils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * What makes a screen or data source reload: changes of the given documents, and the given timers
 * or in-app notices. JSON: {"doc_ids": ["nav_home"], "notices": ["activatedperson_updated"]}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReloadTriggers implements Serializable {

    /**
     * A LinkedHashSet drops duplicate ids and keeps the order in which each id was first added.
     */
    @JsonProperty("doc_ids")
    private Set<String> docIds = new LinkedHashSet<>();

    @JsonProperty("notices")
    private Set<String> timersOrInAppNotices = new LinkedHashSet<>();

    /**
     * Both getters return the live sets, so changes made through them change this object.
     */
    public Set<String> getDocIds() {
        return docIds;
    }

    public Set<String> getTimersOrInAppNotices() {
        return timersOrInAppNotices;
    }

    public ReloadTriggers addDocId(String docId) {
        if (docId != null) {
            docIds.add(docId);
        }
        return this;
    }

    public ReloadTriggers addTimerOrInAppNotice(String notice) {
        if (notice != null) {
            timersOrInAppNotices.add(notice);
        }
        return this;
    }

    /**
     * A null argument leaves this object as it is; e.g. doc ids {a} merged with {a, b} give {a,
     * b}.
     */
    public ReloadTriggers addAll(ReloadTriggers other) {
        if (other != null) {
            docIds.addAll(other.docIds);
            timersOrInAppNotices.addAll(other.timersOrInAppNotices);
        }
        return this;
    }

    /**
     * True only when both sets are empty; a single notice is enough to make it false.
     */
    public boolean isEmpty() {
        return docIds.isEmpty() && timersOrInAppNotices.isEmpty();
    }
}
