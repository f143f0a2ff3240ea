/*
 * Serves the event list screen as a ViewModel. It loads installed events from the Me document and
 * invitations through EventListRepository, keeps the latest of each, and posts actions for the
 * view to carry out. viewVisible starts both loads into LiveData streams; the ...Received methods
 * store each result and call publish, which merges them into one list and posts REFRESH_LIST and
 * UPDATE_LAYOUT. Removing an account or an event edits the stored rows and posts again. The Me
 * document subscriptions are held in one CompositeDisposable.
 */
package com.prirero.android.eventlist

import android.os.Bundle

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.prirero.android.PrireRoApplication
import com.prirero.android.eventlist.EventListContract.EventListAction
import com.prirero.android.eventlist.adapter.EventAdapter
import com.prirero.android.eventlist.data.EventListRepository
import com.prirero.android.eventlist.data.EventRowInfo
import com.prirero.android.eventlist.data.EventsData
import com.prirero.android.eventlist.data.TPLError
import com.prirero.android.models.MeDoc
import com.prirero.android.models.PrireRoEvent
import com.prirero.android.tasks.RemoveEventTask

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import timber.log.Timber

/**
 * Event list presenter: the installed events (from the Me document) and the accounts'
 * invitations, merged into one list, and the actions the view carries out.
 */
class EventListPresenter : ViewModel(), EventListContract.Presenter {

    private val repository = EventListRepository()
    /**
     * A SingleLiveEvent, so each action reaches the view once and a re-subscribed view does not
     * run it again. post sets the value with setValue, so it has to be called on the main thread.
     */
    private val actions = SingleLiveEvent<Pair<EventListAction, Any?>>()
    private val installedEvents = MutableLiveData<EventsData>()
    private val invitationsEvents = MutableLiveData<EventsData>()
    private val eventsDataError = MutableLiveData<TPLError>()
    private val disposables = CompositeDisposable()

    /**
     * The latest installed rows and invitations, kept so publish can merge whichever one arrives
     * with the other's last value. Both start empty, so an early publish shows only what has come
     * so far.
     */
    private var installedRows: List<EventRowInfo> = emptyList()
    private var invitations = EventsData(emptyList())
    /**
     * Read from the fragment arguments in installedEventsDataReceived; it stays true when there
     * are no arguments or no SHOW_BACK_ICON key.
     */
    private var showBackIcon = true

    override fun getEventListAction(): LiveData<Pair<EventListAction, Any?>> = actions

    override fun getInstalledEvents(): LiveData<EventsData> = installedEvents

    override fun getInvitationsEvents(): LiveData<EventsData> = invitationsEvents

    override fun getEventsDataError(): LiveData<TPLError> = eventsDataError

    private fun post(action: EventListAction, payload: Any? = null) {
        actions.value = Pair(action, payload)
    }

    private fun loadInstalledEvents() {
        // Builds a row for each event in the Me document, dropping the nulls that
        // preCalculateRowInfoForEvent returns for null events, then sets installedEvents on the
        // main thread.
        disposables.add(MeDoc.get().map { meDoc -> EventsData(meDoc.events.values.mapNotNull { EventAdapter.preCalculateRowInfoForEvent(it) }) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ installedEvents.value = it }, { error ->
                    Timber.w(error)
                    // A failed read reports on the same error stream, with the invitations' error
                    // code but the generic operation_failed key.
                    eventsDataError.value = TPLError(EventListRepository.INVITATIONS_ERROR_CODE, "general.operation_failed")
                }))
    }

    override fun installedEventsDataReceived(eventsData: EventsData, arguments: Bundle?) {
        showBackIcon = arguments?.getBoolean(EventListFragment.SHOW_BACK_ICON, true) ?: true
        installedRows = eventsData.eventsRowInfo
        publish()
    }

    override fun invitationEventsDataReceived(eventsData: EventsData, arguments: Bundle?) {
        invitations = eventsData
        publish()
        // Only the arrival of invitations, or an error, posts HIDE_REFRESHING_PROGRESS; installed
        // events never do.
        post(EventListAction.HIDE_REFRESHING_PROGRESS)
    }

    /**
     * Invitations to an event that is installed already show as that event only.
     */
    private fun publish() {
        // IDs of the installed events; a row with no event adds no ID.
        val installedIds = installedRows.mapNotNull { it.event?.eventId }.toSet()
        // Installed rows come first, then the invitations to events that are not installed. For
        // example, installed A and B with invitations to B and C give A, B, C.
        val rows = installedRows + invitations.eventsRowInfo.filter { it.invitation?.eventId !in installedIds }
        post(EventListAction.REFRESH_LIST, EventsData(rows, invitations.invitationResponse))
        // The payload (showNoInstance) is true only when there are no rows and no active event; an
        // empty list while an event is active gives false.
        post(EventListAction.UPDATE_LAYOUT, rows.isEmpty() && PrireRoApplication.getInstance().activeEvent == null)
    }

    override fun eventsDataErrorReceived(tplError: TPLError) {
        post(EventListAction.HIDE_REFRESHING_PROGRESS)
        post(EventListAction.SHOW_ERROR_DIALOG, tplError)
    }

    override fun eventItemClicked(eventRowInfo: EventRowInfo) {
        // HEADER rows and any other type post nothing, and so does an invitation row without a
        // code.
        when (eventRowInfo.type) {
            EventRowInfo.Type.EVENT -> post(EventListAction.SWITCH_EVENT, eventRowInfo.event)
            EventRowInfo.Type.INVITATION -> eventRowInfo.invitation?.code?.let { post(EventListAction.INSTALL_INVITATION, it) }
            else -> Unit
        }
    }

    /**
     * The account leaves the Me document; its invitations leave the list.
     */
    override fun removeAccountClicked(accountType: MeDoc.AccountType) {
        // Removes the account from the Me document and saves it. Only after the save completes are
        // that account's invitations dropped and the list republished; a failure is only logged,
        // and the list stays as it was.
        disposables.add(MeDoc.get().flatMapCompletable { meDoc ->
            meDoc.accounts.remove(accountType.id)
            meDoc.save()
        }.observeOn(AndroidSchedulers.mainThread()).subscribe({
            // Invitations are matched by username, which the repository fills with the account id
            // when the reply leaves it empty.
            invitations = EventsData(invitations.eventsRowInfo.filter { it.invitation?.username != accountType.id }, invitations.invitationResponse)
            publish()
        }, { Timber.w(it) }))
    }

    override fun removeEventClicked(event: PrireRoEvent) {
        // The task does the removal. This subclass runs the inherited success handling first and
        // then updates the list.
        object : RemoveEventTask.RemoveEventAndClearUiTask() {
            override fun onSuccess(isActiveEvent: Boolean?) {
                super.onSuccess(isActiveEvent)
                // The row is dropped from the stored rows as well, so a later publish does not
                // bring it back.
                installedRows = installedRows.filter { it.event != event }
                post(EventListAction.REMOVE_EVENT_ROW, event)
                if (isActiveEvent == true) {
                    post(EventListAction.SHOW_CURRENT_EVENT)
                    post(EventListAction.CLEAR_TOOLBAR_NAVIGATION)
                }
                // Unlike publish, this counts every stored invitation, including invitations that
                // publish hides because their event is installed.
                post(EventListAction.UPDATE_LAYOUT, installedRows.isEmpty() && invitations.eventsRowInfo.isEmpty()
                        && PrireRoApplication.getInstance().activeEvent == null)
            }
        }.safelyExecute(event)
    }

    override fun viewVisible() {
        post(EventListAction.HIDE_WATERMARK)
        post(EventListAction.SHOW_CURRENT_EVENT)
        if (!showBackIcon || PrireRoApplication.getInstance().activeEvent == null) {
            post(EventListAction.CLEAR_TOOLBAR_NAVIGATION)
        }
        // Both loads run on every viewVisible, so returning to the screen refreshes installed
        // events and invitations alike.
        loadInstalledEvents()
        repository.loadInvitationEventsData(invitationsEvents, eventsDataError)
    }

    override fun viewHidden() {
        if (PrireRoApplication.getInstance().activeEvent != null) {
            post(EventListAction.SHOW_WATERMARK)
        }
    }

    /**
     * Disposing the Me document subscriptions stops their callbacks from setting LiveData after
     * the ViewModel is cleared.
     */
    override fun onCleared() {
        disposables.clear()
    }
}
