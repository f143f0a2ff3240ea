package com.prirero.android.appscripts.core.context

import com.prirero.android.PrireRoApplication
import com.prirero.android.appscripts.core.JsEngine

/**
 * The active event's database for scripts: read a document by id, create one (it goes to the
 * node with the upstream replication).
 */
class AsDatabase : JsObjectSelfAdapter {

    fun get(id: String): Any? = database()?.getR(Map::class.java, id)?.blockingGet()

    fun create(document: Map<*, *>) {
        @Suppress("UNCHECKED_CAST")
        database()?.create(JsEngine.toJava(document) as MutableMap<String, Any?>)
    }

    private fun database() = PrireRoApplication.getInstance().activeEvent?.eventDatabase
}
