package com.prirero.android.ui.virtualsessions.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The interactions signal or start-watching reply; the signal's own keys (type) are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class Interaction(
        @JsonProperty("viewers") val viewers: Viewers? = null
)
