/*
 * One answer option of a poll execution; votes may be null, and isCorrect is false unless
 * "correct" is given.
 */
package com.prirero.android.ui.virtualsessions.model

import com.fasterxml.jackson.annotation.JsonProperty

data class PollAnswer(
        @JsonProperty("id") val id: String,
        @JsonProperty("text") val text: String,
        @JsonProperty("votes") val votes: Int?,
        @JsonProperty("correct") val isCorrect: Boolean = false
)
