package com.prirero.android.fragments.sync.data

/**
 * One step of the sync screen, sent by SyncViewModel through LiveData. It is handled once: LiveData
 * hands its last value again to a new observer, and getContentIfNotHandled then returns null.
 */
open class SyncEvent(val type: Type) {

    enum class Type {
        EVENT_LOADING,
        DOWNLOADING_PROGRESS,
        PROCESSING_PROGRESS,
        START_ACTIVATION,
        ERROR,
        EVENT_LOADING_COMPLETE,
        SAVE_ACTIVATION_STATS,
        SHOW_BLOCKERS
    }

    private var hasBeenHandled = false

    /**
     * Returns this event the first time and marks it handled; null afterwards.
     */
    fun getContentIfNotHandled(): SyncEvent? {
        if (hasBeenHandled) {
            return null
        }
        hasBeenHandled = true
        return this
    }
}
