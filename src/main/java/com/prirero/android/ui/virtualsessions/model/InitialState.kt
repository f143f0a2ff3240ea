/*
 * Binds the JSON starting snapshot of a session: reactions, viewers, Q&A questions read from
 * "qna", and poll state read from "pollState", with unknown keys ignored.
 */
package com.prirero.android.ui.virtualsessions.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
data class InitialState(
        @JsonProperty("reactions") val reactions: Reactions?,
        @JsonProperty("viewers") val viewers: Viewers?,
        @JsonProperty("qna") val questions: List<Question>?,
        @JsonProperty("pollState") val poll: Poll?
)
