package com.prirero.android.fragments.sync.data

/** The event is active and its data starts loading. */
class EventLoadingSync : SyncEvent(Type.EVENT_LOADING)
