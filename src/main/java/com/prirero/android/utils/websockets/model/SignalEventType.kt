/*
 * Maps a raw type string to its constant, returning UNKNOWN for any string that matches none.
 */
package com.prirero.android.utils.websockets.model

enum class SignalEventType(val type: String) {
    RECONNECTED(RECONNECTED_SIGNAL_EVENT_TYPE),
    UNKNOWN("");

    companion object {
        fun fromString(type: String) = values().firstOrNull { it.type == type } ?: UNKNOWN
    }
}
