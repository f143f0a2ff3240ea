/*
 * Opens a video either as a virtual session screen or as picture-in-picture in the hosting
 * activity, depending on the parameters. An id takes precedence and navigates to the virtual
 * session destination. Otherwise a url starts picture-in-picture with size and analytics values.
 * With neither, the parameters are reported to Crashlytics. Any exception, including one from
 * reading width and height, is logged and recorded rather than thrown.
 */
package com.prirero.android.functions

import androidx.annotation.VisibleForTesting
import androidx.fragment.app.Fragment
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.prirero.android.R
import com.prirero.android.PrireRoActivity
import com.prirero.android.navigation.NavigationUtils
import com.prirero.android.ui.virtualsessions.VirtualSessionNavFragment
import timber.log.Timber

class PictureInPictureFunction : PrireRoFunction() {

    override fun execute(fragment: Fragment?) {
        try {
            val url = parameters["url"] as? String
            val id = parameters["id"] as? String
            // Width and height may be a String or an Int. A missing value, another type or a
            // non-numeric string throws, and the catch below handles it. They are read only on
            // the url path, so the id path needs neither.
            val width by lazy { parameters["width"].let { (it as? String)?.toInt() ?: it as Int } }
            val height by lazy { parameters["height"].let { (it as? String)?.toInt() ?: it as Int } }
            // A value of another type becomes null instead of failing; the map's key and value
            // types are not checked at run time.
            val analyticsParams = parameters["analytic_params"] as? Map<String, Any>

            if (id != null) {
                launchVirtualSessionFragment(id)
            } else if (url != null) {
                // With no fragment, or when its activity is not a PrireRoActivity, the url is
                // dropped without any report.
                if (fragment != null) {
                    (fragment.activity as? PrireRoActivity)
                        ?.startPip(
                            vodId = id,
                            vodUrl = url,
                            vodWidth = width,
                            vodHeight = height,
                            analyticsParams = analyticsParams
                        )
                }
            } else {
                FirebaseCrashlytics.getInstance().recordException(
                    IllegalArgumentException("Impossible to launch picture in picture with these params: $parameters")
                )
            }
        } catch (e: Exception) {
            Timber.e(e)
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    @VisibleForTesting
    fun launchVirtualSessionFragment(liveStreamId: String) {
        // No nav document is passed, so the destination receives only the stream id.
        val params = VirtualSessionNavFragment.virtualSessionArgs(navDoc = null, liveStreamId = liveStreamId)
        NavigationUtils.retrieveNavController()?.apply {
            navigate(R.id.to_fragment_virtual_session, params)
        }
    }
}
