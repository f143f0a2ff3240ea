package com.prirero.android.listeners;

import com.couchbase.lite.replicator.Replication;
import com.prirero.android.models.ReplStreamType;
import com.prirero.android.services.ReplicationManager;

/**
 * Told of the replication of the active event: each replicator's changes, the combined status,
 * the end of all replications, progress and persistent errors. Every callback is optional.
 */
public interface ReplicatorsStatusListener {

    default void onSingleReplicationStatusChanged(ReplStreamType type, Replication replication) {
    }

    default void onEventSyncStatusChanged(ReplicationManager.EventSyncStatus eventSyncStatus) {
    }

    default void onAllReplicationsFinished() {
    }

    default void onProgressChanged(int replicatedDocs, int totalDocs) {
    }

    default void onPersistentReplicationError(Throwable persistentError, ReplStreamType replType) {
    }
}
