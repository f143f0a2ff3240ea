/*
 * Gives scripts a toast and an alert dialog, both posted to the main thread because scripts call
 * them from the engine's thread. For the alert, each button becomes a Java map. Its script
 * function, if any, is kept as an AsPendingFunction under "appscript_action", and the dialog is
 * built later on the main thread.
 */
package com.prirero.android.appscripts.core.context

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.prirero.android.PrireRoApplication
import com.prirero.android.appscripts.core.JsEngine
import com.prirero.android.appscripts.core.jscallback.pending.AsPendingFunction
import com.prirero.android.fragments.AlertDialogFragment
import org.mozilla.javascript.Function

/**
 * The screen for scripts: a toast, or an alert whose buttons run an action URI ("target") or a
 * script function ("action"):
 * {@code event.ui.alert("Title", "Text", [{title: "OK", action: function () {...}}])}.
 */
class AsUi : JsObjectSelfAdapter {

    fun toast(text: String?) {
        onMainThread { Toast.makeText(PrireRoApplication.getInstance(), text, Toast.LENGTH_LONG).show() }
    }

    fun alert(title: String?, message: String?, buttons: List<*>?) {
        val buttonMaps = buttons?.map { button ->
            @Suppress("UNCHECKED_CAST")
            val map = HashMap(JsEngine.toJava(button) as Map<String, Any?>)
            ((button as? Map<*, *>)?.get("action") as? Function)?.let { map["appscript_action"] = AsPendingFunction(it) }
            // The raw Function is dropped, so the dialog holds only the pending wrapper, which
            // later runs it on the engine's thread.
            map.remove("action")
            map as Map<String, Any>
        }
        onMainThread {
            // Nothing is shown when there is no current activity or it is not a FragmentActivity.
            val activity = PrireRoApplication.getInstance().currentActivity as? FragmentActivity ?: return@onMainThread
            AlertDialogFragment().apply {
                setTitle(title)
                setMessage(message)
                buttonMaps?.let { setButtons(it) }
            }.show(activity.supportFragmentManager, "alert_dialog")
        }
    }

    private fun onMainThread(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post(action)
    }
}
