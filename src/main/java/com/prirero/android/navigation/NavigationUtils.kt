/*
 * Builds and edits Jetpack Navigation pieces at run time: it finds the current activity's
 * controller, swaps fragment destinations in a graph, and packs a NavDoc with display flags into
 * argument bundles. addHomeDestination uses removeDestination and then addDestination so the home
 * slot is replaced rather than stacked, and it registers the to_fragment_home action that
 * homeDirections later names. navDocBundle is the one source of argument keys for both direction
 * builders, so fragments reading "nav_doc", "with_toolbar" and the other keys depend on these
 * exact strings.
 */
package com.prirero.android.navigation

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.navigation.NavAction
import androidx.navigation.NavController
import androidx.navigation.NavDirections
import androidx.navigation.NavGraph
import androidx.navigation.NavOptions
import androidx.navigation.NavigatorProvider
import androidx.navigation.fragment.FragmentNavigator
import com.prirero.android.NavDirectionsType
import com.prirero.android.R
import com.prirero.android.PrireRoActivity
import com.prirero.android.PrireRoApplication
import com.prirero.android.models.navdoc.NavDoc

/**
 * Navigation helpers: the activity's nav controller, run-time destinations and the directions of
 * nav docs.
 */
object NavigationUtils {

/**
 * Null when no activity is current or the current one is not a PrireRoActivity, so callers must
 * handle a missing controller.
 */
@JvmStatic
fun retrieveNavController(): NavController? {
    val application = PrireRoApplication.getInstance()
    val currentActivity = application.getCurrentActivity()
    if (currentActivity is PrireRoActivity) {
        return currentActivity.navController
    }
    return null
}

/**
 * The fragment class comes from the type's fragmentName; nothing already in the graph is cleared
 * here, so a caller replacing an id removes the old node first, as addHomeDestination does.
 */
@JvmStatic
fun addDestination(
        navigatorProvider: NavigatorProvider,
        graph: NavGraph,
        type: NavDirectionsType,
        destinationId: Int
) {
    val destination = FragmentNavigator.Destination(navigatorProvider)
    destination.id = destinationId
    destination.className = type.fragmentName
    graph.addDestination(destination)
}

@JvmStatic
fun removeDestination(graph: NavGraph, destinationId: Int) {
    // When no node has this id, findNode gives null and the graph is left unchanged.
    val destination = graph.findNode(destinationId)
    if (destination != null) {
        graph.remove(destination)
    }
}

@JvmStatic
fun addHomeDestination(navigatorProvider: NavigatorProvider, graph: NavGraph, navDoc: NavDoc) {
    // The old home is removed, the new one added and only then made the start destination, so the
    // start id always points at the fragment for this navDoc's type.
    removeDestination(graph, R.id.fragment_home)
    addDestination(navigatorProvider, graph, navDoc.navType, R.id.fragment_home)
    graph.startDestination = R.id.fragment_home

    // The action's default arguments come from navDocBundle with its defaults, so show_nav_back is
    // true unless the caller passes other arguments.
    graph.putAction(R.id.to_fragment_home, NavAction(
            R.id.fragment_home,
            NavOptions.Builder()
                    .setEnterAnim(R.anim.fade_in)
                    .setExitAnim(R.anim.fade_out)
                    .setPopEnterAnim(R.anim.fade_in)
                    .setPopExitAnim(R.anim.fade_out)
                    .build(),
            navDocBundle(navDoc)
    ))
}

@JvmStatic
fun homeDirections(navDoc: NavDoc): NavDirections {
    return object : NavDirections {
        /**
         * The bundle is built once, when the directions object is created; NavController lets
         * passed arguments override the action's defaults, so this hides the back icon that the
         * action's default bundle would show.
         */
        val bundle = navDocBundle(navDoc, isBeforeStart = false, fragmentWithToolbar = true, hasNavIcon = false)

        override fun getActionId(): Int {
            return R.id.to_fragment_home
        }

        override fun getArguments(): Bundle {
            return bundle
        }
    }
}

@JvmStatic
@JvmOverloads
fun navDocBundle(
        navDoc: NavDoc,
        isBeforeStart: Boolean = false,
        fragmentWithToolbar: Boolean = true,
        hasNavIcon: Boolean = true
): Bundle {
    // For example, a fullscreen navDoc with the default flags gives is_before_start false,
    // with_toolbar true, fullscreen true and show_nav_back true.
    return bundleOf(
            "nav_doc" to navDoc,
            "is_before_start" to isBeforeStart,
            "with_toolbar" to fragmentWithToolbar,
            "fullscreen" to navDoc.isFullscreen,
            "show_nav_back" to hasNavIcon
    )
}

@JvmStatic
@JvmOverloads
fun navDocDirections(
        navDoc: NavDoc,
        isBeforeStart: Boolean = false,
        fragmentWithToolbar: Boolean = true
): NavDirections {
    return object : NavDirections {
        val navType = navDoc.navType
        val bundle = navDocBundle(navDoc, isBeforeStart, fragmentWithToolbar)
        /**
         * The id comes from the type's fragmentDestination, so the current graph must hold an
         * action or destination with that id for navigate to resolve it.
         */
        override fun getActionId() = navType.fragmentDestination
        override fun getArguments() = bundle
    }
}

@JvmStatic
fun popToHomeOptions(): NavOptions {
    // Inclusive is false, so entries above fragment_home are popped while fragment_home itself
    // stays on the stack.
    return NavOptions.Builder()
            .setPopUpTo(R.id.fragment_home, false)
            .setEnterAnim(R.anim.fade_in)
            .setExitAnim(R.anim.fade_out)
            .setPopEnterAnim(R.anim.fade_in)
            .setPopExitAnim(R.anim.fade_out)
            .build()
}

@JvmStatic
fun popToNavRootOptions(): NavOptions {
    // Inclusive is true, so the nav_graph entry itself is popped too, which empties this graph's
    // back stack before the next destination opens.
    return NavOptions.Builder()
            .setPopUpTo(R.id.nav_graph, true)
            .build()
}
}
