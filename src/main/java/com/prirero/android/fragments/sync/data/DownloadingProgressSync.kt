package com.prirero.android.fragments.sync.data

/** Replication progress: current of total documents. */
class DownloadingProgressSync(val current: Int, val total: Int) : SyncEvent(Type.DOWNLOADING_PROGRESS)
