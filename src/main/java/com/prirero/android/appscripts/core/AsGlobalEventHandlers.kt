package com.prirero.android.appscripts.core

import com.prirero.android.models.AppScripts
import timber.log.Timber

/**
 * The event's app scripts that handle app-wide moments, by their fixed paths.
 */
class AsGlobalEventHandlers {

    /**
     * Runs "global/on_unload", if the event has it, before the event is unloaded; waits for it so
     * the engine is not stopped under it.
     */
    fun executeOnUnloadScripts() {
        if (!AppScripts.sources.containsKey(ON_UNLOAD_PATH)) return
        try {
            JsEngine.getInstance().asExecutor.runScriptSynchronously(AppScripts.getJsSourceCode(ON_UNLOAD_PATH), null, ON_UNLOAD_PATH)
        } catch (e: Exception) {
            Timber.e(e, "On-unload script failed")
        }
    }

    companion object {
        private const val ON_UNLOAD_PATH = "global/on_unload"
    }
}
