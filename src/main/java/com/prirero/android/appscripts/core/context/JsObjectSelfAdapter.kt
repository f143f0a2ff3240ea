package com.prirero.android.appscripts.core.context

/**
 * A context object that scripts see directly, with no wrapper of its own: the engine wraps its
 * public members.
 */
interface JsObjectSelfAdapter
