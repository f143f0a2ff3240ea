package com.prirero.android.services

import com.prirero.android.models.ReplStreamType
import com.prirero.android.models.ds.SourceConsumer
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Source consumer implementation for onDemand replication.
 *
 * @param replStream the stream type from where we want to replicate
 */
class OnDemandSourceConsumer(private val replStream: ReplStreamType) : SourceConsumer {

    /**
     * Callback to be invoked when an error occurs during the get source
     * @param error throwable object
     */
    override fun onError(error: Throwable?) {
        Timber.e(error)
        // A failed source load still schedules the next replication of this stream.
        ReplicationManager.scheduleNextReplication(replStream)
    }

    /**
     * Callback function for source loaded
     * @param sourceItems List of documents to be replicated
     */
    override fun onSourceLoaded(sourceItems: List<Map<String, Any>>) {
        // A set, so duplicate keys replicate once. Items with a null or missing key are skipped.
        val docKeys = HashSet<String>()

        sourceItems.forEach {
            (it["key"] as String?)?.let { docKey ->
                docKeys.add(docKey)
            }
        }
        // Replication runs on the manager's scope, so this callback returns without waiting.
        ReplicationManager.scope.launch {
            ReplicationManager.performSafeReplication(replStream, docKeys)
        }

    }
}
