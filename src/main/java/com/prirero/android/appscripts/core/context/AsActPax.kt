/*
 * Keeps the activated person's properties in one static synchronized map that every instance
 * reads. setProperties replaces all of it, and addProperty sets one key.
 */
package com.prirero.android.appscripts.core.context

import java.util.Collections

/**
 * The activated person's document, plus "auth_key", as scripts read it:
 * {@code event.actPax.get("first_name")}.
 */
class AsActPax : JsObjectSelfAdapter {

    fun get(key: String): Any? = properties[key]

    /**
     * Returns a new HashMap, so callers can't change the shared map through it.
     */
    fun getProperties(): Map<String, Any?> = HashMap(properties)

    companion object {
        private val properties: MutableMap<String, Any?> = Collections.synchronizedMap(LinkedHashMap())

        @JvmStatic
        fun setProperties(map: Map<String, Any?>?) {
            properties.clear()
            map?.let { properties.putAll(it) }
        }

        @JvmStatic
        fun addProperty(key: String, value: Any?) {
            properties[key] = value
        }
    }
}
