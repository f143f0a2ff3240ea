/*
 * Supplies default bodies for the members a script's event object exposes, so each engine's class
 * only adds annotations and delegates. Sub-object getters wrap a freshly made As* object through
 * JsEngine. The id and code getters read AsEvent's static fields, while the mode flags and the
 * parent lookup read the application's active event and MeDoc's cached events. Signal methods
 * register with the WebSocketManager singleton, navigation and event removal are posted to the
 * main looper, and in-app notices go out as local broadcasts for the appreload receivers.
 */
package com.prirero.android.appscripts.common.context

import com.prirero.android.PrireRoApplication
import com.prirero.android.appscripts.core.JsEngine
import com.prirero.android.appscripts.core.JsObjectAdapter
import com.prirero.android.appscripts.core.context.AsActPax
import com.prirero.android.appscripts.core.context.AsDatabase
import com.prirero.android.appscripts.core.context.AsDatetime
import com.prirero.android.appscripts.core.context.AsEvent
import com.prirero.android.appscripts.core.context.AsEventInvitations
import com.prirero.android.appscripts.core.context.AsInternationalization
import com.prirero.android.appscripts.core.context.AsLocalNotifications
import com.prirero.android.appscripts.core.context.AsLock
import com.prirero.android.appscripts.core.context.AsMustache
import com.prirero.android.appscripts.core.context.AsNode
import com.prirero.android.appscripts.core.context.AsSettings
import com.prirero.android.appscripts.core.context.AsUi
import com.prirero.android.appscripts.core.context.cache.AsCaches
import com.prirero.android.appscripts.core.jscallback.pending.AsPendingFunction
import com.prirero.android.fragments.sync.SyncFragment
import com.prirero.android.models.MeDoc
import com.prirero.android.models.PrireRoEvent
import com.prirero.android.navigation.NavigationUtils
import com.prirero.android.services.ReplicationManager
import com.prirero.android.utils.analytics.AnalyticManager
import com.prirero.android.utils.analytics.events.TimedEvent
import com.prirero.android.utils.analytics.properties.AnalyticEventProperty
import com.prirero.android.utils.websockets.WebSocketManager
import java.lang.reflect.InvocationTargetException
import kotlin.reflect.KFunction
import org.mozilla.javascript.Function

/**
 * What a script's "event" object does, for any engine; F is the engine's function type. An
 * engine's class adds its annotations and calls these bodies.
 */
interface AsEventCommonAdapter<F> {

    @Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    fun getActPax(): JsObjectAdapter<AsActPax>? = JsEngine.getInstance().adapt(AsActPax())

    @Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    fun getCaches(): JsObjectAdapter<AsCaches>? = JsEngine.getInstance().adapt(AsCaches())

    @Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    fun getDatetime(): JsObjectAdapter<AsDatetime>? = JsEngine.getInstance().adapt(AsDatetime())

    @Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    fun getDb(): JsObjectAdapter<AsDatabase>? = JsEngine.getInstance().adapt(AsDatabase())

    @Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    fun getI18n(): JsObjectAdapter<AsInternationalization>? = JsEngine.getInstance().adapt(AsInternationalization())

    @Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    fun getInvitations(): JsObjectAdapter<AsEventInvitations>? = JsEngine.getInstance().adapt(AsEventInvitations())

    @Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    fun getLocalNotifications(): JsObjectAdapter<AsLocalNotifications>? = JsEngine.getInstance().adapt(AsLocalNotifications())

    @Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    fun getLock(): JsObjectAdapter<AsLock>? = JsEngine.getInstance().adapt(AsLock())

    @Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    fun getMustache(): JsObjectAdapter<AsMustache>? = JsEngine.getInstance().adapt(AsMustache())

    @Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    fun getNode(): JsObjectAdapter<AsNode>? = JsEngine.getInstance().adapt(AsNode())

    @Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    fun getSettings(): JsObjectAdapter<AsSettings>? = JsEngine.getInstance().adapt(AsSettings())

    @Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    fun getUi(): JsObjectAdapter<AsUi>? = JsEngine.getInstance().adapt(AsUi())

    /**
     * These values come from AsEvent's shared static fields, not from the active event.
     */
    fun getActcode(): String? = AsEvent.actcode

    fun getAppeid(): String? = AsEvent.appeid

    fun getEid(): String? = AsEvent.eid

    fun getPid(): String? = AsEvent.pid

    fun getShortcode(): String? = AsEvent.shortcode

    fun getUuid(): String? = AsEvent.uuid

    /**
     * False when no event is active.
     */
    fun getIsInOnlineOnlyMode(): Boolean = activeEvent()?.isOnlineOnly == true

    fun getIsUsingInstantActivation(): Boolean = activeEvent()?.isInstantActivationAllowed == true

    /**
     * One object for all scripts of the process, made by sharedCreator on first use.
     */
    fun getShared(): Any = AsEvent.shared ?: sharedCreator().call().also { AsEvent.shared = it }

    /**
     * True only when the active event names a parent and that id is among the cached MeDoc events.
     */
    fun isParentEventActivated(): Boolean = parentEvent() != null

    /**
     * The callback gets each signal of that type that the node sends; pid tells apart listeners
     * of one type.
     */
    fun addSignalListener(signal: String?, pid: String?, callback: F?) {
        // Without a signal name or a callback nothing is registered.
        if (signal == null || callback == null) return
        // The callback must be a Rhino Function, otherwise the cast throws ClassCastException.
        // Each received signal map is passed to the wrapper's trigger.
        val function = AsPendingFunction(callback as Function)
        // The listener is registered under the id from signalListenerId, so a second add with the
        // same signal and pid uses the same id.
        WebSocketManager.getInstance().addAppWebSocketListener(object : WebSocketManager.AppWebSocketListener(signalListenerId(signal, pid), signal) {
            override fun onSignalReceived(signal: Map<Any?, Any?>?) {
                function.trigger(signal)
            }
        })
    }

    fun removeSignalListener(signal: String?, pid: String?, callback: F?) {
        if (signal == null) return
        // Builds a listener with the same id and signal that addSignalListener used for this pair;
        // the callback argument is not used here.
        WebSocketManager.getInstance().removeAppWebSocketListener(WebSocketManager.AppWebSocketListener(signalListenerId(signal, pid), signal))
    }

    /**
     * Signal events are the socket's own (e.g. "reconnected"); pid is the path of the app script
     * that is run again, with eventType set, when one happens.
     */
    fun addSignalEventListener(signal: String?, pid: String?, callback: F?) {
        // Only signal and pid are passed to WebSocketManager; the callback argument is not used.
        WebSocketManager.getInstance().addSignalEventListener(signal, pid)
    }

    fun removeSignalEventListener(signal: String?, pid: String?, callback: F?) {
        WebSocketManager.getInstance().removeSignalEventListener(signal, pid)
    }

    /**
     * Switches to the parent event when it is activated on this device; the callback gets
     * whether it was.
     */
    fun openParentEvent(callbackFn: F?) {
        // parentEvent() is read once, so the navigation and the callback value agree. The callback
        // fires with true or false right after posting, before the navigation has run.
        val parent = parentEvent()
        if (parent != null) {
            // NavController calls are posted to the main thread; if no controller is found,
            // nothing navigates.
            onMainThread {
                NavigationUtils.retrieveNavController()?.navigate(SyncFragment.syncFragmentDirections(parent, null, null, null))
            }
        }
        (callbackFn as? Function)?.let { AsPendingFunction(it).trigger(parent != null) }
    }

    fun replicate(override: Boolean?) {
        ReplicationManager.flushReplications()
    }

    fun createAdaptee(): AsEvent = AsEvent()

    /**
     * Implementations supply the factory for the shared object. getShared calls it with no
     * arguments, so it must take none or call() throws.
     */
    fun sharedCreator(): KFunction<Any>

    /**
     * Sends an analytics event of that name with the given properties.
     */
    fun track(message: String?, props: Map<*, *>?) {
        if (message == null) return
        val event = TimedEvent(message)
        // Keys are turned into strings and values into Java objects with JsEngine.toJava; a null
        // props map gives an event with no properties.
        event.property = AnalyticEventProperty().apply { props?.forEach { (k, v) -> put(k.toString(), JsEngine.toJava(v)) } }
        AnalyticManager.getInstance().add(event)
    }

    fun revokeAccess(removalMessage: Map<*, *>?) {
        // With no active event nothing is removed; otherwise the removal task runs on the main
        // thread.
        activeEvent()?.let { event ->
            onMainThread { com.prirero.android.tasks.RemoveEventTask.RemoveEventAndResetUiTask().safelyExecute(event) }
        }
    }

    fun sendInAppNotification(name: String?, data: Map<*, *>?) {
        if (name == null) return
        // The action is InAppNotificationIntent's prefix plus the name, so the broadcast reaches
        // receivers whose AppReloadFilter lists that notice. The data goes under "data", the same
        // key as EXTRA_DATA, only when it converts to a map. Otherwise the broadcast is a plain
        // notice, which DelayedAppReloadReceiver counts toward onNotify alone.
        val intent = com.prirero.android.appreload.intents.InAppNotificationIntent(name)
        (JsEngine.toJava(data) as? Map<*, *>)?.let { intent.putExtra("data", HashMap(it)) }
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(PrireRoApplication.getInstance()).sendBroadcast(intent)
    }

    /**
     * Sends the signal over the node's socket; the callback gets null, or the error message.
     */
    fun sendSignal(signal: Map<*, *>?, callBackFunction: F?) {
        val error = try {
            // A null or non-map signal is sent as an empty map. Only IllegalStateException becomes
            // the callback's error message; other exceptions propagate to the caller.
            WebSocketManager.getInstance().sendSignal(JsEngine.toJava(signal) as? Map<*, *> ?: emptyMap<String, Any>())
            null
        } catch (e: IllegalStateException) {
            e.message
        }
        (callBackFunction as? Function)?.let { AsPendingFunction(it).trigger(error) }
    }

    private fun activeEvent(): PrireRoEvent? = PrireRoApplication.getInstance().activeEvent

    private fun parentEvent(): PrireRoEvent? {
        val parentId = activeEvent()?.parentEvent ?: return null
        return try {
            // Any failure reading the cached MeDoc document is treated as no parent.
            MeDoc.getCachedMeDocument().events.values.firstOrNull { it.eventId == parentId }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Signal "vote" with pid "p1" gives "appscript_vote_p1"; a null pid gives
     * "appscript_vote_null".
     */
    private fun signalListenerId(signal: String, pid: String?) = "appscript_${signal}_$pid"

    private fun onMainThread(action: () -> Unit) {
        // Always posted, even from the main thread, so the action runs after the current call
        // returns.
        android.os.Handler(android.os.Looper.getMainLooper()).post(action)
    }
}
