package com.prirero.android.ui.virtualsessions.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * length is the number of viewers listed; count the number the node reports, which may be a
 * rounded text such as "1k".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class Viewers(
        @JsonProperty("participants") val participants: List<Participant>? = null,
        @JsonProperty("length") val length: Int? = null,
        @JsonProperty("count") val count: Any? = null
)
