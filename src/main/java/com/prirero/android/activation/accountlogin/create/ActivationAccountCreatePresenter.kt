/*
 * Keeps the typed password, its confirmation and the loaded policies, and checks them again after
 * every change. The button is enabled only when the password has at least eight characters, the
 * confirmation equals it and every policy is accepted. A click sends the account request through
 * SignInApi. On success it opens the e-mail-sent page with the address and a mail-account
 * response; on failure it shows a dialog with the server's title and message when present.
 */
package com.prirero.android.activation.accountlogin.create

import androidx.core.os.bundleOf

import com.prirero.android.R
import com.prirero.android.activation.data.DsEmailActivationResponse
import com.prirero.android.activation.data.SignInApi
import com.prirero.android.activation.emaillogin.form.ActivationEmailFormFragment
import com.prirero.android.helpers.TrHelper
import com.prirero.android.legalrequirements.LegalRequirementsManagerImpl
import com.prirero.android.legalrequirements.data.LegalRequirement

import java.util.ArrayList

import timber.log.Timber

/**
 * The account-creation page. POST accounts {schemeId, email, password, policies} creates the
 * account; the service then mails a confirmation, which the e-mail-sent page announces.
 */
class ActivationAccountCreatePresenter(private val appSchemeId: String, private val email: String,
                                       private val view: ActivationAccountCreateContract.View) : ActivationAccountCreateContract.Presenter {

    companion object {
        /**
         * Compared with String.length: a seven-character password keeps the button disabled, an
         * eight-character one passes.
         */
        const val MIN_PASSWORD_LENGTH = 8
    }

    private val trHelper = TrHelper.getInstance()
    private var password = ""
    private var passwordConfirm = ""
    /**
     * Empty until the policies load; all on an empty list is true, so until then only the
     * passwords decide the button.
     */
    private var policies = ArrayList<LegalRequirement>()

    override fun init() {
        view.displayPasswordInputHint(trHelper.findBundled("account.create.password.placeholder"))
        view.displayPasswordConfirmationInputHint(trHelper.findBundled("account.create.password_confirm.placeholder"))
        view.displayPasswordDescription(trHelper.findBundled("account.create.password.rule"))
        view.displayButtonText(trHelper.findBundled("account.create.button"))
        view.hideProgressBar()
        view.disableButton()
        // The callback replaces the policies and checks the button again, since the user may
        // already have typed both passwords.
        LegalRequirementsManagerImpl.loadAppPolicies("ActivationAccountCreatePresenter") { legalRequirements ->
            policies = legalRequirements
            view.addPrireRoPolicies(legalRequirements)
            updateButton()
        }
    }

    private fun isPasswordValid() = password.length >= MIN_PASSWORD_LENGTH

    private fun updateButton() {
        if (isPasswordValid() && password == passwordConfirm && policies.all { it.accepted }) view.enableButton() else view.disableButton()
    }

    private fun showConfirmation() {
        // While the confirmation field is empty, neither a match nor a mismatch hint is shown.
        if (passwordConfirm.isEmpty()) {
            return
        }
        if (password == passwordConfirm) {
            view.displayPasswordConfirmMatch(trHelper.findBundled("account.create.password_confirm.match"))
        } else {
            view.displayPasswordConfirmNotMatch(trHelper.findBundled("account.create.password_confirm.not_match"))
        }
    }

    override fun passwordChanged(password: String) {
        this.password = password
        view.displayPasswordDescription(trHelper.findBundled("account.create.password.rule"),
                if (isPasswordValid()) R.color.inputTextDescription else R.color.prirero_orange)
        // Also runs on password changes, so editing the first field after the confirmation updates
        // the match hint.
        showConfirmation()
        updateButton()
    }

    override fun passwordConfirmChanged(passwordConfirm: String) {
        this.passwordConfirm = passwordConfirm
        showConfirmation()
        updateButton()
    }

    override fun buttonClicked() {
        view.showProgressBar()
        // Disabled for the whole request. The error branch re-enables it through updateButton; the
        // success branch leaves it disabled.
        view.disableButton()
        val body = mapOf("schemeId" to appSchemeId, "email" to email, "password" to password,
                "policies" to policies.map { it.link })
        SignInApi.post("accounts", body).subscribe({
            view.hideProgressBar()
            view.showActivationSuccess(bundleOf(
                    ActivationEmailFormFragment.EMAIL_USER_ARG to email,
                    ActivationEmailFormFragment.EMAIL_ACTIVATION_RESPONSE_ARG to DsEmailActivationResponse(DsEmailActivationResponse.MAIL_ACCOUNT)))
        }, { error ->
            Timber.w(error)
            view.hideProgressBar()
            updateButton()
            // Only a SignInException carries a reply body. Other errors, and an empty title or
            // message, fall back to the bundled texts.
            val reply = (error as? SignInApi.SignInException)?.body
            view.showErrorDialog(
                    reply?.path("title")?.asText()?.takeIf { it.isNotEmpty() } ?: trHelper.findBundled("general.error"),
                    reply?.path("message")?.asText()?.takeIf { it.isNotEmpty() } ?: trHelper.findBundled("general.operation_failed"),
                    trHelper.findBundled("general.ok"))
        })
    }

    override fun policyCheckBoxClicked() {
        updateButton()
    }
}
