package com.prirero.android.eventlist.handler

import com.prirero.android.PrireRoApplication
import com.prirero.android.eventlist.data.EventRowInfo
import com.prirero.android.eventlist.data.EventsData
import com.prirero.android.models.MeDoc
import com.prirero.android.tasks.RemoveEventTask

import timber.log.Timber

/**
 * An event installed from an invitation stays on the device only while it is the active event:
 * once another event is open, it is removed, and its invitation installs it again.
 */
object EventListHandlerImpl : EventListHandler {

    override fun purgeInstalledInvitationEvents(listener: EventListHandler.PurgeListener?, invitationEvents: EventsData) {
        val invitedEventIds = invitationEvents.eventsRowInfo
                .filter { it.type == EventRowInfo.Type.INVITATION }
                .mapNotNull { it.invitation?.eventId }
        val activeEvent = PrireRoApplication.getInstance().activeEvent
        try {
            MeDoc.getCachedMeDocument().events.values
                    .filter { it.isInvitation && it != activeEvent && it.eventId in invitedEventIds }
                    .forEach { event ->
                        RemoveEventTask().safelyExecute(event)
                        listener?.onEventPurged(event)
                    }
        } catch (e: Exception) {
            Timber.w(e)
        }
    }
}
