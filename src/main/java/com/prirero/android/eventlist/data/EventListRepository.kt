/*
 * Loads, on an RxJava io thread, the invitations of each Me document account that has a token, and
 * posts them as rows together with one merged InvitationResponse. Each account gets its own
 * SignInApi call, so a failing account does not stop the others. A 401 reply marks the account
 * expired, a success clears the mark, and the Me document is saved if any mark changed. Invitation
 * rows are built with EventAdapter's date and time-zone helpers, and the result is posted even
 * after errors.
 */
package com.prirero.android.eventlist.data

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.prirero.android.activation.data.SignInApi
import com.prirero.android.eventlist.adapter.EventAdapter
import com.prirero.android.models.InvitationResponse
import com.prirero.android.models.MeDoc

import io.reactivex.schedulers.Schedulers

import timber.log.Timber

/**
 * Invitations of the signed-in accounts: GET invitations with each account's token
 * ("Authorization: Bearer <token>") replies with an InvitationResponse. A 401 marks the account
 * expired, so the accounts sheet offers to refresh it.
 */
class EventListRepository {

    companion object {
        const val INVITATIONS_ERROR_CODE = 1730
        const val INVITATIONS_ERROR_KEY = "eventslist.invitations.load_failed"
    }

    /**
     * Returns a new LiveData that receives the result later; with no error target, failures show
     * only as missing rows.
     */
    fun fetchInvitationEventsData(): LiveData<EventsData> =
            MutableLiveData<EventsData>().also { loadInvitationEventsData(it, null) }

    /**
     * Posts the invitations of all accounts to target; a failed account posts its error, and the
     * other accounts' invitations still come.
     */
    fun loadInvitationEventsData(target: MutableLiveData<EventsData>, errors: MutableLiveData<TPLError>?) {
        // The work runs off the main thread, so results go out with postValue rather than
        // setValue.
        Schedulers.io().scheduleDirect {
            val response = InvitationResponse()
            val rows = ArrayList<EventRowInfo>()
            try {
                val meDoc = MeDoc.getMeDocSync()
                var expiredChanged = false
                // Accounts with a null or empty token are skipped entirely, and their expired flag
                // is left as it is.
                meDoc.accounts.values.filter { !it.token.isNullOrEmpty() }.forEach { account ->
                    try {
                        val reply = SignInApi.mapper.treeToValue(SignInApi.execute("invitations", null, account.token, null), InvitationResponse::class.java)
                        // Categories merge by id, and the first account's copy wins; if two
                        // accounts both send category X, only the first X is kept.
                        reply.categories.filter { category -> response.categories.none { it.id == category.id } }.forEach { response.categories.add(it) }
                        reply.invitations.forEach { invitation ->
                            if (invitation.username == null) invitation.username = account.id
                            response.invitations.add(invitation)
                            rows.add(rowInfoForInvitation(invitation))
                        }
                        // A successful call clears an earlier expired mark.
                        if (account.expired) {
                            account.expired = false
                            expiredChanged = true
                        }
                    } catch (e: SignInApi.SignInException) {
                        if (e.code == 401) {
                            account.expired = true
                            expiredChanged = true
                        } else {
                            // Any other sign-in error posts the generic error, once per failing
                            // account, and leaves the expired flag unchanged.
                            errors?.postValue(TPLError(INVITATIONS_ERROR_CODE, INVITATIONS_ERROR_KEY))
                        }
                    }
                }
                if (expiredChanged) {
                    // Waits for the save, so it finishes before the result is posted; a save error
                    // goes to the outer catch.
                    meDoc.save().blockingAwait()
                }
            } catch (e: Exception) {
                Timber.w(e)
                errors?.postValue(TPLError(INVITATIONS_ERROR_CODE, INVITATIONS_ERROR_KEY))
            }
            target.postValue(EventsData(rows, response))
        }
    }

    /**
     * Invitation rows are keyed by the invitation code and username and use the same date, zone
     * and stage parsing as event rows.
     */
    private fun rowInfoForInvitation(invitation: com.prirero.android.models.Invitation): EventRowInfo =
            EventRowInfo(EventRowInfo.Type.INVITATION, invitation.code, invitation.username).apply {
                this.invitation = invitation
                title = invitation.title
                subtitle = invitation.subtitle
                eventTimeZone = EventAdapter.timeZone(invitation.timezone)
                eventStart = EventAdapter.dateTime(invitation.start)
                eventEnd = EventAdapter.dateTime(invitation.end)
                stage = EventRowInfo.StageStatus.fromString(invitation.stage)
                categoryId = invitation.categoryId
            }
}
