/*
 * Reads the repl_settings document from the active event's local database and reconciles it with
 * the replication state held in ReplicationManager, opening and attaching that database first when
 * the event has none. When replicationSettingsReady reports false, the fetched settings are only
 * stored, so remoteDatabase, nodeDbUuid and bulkGet keep their previous values until a later call.
 * Otherwise the type, rcouch sync flag, node database URL, node db uuid, bulk get flag,
 * ignore-removed flag and batch size are compared with the stored values. Any difference triggers
 * one flushReplications call before the new settings are stored.
 */
package com.prirero.android.services

import com.couchbase.lite.util.Utils
import com.prirero.android.PrireRoApplication
import com.prirero.android.api.PrireRoApi
import com.prirero.android.api.PrireRoDatabase
import com.prirero.android.api.exceptions.DatabaseAccessException
import com.prirero.android.api.exceptions.DatabaseOperationException
import com.prirero.android.models.ReplSettings
import com.prirero.android.models.ReplStreamType
import com.prirero.android.tasks.LocalDbTask
import java.io.IOException
import timber.log.Timber

fun ReplicationManager.loadReplicationSettingsBody() {
    val app = PrireRoApplication.getInstance()

    // Without an active event there is nothing to load, so the call returns silently.
    val activeEvent = app.activeEvent ?: return

    try {
        val db = activeEvent.eventDatabase ?: run {

            // Without a device server the database cannot be opened, so the whole load is
            // abandoned.
            if (app.deviceServer == null) {
                return
            }

            val dbName = PrireRoApi.getEventLocalDatabaseName(activeEvent)
            val eventDb: PrireRoDatabase?
            try {
                eventDb = app.deviceServer.openDatabase(dbName, true)
                // Attaching the opened database to the event lets later loads take the first
                // branch instead of reopening it.
                activeEvent.setDeviceDatabase(eventDb)
            } catch (e: DatabaseAccessException) {
                // Access failures are rethrown wrapped with the general.operation_failed message
                // key rather than logged here.
                throw LocalDbTask.LocalDbException(
                    1481,
                    "general.operation_failed", e
                )
            }
            eventDb
        }

        val fetchedReplicationSettings: ReplSettings =
            try {
                // A missing or unreadable repl_settings document falls back to default values
                // instead of aborting the load.
                db.get(ReplSettings::class.java, "repl_settings")
            } catch (e: DatabaseOperationException) {
                Timber.w("Unable to load repl_settings doc in the db, use default values")
                ReplSettings.newInstanceWithDefaultValues()
            }

        if (!ReplicationManager.replicationSettingsReady()) {
            ReplicationManager.replicationSettings = fetchedReplicationSettings
            return
        }

        val hasReplicationTypeChanged =
            ReplicationManager.replicationSettings.type != fetchedReplicationSettings.type

        val hasSyncStreamChanged =
            ReplicationManager.replicationSettings.isRcouchSyncEnabled != fetchedReplicationSettings.isRcouchSyncEnabled

        // A flipped sync flag stops the streams the new mode no longer runs: enabling it removes
        // GLOBAL and PERSONAL, disabling it removes SYNCSTREAM. These are the same streams at
        // which flushReplicationActionBody stops flushing.
        if (hasSyncStreamChanged) {
            if (fetchedReplicationSettings.isRcouchSyncEnabled) {
                ReplicationManager.stopAndRemoveReplicator(
                    ReplStreamType.GLOBAL,
                    ReplicationManager.replicatorsMap[ReplStreamType.GLOBAL]
                )
                ReplicationManager.stopAndRemoveReplicator(
                    ReplStreamType.PERSONAL,
                    ReplicationManager.replicatorsMap[ReplStreamType.PERSONAL]
                )
            } else {
                ReplicationManager.stopAndRemoveReplicator(
                    ReplStreamType.SYNCSTREAM,
                    ReplicationManager.replicatorsMap[ReplStreamType.SYNCSTREAM]
                )
            }

            activeEvent.setRcouchSyncEnabled(fetchedReplicationSettings.isRcouchSyncEnabled)
        }

        // The URL is compared before it is overwritten, and it is stored even when no flush
        // follows.
        val newRemoteDatabase = PrireRoApi.getNodeDatabaseUrl(activeEvent)
        val hasNodeDatabaseChanged = newRemoteDatabase != ReplicationManager.remoteDatabase
        ReplicationManager.remoteDatabase = newRemoteDatabase

        // Same pattern for the node db uuid: compare against the stored value, then replace it.
        val hasServiceChanged =
            !Utils.isEqual(activeEvent.nodeDbUuid, ReplicationManager.nodeDbUuid)
        ReplicationManager.nodeDbUuid = activeEvent.nodeDbUuid

        val eventManifest = activeEvent.eventManifest
        val bulkGet = eventManifest.isBulkGetEnabled
        val hasBulkGetChanged = ReplicationManager.bulkGet != bulkGet

        // For example, equal ignore-removed and batch size values with bulk get toggled still
        // count as a change.
        val hasOtherChanged =
            hasBulkGetChanged || !(Utils.isEqual(
                ReplicationManager.replicationSettings.isIgnoreRemoved,
                fetchedReplicationSettings.isIgnoreRemoved
            ) && Utils.isEqual(
                ReplicationManager.replicationSettings.batchSize,
                fetchedReplicationSettings.batchSize
            ))

        // One flush covers any combination of changes, and it runs while the old settings are
        // still stored.
        if (hasReplicationTypeChanged || hasNodeDatabaseChanged || hasServiceChanged || hasSyncStreamChanged || hasOtherChanged) {
            flushReplications();
        }

        ReplicationManager.replicationSettings = fetchedReplicationSettings
        ReplicationManager.bulkGet = bulkGet

    } catch (e: IOException) {
        // The IOException is logged and swallowed. Fields assigned before the failure, such as
        // remoteDatabase, keep their new values.
        Timber.e(e, "Failed to load replication settings")
    }
}
