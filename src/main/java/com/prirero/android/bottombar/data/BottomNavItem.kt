/*
 * A Jackson-mapped, serializable bottom-bar entry that can keep a live badge count. initBadge
 * turns the "ds" object inside the badge JSON into a DataSource, builds a SourceLoader for it
 * keyed by the item id, loads a Badge once, then registers a local broadcast receiver for that
 * source's reload triggers. Each later trigger reloads the Badge and hands its values, with this
 * item's position, to the listener.
 */
package com.prirero.android.bottombar.data

import android.graphics.drawable.Drawable
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.JsonNode
import com.prirero.android.PrireRoApplication
import com.prirero.android.appreload.AppReloadFilter
import com.prirero.android.appreload.receivers.SimpleAppReloadReceiver
import com.prirero.android.models.DataSource
import com.prirero.android.models.ds.SourceLoader
import com.prirero.android.models.ds.TypedSourceConsumer
import com.prirero.android.utils.ObjectMapperFactory
import com.prirero.android.utils.ReloadTriggers
import java.io.Serializable

data class BottomNavItem(
    @JsonProperty("_id")
    val id: String = "",

    @JsonProperty("title")
    val title: String = "",

    @JsonProperty("img")
    val imgUrl: String = "",

    @JsonProperty("badge")
    val badgeNode: JsonNode? = null,

    @JsonProperty("actions")
    val actions: List<Map<String, Any>> = ArrayList()
) : Serializable {

    /**
     * Set only by initBadge; together with ds it gates broadcast-driven reloads.
     */
    private var listener: OnBottomNavigationItemReload? = null
    private var sourceLoader: SourceLoader? = null

    var drawable: Drawable? = null
    /**
     * Sent back to the listener so it can tell which tab's badge to change; defaults to 0.
     */
    var position: Int = 0
    var ds: DataSource? = null


    /**
     * Triggers are ignored until initBadge has set both listener and ds, so updateBadgeFromDs is
     * not reached from here with a null sourceLoader.
     */
    private val badgesReceiver: SimpleAppReloadReceiver = object : SimpleAppReloadReceiver() {
        override fun onReloadTriggered() {
            if (listener != null && ds != null) {
                updateBadgeFromDs()
            }
        }
    }

    private fun registerItemReload(triggers: ReloadTriggers?) {
        LocalBroadcastManager.getInstance(PrireRoApplication.getInstance())
            .registerReceiver(badgesReceiver, AppReloadFilter(triggers))
    }

    fun initBadge(listener: OnBottomNavigationItemReload) {
        // Items with no badge, or a badge without a "ds" key, get no listener, loader or receiver.
        if (badgeNode != null && badgeNode["ds"] != null) {
            this.listener = listener
            ds = ObjectMapperFactory
                .getObjectMapper()
                .convertValue(badgeNode.path("ds"), DataSource::class.java)

            // Must be built before the first load, because updateBadgeFromDs dereferences it with
            // !!.
            sourceLoader = SourceLoader.forDataSource(ds, id)
            updateBadgeFromDs()
            registerItemReload(ds?.reloadTriggers)
        }
    }

    private fun updateBadgeFromDs() {
        sourceLoader!!.loadTypedSource(object :TypeReference<Badge>() {}, object :TypedSourceConsumer<Badge>(){
            override fun onTypedSourceLoaded(badgeInfo: Badge?) {
                // A null Badge is dropped, so the previously shown badge stays as it was.
                if (badgeInfo != null && listener != null) {
                    listener!!.reloadBadge(
                        position,
                        badgeInfo.badge,
                        badgeInfo.displayEmptyBadge
                    )
                }
            }
        })
    }

    /**
     * Removes the receiver from the application-wide LocalBroadcastManager, which otherwise keeps
     * referencing it and, through it, this item.
     */
    fun unregisterItemReload() {
        LocalBroadcastManager.getInstance(PrireRoApplication.getInstance())
            .unregisterReceiver(badgesReceiver)
    }


    interface OnBottomNavigationItemReload {
        fun reloadBadge(
            position: Int,
            value: Int,
            displayEmptyBadge: Boolean
        )
    }

    companion object {
        private const val serialVersionUID = 8035436846343222708L
    }
}
