/*
 * Ignores the signal's payload and treats any live stream update as a prompt to refetch the whole
 * virtual session; after a reconnect that refetch first waits a random 0 to RECONNECTED_MAX_DELAY
 * milliseconds.
 */
package com.prirero.android.ui.virtualsessions

import com.prirero.android.utils.websockets.WebSocketManager.AppWebSocketListener

class LiveStreamSocketListener(private val viewModel: VirtualSessionViewModel, id: String, signal: String?) : AppWebSocketListener(id, signal) {

    override fun onSignalReceived(signal: Map<Any, Any>?) {
        super.onSignalReceived(signal)
        viewModel.fetchVirtualSession()
    }

    override fun onSignalReconnected() {
        super.onSignalReconnected()
        viewModel.fetchVirtualSession(VirtualSessionViewModel.RECONNECTED_MAX_DELAY)
    }
}
