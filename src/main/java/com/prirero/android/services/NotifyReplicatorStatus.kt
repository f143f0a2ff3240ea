/*
 * Reports a replicator status change by notifying ReplicationManager's listeners with the stream,
 * replicator, active event and current summary. The same replicator is then passed to
 * persistent-error tracking.
 */
package com.prirero.android.services

import com.couchbase.lite.replicator.Replication
import com.prirero.android.PrireRoApplication
import com.prirero.android.models.ReplStreamType

fun ReplicationManager.ReplicatorsStatus.notifyReplicatorStatus(replStreamType: ReplStreamType, replicator: Replication) {
    with(PrireRoApplication.getInstance()) {
        notifyReplicationRelatedListeners(replStreamType, replicator, activeEvent,ReplicationManager.listeners, getCurrentReplicationsSummary())
        trackPersistentReplicationError(replStreamType, replicator)
    }
}
