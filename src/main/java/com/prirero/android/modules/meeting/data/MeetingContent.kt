package com.prirero.android.modules.meeting.data

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Content of a meeting block. Start and end are epoch seconds; status is "yes", "no" or "maybe".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class MeetingContent(
        @JsonProperty("title") val title: String? = null,
        @JsonProperty("location") val location: String? = null,
        @JsonProperty("status") val status: String? = null,
        @JsonProperty("start_time") val startTime: Long = 0,
        @JsonProperty("end_time") val endTime: Long = 0,
        @JsonProperty("participants") val participants: List<MeetingParticipant> = emptyList()
)
