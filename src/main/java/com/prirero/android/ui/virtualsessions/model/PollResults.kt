/*
 * Wraps a nullable map of string keys to integer counts read from "results".
 */
package com.prirero.android.ui.virtualsessions.model

import com.fasterxml.jackson.annotation.JsonProperty

data class PollResults(
        @JsonProperty("results") val results: Map<String, Int>?
)
