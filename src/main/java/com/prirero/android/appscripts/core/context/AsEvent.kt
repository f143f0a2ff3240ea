package com.prirero.android.appscripts.core.context

/**
 * The active event as scripts know it. The app fills the ids when an event loads
 * (SyncViewModel.setAsEvent); "shared" is one object that all scripts share.
 */
class AsEvent : JsObject {

    companion object {
        private const val serialVersionUID = 1L

        var eid: String? = null
        var appeid: String? = null
        var uuid: String? = null
        var pid: String? = null
        var actcode: String? = null
        var shortcode: String? = null
        var shared: Any? = null
    }
}
