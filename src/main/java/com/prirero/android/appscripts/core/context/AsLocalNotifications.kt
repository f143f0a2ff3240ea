package com.prirero.android.appscripts.core.context

/**
 * Local notifications, a part of the script's event object; scripts of the sample event use none of its members.
 */
class AsLocalNotifications : JsObjectSelfAdapter
