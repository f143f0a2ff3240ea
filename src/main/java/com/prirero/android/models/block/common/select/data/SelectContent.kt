package com.prirero.android.models.block.common.select.data

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Content of a select block: the text shown before a choice, the title of the bottom sheet and
 * its items.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class SelectContent(
        @JsonProperty("placeholder") val placeHolder: String = "",
        @JsonProperty("list_title") val listTitle: String = "",
        @JsonProperty("items") val items: List<SelectableContent> = emptyList()
)
