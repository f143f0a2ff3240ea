package com.prirero.android.fragments.sync.data

/** The sync failed: error code and translation key of the message. */
class ErrorSync(val errorCode: Int, val message: String) : SyncEvent(Type.ERROR)
