package com.prirero.android.utils.websockets.model

import com.prirero.android.utils.ObjectMapperFactory

/*
 * Messages the app sends over the node's web socket. Each one's text on the wire is its
 * toString(): a JSON object with an "action", e.g. {"action":"register","type":"liveStream/1/questions"}.
 * The node sends signals back as {"signal":{"type":...,...}}.
 */

class RegisterToSignalMessage(val type: String?) {
    override fun toString(): String = toJson(mapOf("action" to "register", "type" to type))
}

class UnregisterFromSignalMessage(val type: String?) {
    override fun toString(): String = toJson(mapOf("action" to "unregister", "type" to type))
}

class SendSignalMessage(val signal: Map<*, *>) {
    override fun toString(): String = toJson(mapOf("action" to "send", "signal" to signal))
}

private fun toJson(message: Map<String, Any?>): String =
    ObjectMapperFactory.getObjectMapper().writeValueAsString(message)
