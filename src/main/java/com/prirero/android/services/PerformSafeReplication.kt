/*
 * Runs one stream's replication with guards: a null or UNKNOWN stream is logged and skipped, and
 * any exception is logged and retried through replicateAction after two seconds.
 */
package com.prirero.android.services

import com.prirero.android.models.ReplStreamType

import java.util.concurrent.TimeUnit

internal suspend fun ReplicationManager.performSafeReplication(replStream: ReplStreamType?, docsToReplicate: Set<String>) {

    if (replStream == null || replStream == ReplStreamType.UNKNOWN) {
        logError("Unsupported ReplStreamType: $replStream, skipping...")
        return
    }
    try {
        unscheduleNextReplication(replStream)
        // If this throws, scheduleNextReplication is skipped and the retry in the catch block runs
        // instead.
        performReplication(replStream, docsToReplicate)
        scheduleNextReplication(replStream)
    } catch (e: Exception) {
        logWarning("Failed on Replication's stream type: $replStream , retrying replication in 2 seconds", e)
        replicateAction(replStream, TimeUnit.SECONDS.toMillis(2))
    }
}
