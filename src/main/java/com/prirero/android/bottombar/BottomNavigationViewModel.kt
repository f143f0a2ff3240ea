/*
 * Builds the bottom navigation bar from a BottomNavDoc and publishes it through LiveData.
 * Assigning a different navDoc unregisters the current items, clears the list and the graph
 * destinations, then asks the doc's source loader for raw maps and converts each one into a
 * BottomNavItem positioned by its index. onNavItemsLoaded appends a fallback menu item if none is
 * present, registers each item's badge back to this view model and loads the icons on the
 * dispatcher. It then publishes the whole list in one assignment. Badge updates come back through
 * reloadBadge as BadgeEvent values, and taps are matched by title before the item's action maps
 * run.
 */
package com.prirero.android.bottombar

import android.graphics.drawable.Drawable
import androidx.annotation.VisibleForTesting
import androidx.core.util.Pair
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.prirero.android.R
import com.prirero.android.PrireRoApplication
import com.prirero.android.api.PrireRoApi
import com.prirero.android.bottombar.data.BottomNavItem
import com.prirero.android.functions.PrireRoFunction
import com.prirero.android.helpers.NavEventsUtils
import com.prirero.android.helpers.ThemeHelper
import com.prirero.android.helpers.TrHelper
import com.prirero.android.models.ds.SourceConsumer
import com.prirero.android.models.navdoc.BottomNavDoc
import com.prirero.android.models.navdoc.NavDoc
import com.prirero.android.navigation.NavigationUtils
import com.prirero.android.utils.ObjectMapperFactory
import com.prirero.android.utils.image.ImageLoader
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.util.concurrent.ExecutionException

class BottomNavigationViewModel(
    val dispatcher: CoroutineDispatcher = Dispatchers.IO
) : ViewModel(), BottomNavItem.OnBottomNavigationItemReload {

    data class BadgeEvent(
        val event: Event,
        val position: Int,
        val value: Int = 0 // Default value if Event.Remove
    ) {
        enum class Event {
            Show,
            Remove
        }
    }

    /**
     * A rebuild happens only when the new doc is not equal to the old one, so assigning the same
     * doc again does nothing; assigning null clears the bar and loadData then loads nothing.
     */
    var navDoc: BottomNavDoc? = null
        set(value) {
            if (field != value) {
                field = value
                updateBottomBar()
            }
        }

    @VisibleForTesting
    var _bottomNavItems = MutableLiveData<List<BottomNavItem>>()
    @VisibleForTesting
    var _badge = MutableLiveData<BadgeEvent>()

    val badge: LiveData<BadgeEvent>
        get() = _badge

    val bottomNavItems: LiveData<List<BottomNavItem>>
        get() = _bottomNavItems

    @VisibleForTesting
    fun addMenuBottomNavItemIfMissing(bottomNavItems: MutableList<BottomNavItem>) {
        val prireRoApplication = PrireRoApplication.getInstance()
        // The fallback item is added only when no loaded item already has this id, and it takes
        // the next free position: with three loaded items at positions 0 to 2, the menu item gets
        // position 3.
        if (!bottomNavItems.any { item -> item.id == "spotman_row" }) {
            val navEvent = hashMapOf<String, Any>(
                "method" to "presentNav",
                "params" to hashMapOf("_id" to "nav_spotman")
            )
            val imgUrl =
                PrireRoApi.getEventLocalDatabaseUrl(prireRoApplication.activeEvent) + "/icon.tabbar.more/file.png"
            val moreTitle = TrHelper.getInstance().find("general.more")
            val menu = BottomNavItem(
                id = "spotman_row",
                title = moreTitle,
                imgUrl = imgUrl,
                actions = listOf(navEvent)
            )
            menu.position = bottomNavItems.size
            bottomNavItems.add(menu)
        }
    }

    /**
     * Holds the position of the last selected item rather than a resource id, and is reset to 0
     * whenever the items are cleared.
     */
    private var _selectedItemId = 0

    val selectedItemId: Int
        get() = _selectedItemId

    @VisibleForTesting
    fun pushShowBadge(position: Int, value: Int) {
        _badge.value = BadgeEvent(BadgeEvent.Event.Show, position, value)
    }

    @VisibleForTesting
    fun pushRemoveBadge(position: Int) {
        _badge.value = BadgeEvent(BadgeEvent.Event.Remove, position)
    }

    /**
     * Unregistering must come before clearing, because clearing replaces the list with an empty
     * one and unregisterItems would then find no items to detach.
     */
    fun updateBottomBar() {
        unregisterItems()
        clearBottomNavItems()
        loadData()
    }

    @VisibleForTesting
    fun loadData() {
        navDoc?.sourceLoader?.loadSource(object : SourceConsumer {
            override fun onSourceLoaded(sourceItems: List<Map<String, Any>>) {
                val bottomNavItems = sourceItems.mapIndexed { index, source ->
                    val item = ObjectMapperFactory.getObjectMapper()
                        .convertValue(source, BottomNavItem::class.java)
                    // Each item's position is its index in the source list, which is the value
                    // later sent as the tab index and used for badges.
                    item.position = index
                    item
                }.toMutableList()
                this@BottomNavigationViewModel.onNavItemsLoaded(bottomNavItems)
            }
        })
    }

    fun logWarning(throwable: Throwable, message: String) {
        Timber.w(throwable, message)
    }

    /**
     * Detaches every published item so none of them keeps calling reloadBadge on a cleared view
     * model.
     */
    override fun onCleared() {
        super.onCleared()
        unregisterItems()
    }

    @VisibleForTesting
    fun onNavItemsLoaded(bottomNavItems: MutableList<BottomNavItem>) {
        // Icons are loaded one item after another, and the list is assigned only after every item
        // has its badge and drawable, so observers never see a partly built bar.
        viewModelScope.launch {
            addMenuBottomNavItemIfMissing(bottomNavItems)

            for (navItem in bottomNavItems) {
                navItem.initBadge(this@BottomNavigationViewModel)
                navItem.drawable = loadImage(navItem)
            }

            // Update at once after having initialized the remaining UI elements
            _bottomNavItems.value = bottomNavItems
        }
    }

    @VisibleForTesting
    suspend fun loadImage(navItem: BottomNavItem): Drawable? = withContext(dispatcher) {
        try {
            loadImageSync(navItem.imgUrl)
        } catch (e: Exception) {
            logWarning(e, "Not able to load the following image url ${navItem.imgUrl}")
            null
        }
    }

    @VisibleForTesting
    @Throws(InterruptedException::class, ExecutionException::class)
    fun loadImageSync(imageUrl: String): Drawable? {
        return ImageLoader.loadImageSync(imageUrl, PrireRoApplication.getInstance())
    }

    @VisibleForTesting
    fun clearBottomNavItems() {
        _selectedItemId = 0
        _bottomNavItems.value = emptyList()

        // Nothing is removed when no nav controller or graph is available, and the home
        // destination is always kept in the graph.
        NavigationUtils.retrieveNavController()?.graph?.let { graph ->
            // Remove bottom navigation destinations from the current navigation graph
            // Do not remove home
            for ((_, id) in bottomIndexToIds) {
                if (R.id.fragment_home != id) {
                    NavigationUtils.removeDestination(graph, id)
                }
            }
        }
    }

    internal fun parseColor(color: String): Int? {
        return ThemeHelper.getInstance().parseColor(color)
    }

    /**
     * Get bottom nav item target and run action if exists.
     */
    fun bottomNavigationItemSelected(label: String): Boolean {
        // A null list does not return here, but it still ends in false because the lookup below
        // finds nothing.
        if (_bottomNavItems.value?.isEmpty() == true) {
            return false
        }

        // Items are matched by title, so when two items share a label only the first one is
        // selected.
        val selectedItem = _bottomNavItems.value?.firstOrNull { it.title == label }
        selectedItem?.run {
            executeItemActions(this)
            _selectedItemId = position
            return true
        }
        return false
    }

    @VisibleForTesting
    fun executeItemActions(selectedItem: BottomNavItem) {
        val event = selectedItem.actions
        for (eventMap in event) {
            // Every action map gets the tab index as a string parameter, for example "2" for the
            // item at position 2, and is copied into a new HashMap before the event runs.
            PrireRoFunction.addParam(
                eventMap,
                Pair(BOTTOM_TAB_ITEM_INDEX, selectedItem.position.toString())
            )
            NavEventsUtils.runEvent(HashMap<String, Any?>(eventMap))
        }
    }

    override fun reloadBadge(position: Int, value: Int, displayEmptyBadge: Boolean) {
        // A zero value shows an empty badge only when displayEmptyBadge is set; otherwise zero or
        // negative values remove the badge at that position.
        if ((value > 0) || displayEmptyBadge) {
            pushShowBadge(position, value)
        } else {
            pushRemoveBadge(position)
        }
    }

    @VisibleForTesting
    fun unregisterItems() {
        _bottomNavItems.value?.forEach { navItem -> navItem.unregisterItemReload() }
    }

    companion object {
        /**
         * Constant values used to add param to tab source loaded
         */
        const val BOTTOM_TAB_ITEM_INDEX = "_tab_id"

        /**
         * Bottom tab item index to its destination id
         */
        val bottomIndexToIds = mapOf(
            "0" to R.id.fragment_home,
            "1" to R.id.fragment_bottom_1,
            "2" to R.id.fragment_bottom_2,
            "3" to R.id.fragment_bottom_3,
            "4" to R.id.fragment_bottom_4
        )

        // Latest bottom nav memory info
        var latestBottomNavDoc: NavDoc? = null
        var latestBottomNavId: Int = R.id.fragment_home
    }
}
