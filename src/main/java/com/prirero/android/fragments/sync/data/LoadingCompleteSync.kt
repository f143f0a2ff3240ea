package com.prirero.android.fragments.sync.data

/** The event's global documents are loaded: home can open. */
class LoadingCompleteSync : SyncEvent(Type.EVENT_LOADING_COMPLETE)
