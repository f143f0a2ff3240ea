package com.prirero.android.appscripts.core.context

/**
 * Time for scripts: {@code event.datetime.now()} in milliseconds since the epoch.
 */
class AsDatetime : JsObjectSelfAdapter {

    fun now(): Double = System.currentTimeMillis().toDouble()
}
