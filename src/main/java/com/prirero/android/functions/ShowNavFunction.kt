/*
 * Returns to the home screen by popping the back stack down to it, keeping home itself, and leaves
 * a breadcrumb naming the _id parameter; errors are only logged.
 */
package com.prirero.android.functions

import androidx.fragment.app.Fragment
import com.prirero.android.R
import com.prirero.android.navigation.NavigationUtils
import com.prirero.android.reporting.ReportingUtils
import timber.log.Timber

class ShowNavFunction : UIPrireRoFunction() {

    override fun execute(fragment: Fragment) {
        try {
            ReportingUtils.leaveBreadcrumb("Going back to ${parameters["_id"] as String?}. Caused by shownav.")

            NavigationUtils.retrieveNavController()?.apply {
                popBackStack(R.id.fragment_home, false)
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }
}
