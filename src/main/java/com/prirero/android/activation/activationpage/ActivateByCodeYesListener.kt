/*
 * Finishes the confirmation path started by ActivateByCodeConsumer, opening the sync screen once
 * the user accepts the dialog.
 */
package com.prirero.android.activation.activationpage

import android.content.DialogInterface

import com.prirero.android.fragments.sync.SyncFragment
import com.prirero.android.fragments.sync.data.SyncParams
import com.prirero.android.navigation.NavigationUtils

/**
 * On click listener when confirmation is given by the user.
 */
internal class ActivateByCodeYesListener(private val consumer: ActivateByCodeConsumer, private val syncParams: SyncParams) : DialogInterface.OnClickListener
{
    override fun onClick(dialogInterface: DialogInterface, id : Int)
    {
        // The dialog and button id are ignored. It goes to the same destination as the consumer's
        // not-logged-in path, using the consumer's activation code.
        NavigationUtils.retrieveNavController()?.navigate(SyncFragment.syncFragmentDirections(null, consumer.activationCode, syncParams, null))
    }
}
