package com.prirero.android.services

import com.prirero.android.PrireRoApplication
import com.prirero.android.models.ReplStreamType

internal suspend fun ReplicationManager.runReplication(replStream: ReplStreamType) {
    val ctx = PrireRoApplication.getInstance()

    // Other streams go through performSafeReplication, which drops unsupported types and retries
    // failures.
    when (replStream) {
        ReplStreamType.ON_DEMAND -> {
            // On-demand replication stream should only be run if initial replication is completed
            // and event is active.
            val activeEvent = ctx.activeEvent ?: return
            // Until initial load completes, nothing runs and nothing is rescheduled.
            if (activeEvent.isInitialLoadCompleted) {
                performOnDemandReplication(replStream)
            }
        }
        else -> performSafeReplication(replStream)
    }
}
