package com.prirero.android.utils.websockets.model

/**
 * Open so that subclasses can fix the type and pass only the script path.
 */
open class SignalEvent(
    val type: String,
    val appScriptPath: String
)
