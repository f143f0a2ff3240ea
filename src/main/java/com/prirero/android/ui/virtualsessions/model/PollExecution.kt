/*
 * One run of a poll, bound from snake_case keys such as "_id" and "poll_id", holding its question,
 * answer options and recipient count.
 */
package com.prirero.android.ui.virtualsessions.model

import com.fasterxml.jackson.annotation.JsonProperty

data class PollExecution(
        @JsonProperty("_id") val id: String,
        @JsonProperty("poll_id") val pollId: String,
        @JsonProperty("parent_doc_id") val parentDocId: String,
        @JsonProperty("question") val question: String,
        @JsonProperty("answers") val answers: List<PollAnswer>,
        @JsonProperty("recipients_count") val recipientsCount: Int
)
