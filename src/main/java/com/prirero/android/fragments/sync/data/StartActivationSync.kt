package com.prirero.android.fragments.sync.data

/** The activation at the node starts. */
class StartActivationSync : SyncEvent(Type.START_ACTIVATION)
