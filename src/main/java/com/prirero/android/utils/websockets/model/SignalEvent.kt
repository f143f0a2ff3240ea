/*
 * Base signal event holding a type string and an app script path, plus the type constants.
 */
package com.prirero.android.utils.websockets.model

const val PARAM_SIGNAL_EVENT_TYPE_KEY  = "eventType"

const val RECONNECTED_SIGNAL_EVENT_TYPE    = "reconnected"

open class SignalEvent(
    val type: String,
    val appScriptPath: String
)
