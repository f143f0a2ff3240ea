/*
 * Shows an EnumNavDoc through an EnumFragmentView and keeps it current as documents change. A
 * delayed reload receiver forwards notifications to onNotify, which rebuilds the views, and passes
 * document changes to onDocumentChanged. For the home nav doc, a change makes EnumNavReloader
 * re-read the doc by id from the active event's database and hand it to both the fragment and the
 * view; other docs only rebuild their views. Reload triggers merge the base set with those of
 * every header and element data source.
 */
package com.prirero.android.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.prirero.android.R
import com.prirero.android.PrireRoApplication
import com.prirero.android.appreload.BaseAppReloadReceiver
import com.prirero.android.appreload.receivers.delayed.DelayedAppReloadReceiver
import com.prirero.android.concurrent.SimpleTask
import com.prirero.android.models.navdoc.EnumNavDoc
import com.prirero.android.services.ReplicationManager
import com.prirero.android.ui.views.EnumFragmentView
import com.prirero.android.utils.ReloadTriggers

class EnumNavFragment : NavFragment<EnumNavDoc, EnumFragmentView>() {
    override fun getAppReloadReceiver(): BaseAppReloadReceiver {
        return object : DelayedAppReloadReceiver() {
            override fun onDocumentChanged(changedDocs: List<HashMap<String, Any>>) {
                this@EnumNavFragment.onDocumentChanged(changedDocs)
            }

            /**
             * The notification payload is ignored; any notification just rebuilds the views.
             */
            override fun onNotificationData(notificationsData: Map<String, ArrayList<HashMap<String, Any>>>?) {
                this@EnumNavFragment.onNotify()
            }

            override fun onNotify() {
                this@EnumNavFragment.onNotify()
            }
        }
    }

    override fun getReloadTriggers(): ReloadTriggers {
        val reloadTriggers = super.getReloadTriggers()
        // Before a navDoc is set, only the base triggers are returned.
        val navDoc = navDoc ?: return reloadTriggers
        for (header in navDoc.headers) {
            val headerDataSource = header.dataSource
            if (headerDataSource != null) {
                reloadTriggers.addAll(headerDataSource.reloadTriggers)
            }
        }
        for (element in navDoc.elements) {
            val elementDataSource = element.dataSource
            if (elementDataSource != null) {
                reloadTriggers.addAll(elementDataSource.reloadTriggers)
            }
        }
        return reloadTriggers
    }

    /**
     * Left empty, since refreshes in this fragment happen through onNotify and onDocumentChanged.
     */
    override fun onReloadTriggered() {}

    protected val isEnumHomeFragment: Boolean
        protected get() {
            val navDoc = navDoc
            // Compared ignoring case, so an id of "NAV_HOME1" also counts; a null id gives false.
            return if (navDoc == null) false else "nav_home1".equals(navDoc.id, ignoreCase = true)
        }

    protected fun onNotify() {
        navView?.setupViews()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        hasToolbar = !isSpotmanFragment()
        val rootView: ViewGroup? = inflateFragmentView(inflater, container, R.layout.fragment_enum_nav) as ViewGroup
        val enumNavView = EnumFragmentView(this, navDoc, rootView).also {
            it.setupViews()
        }
        // Until this runs navView is null, and the ?. calls that refresh views are skipped.
        navView = enumNavView

        return enumNavView.view
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the listener held under the key "syncrow_nav" on the shared replicator status.
        ReplicationManager.replicatorsStatus.removeListener("syncrow_nav")
    }

    /**
     * The changed docs are not inspected: the home doc is re-read from the database, and other
     * docs just rebuild their views.
     */
    protected fun onDocumentChanged(changedDoc: List<HashMap<String, Any>?>?) {
        if (isEnumHomeFragment) {
            EnumNavReloader().execute()
        } else {
            navView?.setupViews()
        }
    }

    protected inner class EnumNavReloader : SimpleTask<Void>() {
        protected var doc: EnumNavDoc? = null

        @Throws(Exception::class)
        override fun doInBackground() {
            // The !! holds only while navDoc stays set after the isEnumHomeFragment check that
            // started this task.
            val docId = navDoc!!.id
            if (docId != null) {
                val application = PrireRoApplication.getInstance()
                val activeEvent = application.activeEvent
                // doc stays null without an id or active event, and onSuccess then keeps the doc shown.
                if (activeEvent != null) doc = activeEvent.eventDatabase[EnumNavDoc::class.java, docId]
            }
        }

        override fun onSuccess() {
            // Nothing is applied when no doc was loaded.
            val doc = doc ?: return
            // The fragment and the view each get the new doc before the views are rebuilt.
            setNavDoc(doc)
            val enumNavFragmentView = navView
            if (enumNavFragmentView != null) {
                enumNavFragmentView.setNavDoc(doc)
                enumNavFragmentView.setupViews()
            }
        }
    }

    companion object {
        protected val TAG = EnumNavFragment::class.java.simpleName
    }
}
