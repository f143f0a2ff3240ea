package com.prirero.android.appscripts.core.jscallback.pending

import com.prirero.android.appscripts.core.JsEngine
import org.mozilla.javascript.Function

/**
 * A script function kept by the app to be called later (a button's action, a lock hook, a signal
 * listener). It runs on the script engine's thread.
 */
class AsPendingFunction(private val function: Function) {

    fun trigger(vararg args: Any?) {
        JsEngine.getInstance().call(function, *args)
    }
}
