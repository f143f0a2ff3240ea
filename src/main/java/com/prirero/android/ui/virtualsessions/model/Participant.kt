package com.prirero.android.ui.virtualsessions.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * A viewer of a live stream; pid is the person document id.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class Participant(
        @JsonProperty("pid") val pid: String,
        @JsonProperty("name") val name: String? = null,
        @JsonProperty("picture") val picture: String? = null
)
