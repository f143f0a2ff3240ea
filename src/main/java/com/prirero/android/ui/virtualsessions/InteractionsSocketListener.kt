/*
 * Hands every interactions signal to the view model for parsing, and after a socket reconnect
 * refetches the start-watching state after a random delay of up to RECONNECTED_MAX_DELAY
 * milliseconds.
 */
package com.prirero.android.ui.virtualsessions

import com.prirero.android.utils.websockets.WebSocketManager.AppWebSocketListener

class InteractionsSocketListener(private val viewModel: VirtualSessionViewModel, id: String, signal: String?) : AppWebSocketListener(id, signal) {

    override fun onSignalReceived(signal: Map<Any, Any>?) {
        super.onSignalReceived(signal)
        viewModel.handleInteractionsSignal(signal)
    }

    override fun onSignalReconnected() {
        super.onSignalReconnected()
        viewModel.fetchStartWatching(VirtualSessionViewModel.RECONNECTED_MAX_DELAY)
    }
}
