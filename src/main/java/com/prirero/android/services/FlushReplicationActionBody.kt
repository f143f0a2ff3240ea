package com.prirero.android.services

import com.prirero.android.models.ReplStreamType

suspend fun flushReplicationActionBody(replIds: List<String>?) {
    // Until replication settings are loaded, no stream is flushed.
    if (!ReplicationManager.replicationSettingsReady()) return
    val streamTypes = ReplicationManager.getStreamTypesToFlush(replIds)
    // Streams run in the returned order. The first stream outside the current sync mode ends the
    // whole flush, not just that stream.
    for (streamType in streamTypes) {
        // If rcouch sync is enabled stop flushing at the global or personal stream
        if (ReplicationManager.replicationSettings.isRcouchSyncEnabled && (streamType == ReplStreamType.GLOBAL || streamType == ReplStreamType.PERSONAL)) {
            return
        }

        // If rcouch sync is disabled stop flushing at the syncstream
        if (!ReplicationManager.replicationSettings.isRcouchSyncEnabled && streamType == ReplStreamType.SYNCSTREAM) {
            return
        }
        ReplicationManager.runReplication(streamType)
    }
}
