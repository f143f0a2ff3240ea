package com.prirero.android.appscripts.core.context

/**
 * Mustache templates, a part of the script's event object; scripts of the sample event use none of its members.
 */
class AsMustache : JsObjectSelfAdapter
