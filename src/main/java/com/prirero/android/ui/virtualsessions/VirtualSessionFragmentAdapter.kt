/*
 * Drives a virtual session's tab pager. setupWith() stores the nav doc and session, rebuilds the
 * ordered tab list and notifies the pager; getCount, getItem, getItemId, getItemPosition and
 * getPageTitle all read that list. A web view tab appears only with a nav doc, and the Q&A and
 * viewers tabs only when the session flags them. If building a page throws, an empty fragment is
 * shown instead, so a bad tab never crashes the pager.
 */
package com.prirero.android.ui.virtualsessions

import androidx.annotation.VisibleForTesting
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.prirero.android.fragments.WebViewNavFragment
import com.prirero.android.helpers.TrHelper
import com.prirero.android.models.navdoc.WebViewNavDoc
import com.prirero.android.navigation.NavigationUtils.navDocBundle
import com.prirero.android.ui.empty.EmptyFragment
import com.prirero.android.ui.virtualsessions.model.VirtualSession
import com.prirero.android.ui.virtualsessions.qna.QnaFragment
import com.prirero.android.ui.virtualsessions.viewers.ViewersFragment

import timber.log.Timber

/**
 * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page's fragment reaches RESUMED.
 */
class VirtualSessionFragmentAdapter(fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    // Properties ------------------------------------------------------------------------------------------------------------

    // Created lazily on first use, see getCount() and setupWith()
    private lateinit var tabs: ArrayList<Tabs>

    private var virtualSession: VirtualSession? = null

    private var webViewNavDoc: WebViewNavDoc? = null

    /**
     * There are three Tabs values, so the list never needs to grow.
     */
    private val maxTabSize = 3

    private enum class Tabs(val title: String) { WEB_VIEW("session_detail.title"), QNA("qna.title"), VIEWERS("viewers.title") }


    // Functions -------------------------------------------------------------------------------------------------------------

    @VisibleForTesting
    fun createEmptyFragment(): EmptyFragment {
        return EmptyFragment()
    }

    @VisibleForTesting
    fun createQnaFragment(): QnaFragment {
        val sessionId = virtualSession?.id.orEmpty()

        return QnaFragment.newInstance(sessionId)
    }

    @VisibleForTesting
    fun createViewersFragment(): ViewersFragment {
        val sessionId = virtualSession?.id.orEmpty()

        return ViewersFragment.newInstance(sessionId)
    }

    @VisibleForTesting
    fun createWebViewNavFragment(): WebViewNavFragment {
        return WebViewNavFragment().apply {
            // Only reached for WEB_VIEW, which setupWith adds only when the nav doc is non-null,
            // so the assertion holds there.
            arguments = navDocBundle(webViewNavDoc!!, false, false)
        }
    }

    override fun getCount(): Int {
        // The pager may ask for the count before setupWith runs, and an empty list gives zero
        // pages.
        if (!::tabs.isInitialized) tabs = ArrayList(maxTabSize)

        return tabs.size
    }

    override fun getItem(position: Int): Fragment {
        return try {
            // An out-of-range position or a tab list that is not yet set throws here, and the
            // catch below turns that into an EmptyFragment.
            when (tabs[position]) {
                Tabs.WEB_VIEW -> createWebViewNavFragment()
                Tabs.QNA -> createQnaFragment()
                Tabs.VIEWERS -> createViewersFragment()
            }
        } catch (e: Exception) {
            Timber.e(e)
            createEmptyFragment()
        }
    }

    /**
     * Keyed by tab, not position, so a page whose tab changes gets that tab's fragment.
     */
    override fun getItemId(position: Int): Long = tabs[position].ordinal.toLong()

    override fun getItemPosition(`object`: Any): Int {
        val tab = when (`object`) {
            is WebViewNavFragment -> Tabs.WEB_VIEW
            is QnaFragment -> Tabs.QNA
            is ViewersFragment -> Tabs.VIEWERS
            else -> return POSITION_NONE
        }
        // For example, if setupWith leaves [QNA, VIEWERS], a QnaFragment maps to 0, while a
        // WebViewNavFragment gives -1 and becomes POSITION_NONE so the pager drops it.
        return tabs.indexOf(tab).takeIf { it >= 0 } ?: POSITION_NONE
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return try {
            // The enum titles are translation keys, and a failed lookup gives an empty title.
            TrHelper.getInstance().findBundled(tabs[position].title)
        } catch (e: Exception) {
            Timber.e(e)
            ""
        }
    }

    fun setupWith(navDoc: WebViewNavDoc?, session: VirtualSession?) {
        webViewNavDoc = navDoc
        virtualSession = session

        if (!::tabs.isInitialized) tabs = ArrayList(maxTabSize)

        // Clearing first stops repeated calls from duplicating tabs, and the order is always web
        // view, Q&A, viewers.
        tabs.clear()

        navDoc?.let {
            tabs.add(Tabs.WEB_VIEW)
        }

        session?.let {
            if (it.qna) tabs.add(Tabs.QNA)

            if (it.whoIsWatching) tabs.add(Tabs.VIEWERS)
        }

        // This makes the pager re-query getItemPosition for its existing fragments.
        notifyDataSetChanged()
    }
}
