/*
 * Reloads the replication settings by delegating to loadReplicationSettings.
 */
package com.prirero.android.services

suspend fun ReplicationManager.reloadReplicationSettings() {
    loadReplicationSettings()
}
