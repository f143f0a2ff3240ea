/*
 * Entry point for running an event's app scripts through the one JsEngine's AsExecutor. Each call
 * loads the source by the info's jsPath via AppScripts. It either queues the script with a
 * callback or waits for its result. The key/value overloads run the script with its params plus
 * one extra entry.
 */
package com.prirero.android.appscripts.core

import com.prirero.android.models.AppScriptInfo
import com.prirero.android.models.AppScripts
import java.io.IOException

/**
 * Runs the event's app scripts by their AppScriptInfo, optionally with one more param.
 */
class AppScriptRunner private constructor() {

    fun runScript(appScriptInfo: AppScriptInfo) {
        getExecutor().runScript(appScriptInfo)
    }

    fun runScript(appScriptInfo: AppScriptInfo, key: String, value: Any?, callBack: OnScriptExecutedCallBack) {
        try {
            val code = AppScripts.getJsSourceCode(appScriptInfo.jsPath)
            getExecutor().runScript(code, paramsWith(appScriptInfo, key, value), appScriptInfo.jsPath, callBack)
        } catch (e: IOException) {
            // A source that can't be loaded goes to the callback as well, so callers handle a
            // single failure path.
            callBack.onErrorResult(e)
        }
    }

    @Throws(IOException::class)
    fun runScriptSynchronously(appScriptInfo: AppScriptInfo): Any? =
        getExecutor().runScriptSynchronously(AppScripts.getJsSourceCode(appScriptInfo.jsPath), appScriptInfo.params, appScriptInfo.jsPath)

    @Throws(IOException::class)
    fun runScriptSynchronously(appScriptInfo: AppScriptInfo, key: String, value: Any?): Any? =
        getExecutor().runScriptSynchronously(
            AppScripts.getJsSourceCode(appScriptInfo.jsPath), paramsWith(appScriptInfo, key, value), appScriptInfo.jsPath)

    /**
     * Copies the info's params into a new map before adding, so the info keeps its own params.
     * Null params count as empty, and an existing key is overwritten: params {a: 1} with key "a"
     * and value 2 give {a: 2}.
     */
    private fun paramsWith(appScriptInfo: AppScriptInfo, key: String, value: Any?): Map<String, Any?> =
        HashMap<String, Any?>(appScriptInfo.params ?: emptyMap()).apply { put(key, value) }

    companion object {
        private val INSTANCE = AppScriptRunner()

        @JvmStatic
        fun getInstance() = INSTANCE

        @JvmStatic
        fun getExecutor(): AsExecutor = JsEngine.getInstance().asExecutor
    }
}
