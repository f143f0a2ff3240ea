package com.prirero.android.fragments.sync.data

/** Durations in seconds of the activation steps, to be saved in the activation stats doc. */
class ActivationStatsSync(
    val kickbackDuration: Int?,
    val replicationDuration: Int?,
    val viewCalculationDuration: Int?
) : SyncEvent(Type.SAVE_ACTIVATION_STATS)
