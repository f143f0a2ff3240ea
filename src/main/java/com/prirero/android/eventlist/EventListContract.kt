/*
 * Defines the two sides of the event list screen: a View with its UI operations, and a Presenter
 * that exposes LiveData streams and takes the view's events. The presenter publishes pairs of an
 * EventListAction and its payload on getEventListAction; the view observes them and calls the
 * matching View method. Installed events, invitations and errors each have their own stream, and
 * the ...Received methods take their data back, together with the fragment arguments.
 */
package com.prirero.android.eventlist

import android.os.Bundle

import androidx.lifecycle.LiveData

import com.prirero.android.eventlist.data.EventRowInfo
import com.prirero.android.eventlist.data.EventsData
import com.prirero.android.eventlist.data.TPLError
import com.prirero.android.models.MeDoc
import com.prirero.android.models.PrireRoEvent

/**
 * Contract of the event list. The presenter never holds the view: it posts actions, each with its
 * payload, which the view carries out.
 */
interface EventListContract {

    /**
     * Payloads as the presenter posts them: REFRESH_LIST carries an EventsData, SWITCH_EVENT and
     * REMOVE_EVENT_ROW a PrireRoEvent, INSTALL_INVITATION the invitation code, UPDATE_LAYOUT a
     * Boolean and SHOW_ERROR_DIALOG a TPLError; actions posted without a payload carry null.
     */
    enum class EventListAction {
        REFRESH_LIST, SWITCH_EVENT, SHOW_CURRENT_EVENT, HIDE_REFRESHING_PROGRESS, INSTALL_INVITATION,
        CLEAR_TOOLBAR_NAVIGATION, POP_FRAGMENT, REMOVE_EVENT_ROW, UPDATE_LAYOUT, SHOW_ERROR_DIALOG,
        HIDE_WATERMARK, SHOW_WATERMARK
    }

    interface View {
        fun clearToolbarNavigationIcon()
        fun hideCurrentEvent()
        fun hideRefreshingProgress()
        fun hideWatermark()
        fun installInvitationOrShowLegalRequirements(activationCode: String)
        fun popFragmentEventually()
        fun refreshEventList(eventsData: EventsData)
        fun removeEventRow(eventToRemove: PrireRoEvent)
        fun showCurrentEvent()
        fun showErrorDialog(tplError: TPLError)
        fun showRefreshingProgress()
        fun showWatermark()
        fun switchEvent(rowInfoEvent: PrireRoEvent)
        fun updateLayout(showNoInstance: Boolean)
    }

    interface Presenter {
        fun getEventListAction(): LiveData<Pair<EventListAction, Any?>>
        fun getInstalledEvents(): LiveData<EventsData>
        fun getInvitationsEvents(): LiveData<EventsData>
        fun getEventsDataError(): LiveData<TPLError>
        fun installedEventsDataReceived(eventsData: EventsData, arguments: Bundle?)
        fun invitationEventsDataReceived(eventsData: EventsData, arguments: Bundle?)
        fun eventsDataErrorReceived(tplError: TPLError)
        fun eventItemClicked(eventRowInfo: EventRowInfo)
        fun removeAccountClicked(accountType: MeDoc.AccountType)
        fun removeEventClicked(event: PrireRoEvent)
        /**
         * viewVisible starts loading both lists; viewHidden posts SHOW_WATERMARK only while an
         * event is active.
         */
        fun viewVisible()
        fun viewHidden()
    }
}
