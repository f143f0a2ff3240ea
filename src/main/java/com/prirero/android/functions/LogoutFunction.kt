/*
 * Logs the user out of the active event by removing it through a task that also resets the UI. If
 * that event was an invitation and a fragment is given, it revokes the invitation token of each
 * cached account that has one. The event list opens after the first successful revoke. The
 * invitation flag is read before removal, so the check does not depend on what removal leaves
 * behind. A non-invitation event, or a call with no fragment, only gets the removal.
 */
package com.prirero.android.functions

import androidx.annotation.VisibleForTesting
import androidx.fragment.app.Fragment
import com.prirero.android.PrireRoApplication
import com.prirero.android.eventlist.EventListFragment
import com.prirero.android.fragments.accounts.AccountsContract
import com.prirero.android.fragments.accounts.AccountsPresenter
import com.prirero.android.models.MeDoc
import com.prirero.android.models.PrireRoEvent
import com.prirero.android.navigation.NavigationUtils
import com.prirero.android.tasks.RemoveEventTask
import timber.log.Timber

class LogoutFunction : PrireRoFunction() {

    @VisibleForTesting
    fun removeActiveEvent() {

        // Nothing runs when there is no active event, but the task is created either way.
        getRemoveEventTask().apply {
            getActiveEvent()?.also {
                safelyExecute(it)
            }
        }
    }

    @VisibleForTesting
    fun getRemoveEventTask(): RemoveEventTask.RemoveEventAndResetUiTask =
            RemoveEventTask.RemoveEventAndResetUiTask()

    @VisibleForTesting
    fun getActiveEvent(): PrireRoEvent? {
        return PrireRoApplication.getInstance().activeEvent
    }

    @VisibleForTesting
    fun showEventList() {
        NavigationUtils.retrieveNavController()?.apply {
            val args = EventListFragment.eventListDirection()
            if (parameters != null) {
                // The parameters are copied into a LinkedHashMap, so the navigation arguments get
                // a serializable map that keeps key order.
                args.arguments.putSerializable("params", LinkedHashMap(parameters))
            }
            navigate(args)
        }
    }

    override fun execute(fragment: Fragment?) {
        // check if we're trying to access an invitation first.
        val activeEvent = getActiveEvent()
        val wasInvitation = activeEvent?.isInvitation == true

        removeActiveEvent()

        if (wasInvitation && fragment != null) {

            // The presenter is tied to the fragment's view lifecycle, so the fragment's view must
            // exist when execute is called.
            val lifecycleOwner = fragment.viewLifecycleOwner
            val accountsPresenter = AccountsPresenter(lifecycleOwner)
            revokeInvitationToken(
                accountsPresenter = accountsPresenter,
                revokeInvitationListener = object : AccountsContract.RevokeInvitationListener {
                    private var eventListShown = false

                    override fun onRevokeError(code: Int?) {
                        Timber.w("Revoke invitation token error: $code")
                    }

                    override fun onRevokeSuccess() {
                        // This runs once per successful revoke; only the first shows the event list.
                        if (eventListShown) return
                        eventListShown = true
                        showEventList()
                    }

                }
            )
        }
    }

    @VisibleForTesting
    fun getAccounts(): Map<String, MeDoc.AccountType> {
        val me = MeDoc.getCachedMeDocument()
        return me.accounts
    }

    @VisibleForTesting
    fun revokeInvitationToken(
        accountsPresenter: AccountsContract.Presenter,
        revokeInvitationListener: AccountsContract.RevokeInvitationListener
    ) {
        getAccounts().forEach {
            val account = it.value
            // Accounts with a null or empty token are skipped; if none has a token, no callback
            // fires and the event list is not shown.
            if (!account.token.isNullOrEmpty()) {
                accountsPresenter.revokeInvitationToken(
                    account = account,
                    listener = revokeInvitationListener
                )
            }
        }
    }
}
