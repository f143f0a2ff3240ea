/*
 * Forwards the optional replication id list to ReplicationManager.flushReplicationAction
 * unchanged.
 */
package com.prirero.android.services

suspend fun flushReplicationsBody(ids: List<String>?) {
    ReplicationManager.flushReplicationAction(ids)
}
