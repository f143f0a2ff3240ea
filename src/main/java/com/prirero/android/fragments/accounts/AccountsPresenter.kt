/*
 * Revokes an account's invitation token in one Rx chain: a sign-in API call, then the Me document
 * update, then the listener callback on the main thread. Each chain is added to one composite,
 * which a lifecycle observer clears when the owner reaches ON_DESTROY. After that the listener of
 * a dropped chain is never called.
 */
package com.prirero.android.fragments.accounts

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.prirero.android.activation.data.SignInApi
import com.prirero.android.models.MeDoc

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

/**
 * POST invitations/revoke with the account's token ("Authorization: Bearer <token>") ends the
 * invitation access; the account then leaves the Me document. Requests still running when the
 * owner is destroyed are dropped.
 */
class AccountsPresenter(lifecycleOwner: LifecycleOwner) : AccountsContract.Presenter {

    private val disposables = CompositeDisposable()

    init {
        lifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                // clear disposes the running chains but, unlike dispose, leaves the composite open
                // for later adds.
                disposables.clear()
            }
        })
    }

    override fun revokeInvitationToken(account: MeDoc.AccountType, listener: AccountsContract.RevokeInvitationListener) {
        // The body sends the account id under "email". Only a SignInException carries a code, so
        // any other failure, including a failed save, reaches the listener with null.
        disposables.add(SignInApi.post("invitations/revoke", mapOf("email" to account.id), token = account.token)
                .flatMapCompletable {
                    MeDoc.get().flatMapCompletable { meDoc ->
                        meDoc.accounts.remove(account.id)
                        // save is the completable that ends the chain, so success is reported only
                        // after the saved removal.
                        meDoc.save()
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ listener.onRevokeSuccess() }, { error ->
                    listener.onRevokeError((error as? SignInApi.SignInException)?.code)
                }))
    }
}
