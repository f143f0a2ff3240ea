/*
 * Runs the forgotten-password page. init fills in the texts and pre-fills the field with the
 * e-mail it was given, and the button is enabled only while the trimmed field matches Android's
 * e-mail pattern. A click posts the reset request. Success opens the success page with a
 * password-type mail response, while failure re-checks the button and shows the server's message
 * or a generic one.
 */
package com.prirero.android.activation.accountlogin.recoverpassword

import android.util.Patterns

import androidx.core.os.bundleOf

import com.prirero.android.activation.data.DsEmailActivationResponse
import com.prirero.android.activation.data.SignInApi
import com.prirero.android.activation.emaillogin.form.ActivationEmailFormFragment
import com.prirero.android.helpers.TrHelper

import timber.log.Timber

/**
 * The forgotten-password page. POST accounts/reset-password {schemeId, email} mails a reset link.
 */
class ActivationAccountRecoverPasswordPresenter(private val email: String, private val appSchemeId: String,
                                                private val view: ActivationAccountRecoverPasswordContract.View) : ActivationAccountRecoverPasswordContract.Presenter {

    private val trHelper = TrHelper.getInstance()

    override fun init() {
        view.displayTitleText(trHelper.findBundled("account.recover.title"))
        view.displayDescriptionText(trHelper.findBundled("account.recover.description"))
        view.displayEmailInputHint(trHelper.findBundled("account.email.placeholder"))
        view.displayButtonText(trHelper.findBundled("account.recover.button"))
        view.hideProgressBar()
        view.setEmailInputValue(email)
        // Sets the button state for the pre-filled value right away; an empty e-mail fails the
        // pattern and leaves the button off.
        emailInputValueChanged(email)
    }

    override fun emailInputValueChanged(email: String) {
        if (Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) view.enableButton() else view.disableButton()
    }

    override fun buttonClicked() {
        // Reads the field again instead of using the constructor's e-mail, so an edited address is
        // the one sent. Trimming matches the check in emailInputValueChanged.
        val email = view.getEmailInputValue().trim()
        view.showProgressBar()
        view.disableButton()
        SignInApi.post("accounts/reset-password", mapOf("schemeId" to appSchemeId, "email" to email)).subscribe({
            view.hideProgressBar()
            // Uses the e-mail form's argument keys. The response carries only the mail type
            // MAIL_PASSWORD, keeping its defaults of no fields, no PIN and a zero resend delay.
            view.showRecoverSuccess(bundleOf(
                    ActivationEmailFormFragment.EMAIL_USER_ARG to email,
                    ActivationEmailFormFragment.EMAIL_ACTIVATION_RESPONSE_ARG to DsEmailActivationResponse(DsEmailActivationResponse.MAIL_PASSWORD)))
        }, { error ->
            Timber.w(error)
            view.hideProgressBar()
            emailInputValueChanged(email)
            view.showErrorOnEmailInputField(
                    SignInApi.messageOf(error)
                            ?: trHelper.findBundled("general.operation_failed"))
        })
    }
}
