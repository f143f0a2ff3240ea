/*
 * Runs the password page. init fills in the texts and leaves the button off, and each edit turns
 * the button on once the password is non-empty. A click signs in through SignInApi.signIn with the
 * scheme id, the e-mail and the typed password. Success opens the event list for the e-mail, while
 * failure re-checks the button and shows the server's message or a bundled fallback under the
 * field.
 */
package com.prirero.android.activation.accountlogin.password

import com.prirero.android.activation.data.SignInApi
import com.prirero.android.helpers.TrHelper

import timber.log.Timber

/**
 * The password page. POST accounts/login {schemeId, email, password} replies with the account's
 * token, kept in the Me document; the event list then shows the account's events.
 */
class ActivationAccountPasswordPresenter(private val appSchemeId: String, private val email: String,
                                         private val view: ActivationAccountPasswordContract.View) : ActivationAccountPasswordContract.Presenter {

    private val trHelper = TrHelper.getInstance()

    override fun init() {
        view.displayPasswordInputHint(trHelper.findBundled("account.password.placeholder"))
        view.displayForgotPasswordText(trHelper.findBundled("account.password.forgot"))
        view.showForgotPasswordText()
        view.displayButtonText(trHelper.findBundled("account.password.button"))
        view.hideProgressBar()
        // Starts disabled; passwordInputValueChanged turns the button on once anything has been
        // typed.
        view.disableButton()
    }

    override fun passwordInputValueChanged() {
        if (view.getPasswordInputValue().isNotEmpty()) view.enableButton() else view.disableButton()
    }

    override fun buttonClicked() {
        view.showProgressBar()
        // Disabled during the request so a second tap cannot send another sign-in. Only the error
        // path turns it back on, through passwordInputValueChanged.
        view.disableButton()
        val body = mapOf("schemeId" to appSchemeId, "email" to email, "password" to view.getPasswordInputValue())
        SignInApi.signIn("accounts/login", body, email)
                .subscribe({
                    view.hideProgressBar()
                    view.showEventListFragment(email)
                }, { error ->
                    Timber.w(error)
                    view.hideProgressBar()
                    // Re-applies the non-empty rule to the field as it is now, so the password can
                    // be resent without retyping it.
                    passwordInputValueChanged()
                    view.showErrorOnPasswordInputField(
                            SignInApi.messageOf(error)
                                    ?: trHelper.findBundled("account.password.wrong"))
                })
    }

    override fun forgotPasswordClicked() {
        view.showRecoverPasswordFragment(email)
    }
}
