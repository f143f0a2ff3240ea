/*
 * Starts or restarts the replicator for one stream: an existing replicator is kept unless
 * isRestartRequired says it must be stopped, and any new replicator is registered through
 * addReplicator.
 */
package com.prirero.android.services

import com.prirero.android.models.ReplStreamType

internal suspend fun ReplicationManager.performReplication(replicationStreamType: ReplStreamType, docsToReplicate: Set<String>) {
    val replication = replicatorsMap[replicationStreamType]
    var requestRestartRequired = false
    if (replication != null) {
        requestRestartRequired = isRestartRequired(replication)
        if (requestRestartRequired) {
            replication.stop()
        }
    }

    if (replication == null || requestRestartRequired) {
        // Only ON_DEMAND uses docsToReplicate; the other streams start without that set.
        val replicationNew = when (replicationStreamType) {
            ReplStreamType.ON_DEMAND -> startOnDemandReplication(replicationStreamType, docsToReplicate)
            else -> startReplication(replicationStreamType)
        }
        addReplicator(replicationStreamType, replicationNew)
    }
}
