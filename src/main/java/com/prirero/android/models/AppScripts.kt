package com.prirero.android.models

import com.prirero.android.PrireRoApplication
import com.prirero.android.R
import java.io.FileNotFoundException
import java.io.IOException

/**
 * The active event's app scripts: the "appscripts" document, whose keys are script paths (for
 * example "event_lock/event_lock_info") and whose values are the scripts' source code.
 */
object AppScripts {

    var sources: MutableMap<String, Any> = mutableMapOf()

    /**
     * Whether this app's brand runs app scripts at all (bool resource app_scripts_enabled).
     */
    fun appScriptsEnabled(): Boolean =
        PrireRoApplication.getInstance().resources.getBoolean(R.bool.app_scripts_enabled)

    @Throws(IOException::class)
    fun getJsSourceCode(jsPath: String?): String =
        sources[jsPath] as? String ?: throw FileNotFoundException("No app script at $jsPath")
}
