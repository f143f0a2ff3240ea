package com.prirero.android.services

import com.prirero.android.PrireRoApplication
import com.prirero.android.models.ReplStreamType

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Does nothing when there is no active event, no config document, or on-demand replication is
 * disabled.
 */
internal suspend fun ReplicationManager.performOnDemandReplication(replStream: ReplStreamType) {
    val activeEvent = PrireRoApplication.getInstance().activeEvent ?: return
    val config = activeEvent.configDoc
    if (config == null || !config.isOnDemandReplicationEnabled) {
        return
    }
    // Replicate the documents reported by the on-demand source once it is loaded
    config.onDemandReplicationSourceLoader.loadSource { docsToReplicate ->
        GlobalScope.launch { performSafeReplication(replStream, docsToReplicate) }
    }
}
