/*
 * Event of the reconnected signal type, carrying the reconnected app script path.
 */
package com.prirero.android.utils.websockets.model

data class ReconnectedSignalEvent(val reconnectedAppScriptPath: String): SignalEvent(RECONNECTED_SIGNAL_EVENT_TYPE, reconnectedAppScriptPath)
