package com.prirero.android.appscripts.core.context

import com.prirero.android.appscripts.core.jscallback.pending.AsPendingFunction
import org.mozilla.javascript.Function

/**
 * The event lock's script hooks: {@code event.lock.onWrongPassword(function (reason) {...})}
 * is called with "wrong_password" each time a wrong code is entered.
 */
class AsLock : JsObjectSelfAdapter {

    fun onWrongPassword(callback: Function?) {
        wrongPasswordPendingFunction = callback?.let { AsPendingFunction(it) }
    }

    companion object {
        @JvmStatic
        var wrongPasswordPendingFunction: AsPendingFunction? = null
            private set
    }
}
