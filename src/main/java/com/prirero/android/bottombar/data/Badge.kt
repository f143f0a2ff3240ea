package com.prirero.android.bottombar.data

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * A tab's badge as its data source gives it: the count, and whether a zero count still shows an
 * empty badge.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class Badge {
    @JsonProperty("badge")
    var badge: Int = 0

    @JsonProperty("display_empty_badge")
    var displayEmptyBadge: Boolean = false
}
