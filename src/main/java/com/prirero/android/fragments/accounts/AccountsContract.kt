package com.prirero.android.fragments.accounts

import com.prirero.android.models.MeDoc

/**
 * Contract of the account actions that outlive a screen: revoking an account's invitation token.
 */
interface AccountsContract {

    interface RevokeInvitationListener {
        fun onRevokeError(code: Int?)
        fun onRevokeSuccess()
    }

    interface Presenter {
        fun revokeInvitationToken(account: MeDoc.AccountType, listener: RevokeInvitationListener)
    }
}
