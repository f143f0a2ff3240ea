package com.prirero.android.ui.virtualsessions.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * All claps given in a live stream so far.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class Reactions(
        @JsonProperty("claps") val claps: Int = 0
)
