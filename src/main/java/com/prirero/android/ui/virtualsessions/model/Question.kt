package com.prirero.android.ui.virtualsessions.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * A question asked in a live stream. participant is null for an anonymous question.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class Question(
        @JsonProperty("_id") val id: String? = null,
        @JsonProperty("status") val status: Status? = null,
        @JsonProperty("picture") val picture: String? = null,
        @JsonProperty("participant") val participant: String? = null,
        @JsonProperty("question") val question: String? = null
) {
    @Suppress("EnumEntryName")
    enum class Status { pending, highlighted, answered }
}
