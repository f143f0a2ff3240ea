package com.prirero.android.services

import com.prirero.android.PrireRoApplication
import com.prirero.android.models.ReplStreamType

/**
 * Does nothing when there is no active event, its initial load is not completed, there is no
 * config document, or on-demand replication is disabled.
 */
internal suspend fun ReplicationManager.performOnDemandReplication(replStream: ReplStreamType) {
    val activeEvent = PrireRoApplication.getInstance().activeEvent ?: return
    if (!activeEvent.isInitialLoadCompleted) return
    val config = activeEvent.configDoc
    if (config == null || !config.isOnDemandReplicationEnabled) {
        return
    }
    // Replicate the documents reported by the on-demand source once it is loaded
    config.onDemandReplicationSourceLoader.loadSource(OnDemandSourceConsumer(replStream))
}
