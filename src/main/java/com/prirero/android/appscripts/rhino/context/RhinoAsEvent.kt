/*
 * Exposes an AsEvent to Rhino scripts by forwarding each annotated member to the default
 * implementation in AsEventCommonAdapter. Rhino's Function is the adapter's type parameter, so
 * functions written in a script can be passed straight in as callbacks. Members marked JSGetter
 * become properties on the script object, and members marked JSFunction become methods scripts can
 * call. createAdaptee supplies the wrapped AsEvent, and sharedCreator hands the common code a
 * NativeObject constructor.
 */
package com.prirero.android.appscripts.rhino.context

import com.prirero.android.appscripts.common.context.AsEventCommonAdapter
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
import com.prirero.android.appscripts.rhino.AsScriptableObject
import java.lang.reflect.InvocationTargetException
import kotlin.reflect.KFunction
import org.mozilla.javascript.Function
import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.annotations.JSFunction
import org.mozilla.javascript.annotations.JSGetter

/**
 * Rhino reaches these members by reflection on their annotations, so the compiler sees no callers
 * and would report them as unused; the suppression silences those warnings.
 */
@Suppress("unused", "UNUSED_PARAMETER")
class RhinoAsEvent :
    AsScriptableObject<AsEvent>(),
    AsEventCommonAdapter<Function> {

    // Getters exposed to scripts as properties of the event object
    @JSGetter
    @Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    override fun getActPax(): JsObjectAdapter<AsActPax>? = super.getActPax()

    /**
     * When the annotation gives no name, Rhino drops the get prefix and lowers the next letter, so
     * getActcode is read in scripts as actcode.
     */
    @JSGetter
    override fun getActcode(): String? = super.getActcode()

    @JSGetter
    override fun getAppeid(): String? = super.getAppeid()

    /**
     * Getters that return nested adapters declare reflection exceptions through Throws, so those
     * exceptions appear in the JVM signature. The plain String and Boolean getters declare none.
     */
    @JSGetter
    @Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    override fun getCaches(): JsObjectAdapter<AsCaches>? = super.getCaches()

    @JSGetter
    @Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    override fun getDatetime(): JsObjectAdapter<AsDatetime>? = super.getDatetime()

    @JSGetter
    @Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    override fun getDb(): JsObjectAdapter<AsDatabase>? = super.getDb()

    @JSGetter
    override fun getEid(): String? = super.getEid()

    @JSGetter
    @Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    override fun getI18n(): JsObjectAdapter<AsInternationalization>? = super.getI18n()

    @JSGetter
    @Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    override fun getInvitations(): JsObjectAdapter<AsEventInvitations>? = super.getInvitations()

    /**
     * By the naming rule above, scripts read this as the property isInOnlineOnlyMode rather than
     * calling a method.
     */
    @JSGetter
    override fun getIsInOnlineOnlyMode(): Boolean = super.getIsInOnlineOnlyMode()

    @JSGetter
    override fun getIsUsingInstantActivation(): Boolean = super.getIsUsingInstantActivation()

    @JSGetter
    @Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    override fun getLocalNotifications(): JsObjectAdapter<AsLocalNotifications>? = super.getLocalNotifications()

    @JSGetter
    @Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    override fun getLock(): JsObjectAdapter<AsLock>? = super.getLock()

    @JSGetter
    @Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    override fun getMustache(): JsObjectAdapter<AsMustache>? = super.getMustache()

    @JSGetter
    @Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    override fun getNode(): JsObjectAdapter<AsNode>? = super.getNode()

    @JSGetter
    override fun getPid(): String? = super.getPid()

    @JSGetter
    @Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    override fun getSettings(): JsObjectAdapter<AsSettings>? = super.getSettings()

    /**
     * It is typed Any rather than as an adapter, so scripts receive the shared value as it is.
     */
    @JSGetter
    override fun getShared(): Any = super.getShared()

    @JSGetter
    override fun getShortcode(): String? = super.getShortcode()

    @JSGetter
    @Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    override fun getUi(): JsObjectAdapter<AsUi>? = super.getUi()

    @JSGetter
    override fun getUuid(): String? = super.getUuid()

    /**
     * JSFunction members are called as methods, so scripts write isParentEventActivated(), while
     * the JSGetter members above are read without parentheses.
     */
    @JSFunction
    override fun isParentEventActivated(): Boolean = super.isParentEventActivated()

    /**
     * This is not an override: it adds a track that scripts can call, taking NativeObject
     * arguments, and forwards to the inherited track.
     */
    @JSFunction
    fun track(message: String?, props: NativeObject?) = super.track(message, props)

    @JSFunction
    override fun addSignalListener(signal: String?, pid: String?, callback: Function?) =
        super.addSignalListener(signal, pid, callback)

    @JSFunction
    override fun removeSignalListener(signal: String?, pid: String?, callback: Function?) =
        super.removeSignalListener(signal, pid, callback)

    @JSFunction
    override fun addSignalEventListener(signal: String?, pid: String?, callback: Function?) =
        super.addSignalEventListener(signal, pid, callback)

    @JSFunction
    override fun removeSignalEventListener(signal: String?, pid: String?, callback: Function?) =
        super.removeSignalEventListener(signal, pid, callback)

    @JSFunction
    override fun openParentEvent(callbackFn: Function?) =
        super.openParentEvent(callbackFn)

    /**
     * The qualified super explicitly picks AsEventCommonAdapter's createAdaptee as the source of
     * the wrapped AsEvent.
     */
    override fun createAdaptee(): AsEvent = super<AsEventCommonAdapter>.createAdaptee()

    /**
     * Like track, this method and the two below it are declared here rather than overridden, take
     * NativeObject arguments from scripts, and forward them to super.
     */
    @JSFunction
    @Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    fun revokeAccess(removalMessage: NativeObject?) {
        super.revokeAccess(removalMessage)
    }

    @JSFunction
    fun sendInAppNotification(name: String?, data: NativeObject?) {
        super.sendInAppNotification(name, data)
    }

    @JSFunction
    fun sendSignal(signal: NativeObject?, callBackFunction: Function?) {
        super.sendSignal(signal, callBackFunction)
    }

    @JSFunction
    override fun replicate(override: Boolean?) = super.replicate(override)

    /**
     * The constructor reference is returned without being called, so each call of the returned
     * function builds a new, empty JavaScript object.
     */
    override fun sharedCreator(): KFunction<NativeObject> = ::NativeObject

    /**
     * Left empty, so the constructor seen by scripts does no setup of its own.
     */
    override fun jsConstructor() {
        // no constructor implementation
    }
}
