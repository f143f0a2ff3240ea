package com.prirero.android.eventlist.handler

import com.prirero.android.eventlist.data.EventsData
import com.prirero.android.models.PrireRoEvent

/**
 * Upkeep of the installed events against the invitations.
 */
interface EventListHandler {

    interface PurgeListener {
        fun onEventPurged(event: PrireRoEvent)
    }

    fun purgeInstalledInvitationEvents(listener: PurgeListener?, invitationEvents: EventsData)
}
