package com.prirero.android.appscripts.rhino

import com.prirero.android.appscripts.core.JsObjectAdapter
import org.mozilla.javascript.ScriptableObject

/**
 * Base of the host objects that Rhino defines from a class (ScriptableObject.defineClass): the
 * annotated members of the subclass are what scripts see, and they act on the adaptee.
 */
abstract class AsScriptableObject<T> : ScriptableObject(), JsObjectAdapter<T> {

    override val adaptee: T by lazy { createAdaptee() }

    abstract fun createAdaptee(): T

    /**
     * The JS constructor that defineClass looks for by name.
     */
    abstract fun jsConstructor()

    override fun getClassName(): String = javaClass.simpleName
}
