/*
 * Holds one meeting participant read from JSON. A missing key leaves its field as an empty string,
 * and unknown keys are skipped.
 */
package com.prirero.android.modules.meeting.data

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
data class MeetingParticipant(
        @JsonProperty("image_url") val imageUrl: String = "",
        @JsonProperty("name") val name: String = "",
        @JsonProperty("last_name") val lastName: String = "",
        @JsonProperty("full_name") val fullName: String = ""
)
