/*
 * Poll state read from JSON, holding the current execution, the user's answer and a map of string
 * keys to integer counts; every field defaults to null.
 */
package com.prirero.android.ui.virtualsessions.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
data class Poll(
        @JsonProperty("pollExecution") val pollExecution: PollExecution? = null,
        @JsonProperty("userAnswer") val userAnswer: String? = null,
        @JsonProperty("results") val results: Map<String, Int>? = null
)
