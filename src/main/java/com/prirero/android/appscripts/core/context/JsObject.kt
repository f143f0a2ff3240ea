package com.prirero.android.appscripts.core.context

import java.io.Serializable

/**
 * A value that the app hands to scripts as it is.
 */
interface JsObject : Serializable
