package com.prirero.android.appscripts.core

import com.prirero.android.models.AppScriptInfo
import com.prirero.android.models.AppScripts
import io.reactivex.Single
import java.io.IOException
import timber.log.Timber

/**
 * Runs app scripts on the script engine's thread, with their params, and reports the result.
 */
class AsExecutor internal constructor(private val engine: JsEngine) {

    /**
     * Runs the script the info names with its params; the outcome is only logged.
     */
    fun runScript(appScriptInfo: AppScriptInfo) {
        val jsPath = appScriptInfo.jsPath
        try {
            runScript(AppScripts.getJsSourceCode(jsPath), appScriptInfo.params, jsPath, EmptyOnScriptExecutedCallback(jsPath))
        } catch (e: IOException) {
            Timber.e(e)
        }
    }

    fun runScript(code: String, args: Map<String, Any?>?, jsPath: String?, callBack: OnScriptExecutedCallBack) {
        engine.submit { cx, scope ->
            val result = try {
                engine.evaluate(cx, scope, code, args, jsPath)
            } catch (e: Exception) {
                callBack.onErrorResult(e)
                return@submit
            }
            callBack.onSuccessResult(result)
        }
    }

    /**
     * The script run as a Single; a script that gives no value emits an empty map.
     */
    fun performScript(code: String, args: Map<String, Any?>?, jsPath: String?): Single<Any> =
        Single.create { emitter ->
            runScript(code, args, jsPath, object : OnScriptExecutedCallBack {
                override fun onSuccessResult(result: Any?) {
                    emitter.onSuccess(result ?: emptyMap<String, Any>())
                }

                override fun onErrorResult(throwable: Throwable) {
                    emitter.tryOnError(throwable)
                }
            })
        }

    /**
     * Runs the script on the engine's thread and waits for its result.
     */
    fun runScriptSynchronously(code: String, args: Map<String, Any?>?, jsPath: String?): Any? =
        engine.runSynchronously { cx, scope -> engine.evaluate(cx, scope, code, args, jsPath) }
}
