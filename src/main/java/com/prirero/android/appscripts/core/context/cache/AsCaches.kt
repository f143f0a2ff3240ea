package com.prirero.android.appscripts.core.context.cache

import com.prirero.android.appscripts.core.context.JsObjectSelfAdapter

/**
 * The event's file caches, a part of the script's event object; scripts of the sample event use
 * none of its members.
 */
class AsCaches : JsObjectSelfAdapter
