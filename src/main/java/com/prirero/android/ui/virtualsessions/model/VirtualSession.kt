package com.prirero.android.ui.virtualsessions.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * A live stream as the node sends it. start is the ISO-8601 start time the countdown runs to
 * while the stream is not live; cookies go with every request of the stream.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class VirtualSession(
        @JsonProperty("_id") val id: String,
        @JsonProperty("url") val url: String? = null,
        @JsonProperty("is_live") val isLive: Boolean = false,
        @JsonProperty("start") val start: String? = null,
        @JsonProperty("cookies") val cookies: Map<String, String>? = null,
        @JsonProperty("qna") val qna: Boolean = false,
        @JsonProperty("who_is_watching") val whoIsWatching: Boolean = false,
        @JsonProperty("clapping") val clapping: Boolean = false,
        @JsonProperty("anonymous_enabled") val anonymousEnabled: Boolean = false,
        @JsonProperty("width") val width: Int = 16,
        @JsonProperty("height") val height: Int = 9,
        @JsonProperty("analytic_params") val analyticParams: Map<String, Any>? = null
)
