/*
 * Treats any questions signal as a prompt to reload the full question list, without reading its
 * payload; after a reconnect the reload is delayed randomly up to RECONNECTED_MAX_DELAY
 * milliseconds.
 */
package com.prirero.android.ui.virtualsessions

import com.prirero.android.utils.websockets.WebSocketManager.AppWebSocketListener

class QuestionSocketListener(private val viewModel: VirtualSessionViewModel, id: String, signal: String?) : AppWebSocketListener(id, signal) {

    override fun onSignalReceived(signal: Map<Any, Any>?) {
        super.onSignalReceived(signal)
        viewModel.fetchQuestions()
    }

    override fun onSignalReconnected() {
        super.onSignalReconnected()
        viewModel.fetchQuestions(VirtualSessionViewModel.RECONNECTED_MAX_DELAY)
    }
}
