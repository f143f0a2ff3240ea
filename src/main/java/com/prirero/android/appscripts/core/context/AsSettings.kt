package com.prirero.android.appscripts.core.context

/**
 * The event's settings, a part of the script's event object; scripts of the sample event use none of its members.
 */
class AsSettings : JsObjectSelfAdapter
