package com.prirero.android.appscripts.core

/**
 * What a script sees of a context object (the adaptee): the engine's wrapper around it.
 */
interface JsObjectAdapter<T> {
    val adaptee: T
}
