/*
 * Builds the property set for one replicator of an event from its replication settings, a stream
 * type and, optionally, document ids. The static factories fill a fresh instance and record
 * whether the combination is valid. Jackson then writes only the annotated properties and leaves
 * out null ones, while the valid flag stays local.
 */
package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.api.PrireRoApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What one replicator does, mapped by Jackson onto the replicator properties of the Couchbase
 * manager: source and target (the node database and the local one), continuous, filter and
 * query_params (pull streams: "app/global" = documents without fp_owner, "app/personal" = those
 * whose fp_owner is the person, "app/syncstream" = both), doc_ids, bulk_get, ignore_removed,
 * batch_size.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class ReplicationData {

    public enum ReplicationType {
        ONE_SHOT("one_shot", false),
        CONTINUOUS("continuous", true);

        private final String id;
        private final boolean continuous;

        ReplicationType(String id, boolean continuous) {
            this.id = id;
            this.continuous = continuous;
        }

        public String getId() {
            return id;
        }

        public boolean isContinuous() {
            return continuous;
        }

        /** Anything but "continuous" replicates one shot at a time. */
        public static ReplicationType fromString(String type) {
            // Case-insensitive; null, "one_shot" and any other text all give ONE_SHOT.
            return CONTINUOUS.id.equalsIgnoreCase(type) ? CONTINUOUS : ONE_SHOT;
        }
    }

    @JsonProperty("source")
    private String source;
    @JsonProperty("target")
    private String target;
    @JsonProperty("continuous")
    private boolean continuous;
    @JsonProperty("filter")
    private String filter;
    @JsonProperty("query_params")
    private Map<String, Object> queryParams;
    @JsonProperty("doc_ids")
    private List<String> docIds;
    @JsonProperty("bulk_get")
    private boolean bulkGet;
    @JsonProperty("ignore_removed")
    private boolean ignoreRemoved;
    @JsonProperty("batch_size")
    private int batchSize;

    /**
     * Not annotated, and auto-detection is off, so this flag never reaches the JSON.
     */
    private boolean valid;

    public static ReplicationData forStreamType(ReplSettings settings, ReplStreamType type, PrireRoEvent event) {
        return forStreamTypeAndDocIds(settings, type, null, event);
    }

    /**
     * A stream replication; with doc ids, only those documents, one shot.
     */
    public static ReplicationData forStreamTypeAndDocIds(ReplSettings settings, ReplStreamType type,
                                                         Set<String> docIds, PrireRoEvent event) {
        ReplicationData data = new ReplicationData();
        // Any missing input returns an instance with valid false and no fields set.
        if (settings == null || type == null || event == null || event.getNodeUrl() == null) {
            return data;
        }
        // An empty set counts as no ids.
        boolean withIds = docIds != null && !docIds.isEmpty();
        String remote = PrireRoApi.getNodeDatabaseUrl(event);
        String local = PrireRoApi.getEventLocalDatabaseName(event);
        boolean push = type == ReplStreamType.UPSTREAM;
        // UPSTREAM pushes from the local database to the node; every other type pulls from the
        // node to the local database.
        data.source = push ? local : remote;
        data.target = push ? remote : local;
        // Document lists always run once, whatever the settings say; for example, type
        // "continuous" with two ids gives continuous false.
        data.continuous = !withIds && ReplicationType.fromString(settings.getType()).isContinuous();
        data.bulkGet = event.getEventManifest() != null && event.getEventManifest().isBulkGetEnabled();
        data.ignoreRemoved = settings.isIgnoreRemoved();
        data.batchSize = settings.getBatchSize();
        if (withIds) {
            // A sorted copy, so the same set always yields the same list whatever its iteration
            // order, and the caller's set is not kept.
            data.docIds = new ArrayList<>(docIds);
            Collections.sort(data.docIds);
        }
        switch (type) {
            case GLOBAL:
            case PERSONAL:
            case SYNCSTREAM:
                if (!withIds) {
                    // For example, PERSONAL gives the filter "app/personal" and query_params
                    // {person_id: the event's person id}; with ids, neither is set and doc_ids
                    // decide what is pulled.
                    data.filter = "app/" + type.getId();
                    data.queryParams = new HashMap<>();
                    data.queryParams.put("person_id", event.getPersonId());
                }
                data.valid = true;
                break;
            case UPSTREAM:
                // Push sends without a filter, limited to doc_ids when ids are given.
                data.valid = true;
                break;
            case ON_DEMAND:
                // On demand replicates given documents only.
                data.valid = withIds;
                break;
            default:
                // UNKNOWN lands here.
                data.valid = false;
        }
        return data;
    }

    public static ReplicationData forDocIds(ReplSettings settings, ReplStreamType type, Set<String> docIds, PrireRoEvent event) {
        // A null type defaults to ON_DEMAND, which is valid only with a non-empty id set.
        return forStreamTypeAndDocIds(settings, type != null ? type : ReplStreamType.ON_DEMAND, docIds, event);
    }

    @JsonIgnore
    public boolean isValid() {
        // True only for the combinations the switch in forStreamTypeAndDocIds accepts.
        return valid;
    }
}
