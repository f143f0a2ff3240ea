package com.prirero.android.fragments.sync.data

/** Indexing progress: current of total views. */
class ProcessingProgressSync(val current: Int?, val total: Int?) : SyncEvent(Type.PROCESSING_PROGRESS)
