/*
 * Base for functions that act on the UI; addTopFragment pushes a destination onto the current nav
 * controller. If navigation throws, the nav document id from the nav_doc argument, when present,
 * is set as a Crashlytics key before the exception is recorded, so the report shows which document
 * failed.
 */
package com.prirero.android.functions

import androidx.annotation.VisibleForTesting
import androidx.navigation.NavDirections
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.prirero.android.models.navdoc.NavDoc
import com.prirero.android.navigation.NavigationUtils

abstract class UIPrireRoFunction : PrireRoFunction() {

    @VisibleForTesting
    open fun addTopFragment(
        directions: NavDirections
    ) {
        try {
            val controller = NavigationUtils.retrieveNavController()
            controller?.navigate(directions)
        } catch (exception: Exception) {
            val crashlyticsService = FirebaseCrashlytics.getInstance()
            val navDoc = directions.arguments.getSerializable("nav_doc") as? NavDoc
            navDoc?.id?.let { documentId ->
                crashlyticsService.setCustomKey("NavDoc", documentId)
            }

            crashlyticsService.recordException(exception)
        }
    }
}
