package com.prirero.android.models;

/**
 * The replication streams of an event: GLOBAL and PERSONAL pull the event's and the person's
 * documents, SYNCSTREAM pulls both in rcouch mode, UPSTREAM pushes local documents, ON_DEMAND
 * pulls given documents.
 */
public enum ReplStreamType {
    GLOBAL("global"),
    PERSONAL("personal"),
    UPSTREAM("upstream"),
    ON_DEMAND("on_demand"),
    SYNCSTREAM("syncstream"),
    UNKNOWN("unknown");

    private final String id;

    ReplStreamType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public static ReplStreamType from(String id) {
        for (ReplStreamType type : values()) {
            if (type.id.equalsIgnoreCase(id) || type.name().equalsIgnoreCase(id)) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
