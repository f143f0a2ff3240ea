package com.prirero.android.eventlist.data

import com.prirero.android.models.InvitationResponse

/**
 * Rows of the event list with the invitation categories that group them.
 */
data class EventsData(val eventsRowInfo: List<EventRowInfo>, val invitationResponse: InvitationResponse = InvitationResponse())
