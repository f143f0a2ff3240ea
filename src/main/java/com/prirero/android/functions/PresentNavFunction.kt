/*
 * Navigates like its parent, but chooses the target and back-stack behaviour from the _tab_id
 * parameter. A known tab id redirects to that bottom-bar destination and adds it to the graph
 * first if it is missing. It then records that destination as the latest bottom-bar screen and
 * clears the stack back to home. Any other case pushes the new screen above the latest bottom-bar
 * screen with slide animations.
 */
package com.prirero.android.functions

import androidx.navigation.NavDirections
import androidx.navigation.NavOptions
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.prirero.android.R
import com.prirero.android.bottombar.BottomNavigationViewModel
import com.prirero.android.models.navdoc.NavDoc
import com.prirero.android.navigation.NavigationUtils

class PresentNavFunction : OpenNavFunction() {

    override fun addTopFragment(
            directions: NavDirections
    ) {
        NavigationUtils.retrieveNavController()?.also { controller ->
            val args = directions.arguments
            var action = directions.actionId
            var navOptions: NavOptions? = null
            var showNavBack = true

            val tab = parameters["_tab_id"]
            if (tab != null && BottomNavigationViewModel.bottomIndexToIds.containsKey(tab)) {

                val graph = controller.graph
                // The tab key was just checked, so the -1 fallback only covers a null value stored
                // under it.
                action = BottomNavigationViewModel.bottomIndexToIds[tab] ?: -1
                (args.getSerializable("nav_doc") as? NavDoc)?.also { currentDoc ->
                    if (graph.findNode(action) == null) {
                        NavigationUtils.addDestination(
                            controller.navigatorProvider,
                            graph,
                            currentDoc.navType,
                            action)
                    }
                    BottomNavigationViewModel.latestBottomNavDoc = currentDoc
                }
                BottomNavigationViewModel.latestBottomNavId = action
                navOptions = NavigationUtils.popToHomeOptions()
                showNavBack = false
            } else {
                navOptions = NavOptions.Builder()
                    .setPopUpTo(BottomNavigationViewModel.latestBottomNavId, false)
                    .setEnterAnim(R.anim.slide_in_left)
                    .setExitAnim(R.anim.slide_out_left)
                    .setPopEnterAnim(R.anim.slide_in_right)
                    .setPopExitAnim(R.anim.slide_out_right)
                    .build()
            }

            args.putBoolean("show_nav_back", showNavBack)
            try {
                controller.navigate(action, args, navOptions)
            } catch (exception: Exception) {
                FirebaseCrashlytics.getInstance().recordException(exception)
            }
        }
    }
}
