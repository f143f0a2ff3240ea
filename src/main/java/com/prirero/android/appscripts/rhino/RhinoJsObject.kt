package com.prirero.android.appscripts.rhino

import com.prirero.android.appscripts.core.JsObjectAdapter
import org.mozilla.javascript.NativeJavaObject
import org.mozilla.javascript.Scriptable

/**
 * A context object as a script sees it: Rhino's view of the adaptee's public members.
 */
class RhinoJsObject<T : Any>(scope: Scriptable, override val adaptee: T) :
    NativeJavaObject(scope, adaptee, adaptee.javaClass), JsObjectAdapter<T>
