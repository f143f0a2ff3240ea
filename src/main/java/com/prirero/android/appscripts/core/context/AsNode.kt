package com.prirero.android.appscripts.core.context

import com.prirero.android.PrireRoApplication
import com.prirero.android.api.PrireRoApi

/**
 * The event's node as scripts see it: its event API URL and database id. A node move
 * (DirectoryServiceTask) sets new values; until then those of the active event apply.
 */
class AsNode : JsObjectSelfAdapter {

    fun getApiUrl(): String? =
        nodeApiEventUrl ?: PrireRoApplication.getInstance().activeEvent?.let { PrireRoApi.getNodeApiEventUrl(it) }

    fun getDbUuid(): String? =
        nodeDbUuid ?: PrireRoApplication.getInstance().activeEvent?.nodeDbUuid

    companion object {
        private var nodeApiEventUrl: String? = null
        private var nodeDbUuid: String? = null

        @JvmStatic
        fun setNodeInfo(nodeApiEventUrl: String?, nodeDbUuid: String?) {
            this.nodeApiEventUrl = nodeApiEventUrl
            this.nodeDbUuid = nodeDbUuid
        }
    }
}
