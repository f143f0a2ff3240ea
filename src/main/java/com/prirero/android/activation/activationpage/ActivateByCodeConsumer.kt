/*
 * Decides where an activation code leads once RxJava delivers whether the user is logged in. A
 * logged-in user gets a yes/no dialog whose yes button is handled by ActivateByCodeYesListener.
 * Otherwise the consumer goes straight to the sync screen with the code.
 */
package com.prirero.android.activation.activationpage

import com.prirero.android.dialogs.YesNoDialog
import com.prirero.android.fragments.sync.SyncFragment
import com.prirero.android.fragments.sync.data.SyncParams
import com.prirero.android.navigation.NavigationUtils

import io.reactivex.functions.Consumer

/**
 * Opens the sync screen for the activation code, asking the user first when the event is already activated.
 */
internal class ActivateByCodeConsumer constructor(private val presenter: ActivationPagePresenter, val activationCode: String) : Consumer<Boolean>
{
    override fun accept(userLoggedIn: Boolean)
    {
        // Built once before branching, so the dialog path and the direct path hand the sync screen
        // the same parameters.
        val syncParams = SyncParams.openedFromEventList(false).isAnInvitation(false)
        if (userLoggedIn)
        {
            // Both dialog texts are looked up by key through the presenter's trHelper.
            val alreadyActivated = presenter.trHelper.findBundled("instantiation.already_activated")
            val reopenEvent = presenter.trHelper.findBundled("instantiation.reopen_activated_event")
            // The listener keeps this consumer so it can read activationCode when the user
            // confirms.
            val yesListener = ActivateByCodeYesListener(this, syncParams)
            val dialogFragment = YesNoDialog()
            dialogFragment.showSelf(alreadyActivated, reopenEvent, yesListener)
        }
        else
        {
            // The safe call means nothing happens when no navigation controller is available.
            NavigationUtils.retrieveNavController()?.navigate(SyncFragment.syncFragmentDirections(null, activationCode, syncParams, null))
        }
    }
}
