package com.prirero.android.services

import com.prirero.android.models.ReplStreamType

import java.util.concurrent.CancellationException

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import timber.log.Timber

// Runs the next replication of the stream after the configured delay; cancellations are not logged
internal fun ReplicationManager.scheduleNextReplication(type: ReplStreamType) {
    // Not bound to the caller's scope, so the wait outlives performSafeReplication's return.
    GlobalScope.launch {
        try {
            // Read when the coroutine starts.
            val delay = getNextReplicationDelay()
            replicateAction(type, delay)
        } catch (e: Exception) {
            if (e !is CancellationException) {
                Timber.e(e)
            }
        }
    }
}
