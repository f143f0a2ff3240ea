/*
 * Suspends for delayInMillis when it is non-null, then runs the stream through runReplication;
 * null means no wait.
 */
package com.prirero.android.services

import com.prirero.android.models.ReplStreamType

import kotlinx.coroutines.delay

internal suspend fun ReplicationManager.replicateAction(docType: ReplStreamType, delayInMillis: Long?) {

    delayInMillis?.let { delay(it) }

    runReplication(docType)
}
