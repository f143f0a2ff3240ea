package com.prirero.android.fragments.sync.data

/**
 * Options of the next sync, set by the screen that opens it.
 */
object SyncParams {

    var isInvitation: Boolean = false
        private set

    var isOpenedFromTheEventList: Boolean = false
        private set

    fun isAnInvitation(isInvitation: Boolean): SyncParams {
        this.isInvitation = isInvitation
        return this
    }

    fun openedFromEventList(openedFromEventList: Boolean): SyncParams {
        isOpenedFromTheEventList = openedFromEventList
        return this
    }
}
