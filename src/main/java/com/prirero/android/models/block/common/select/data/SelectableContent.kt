/*
 * Parcelable, JSON-mapped item with an id, icon URL and title; every field defaults to an empty
 * string when absent.
 */
package com.prirero.android.models.block.common.select.data

import android.os.Parcelable
import com.fasterxml.jackson.annotation.JsonProperty
import kotlinx.android.parcel.Parcelize

@Parcelize
data class SelectableContent (
        @JsonProperty("id") val id: String = "",
        @JsonProperty("icon_url") val iconUrl: String = "",
        @JsonProperty("title") val title: String = ""
) : Parcelable
