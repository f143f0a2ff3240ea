/*
 * Enables the button only when the trimmed e-mail matches the platform's e-mail pattern and every
 * loaded policy is accepted, checking again on each input, checkbox or dialog event. The lookup
 * reply is read in order: an activation code of an event already in the cached Me document asks to
 * reopen it, and any other code activates directly. Otherwise the exists flag chooses between the
 * password page and the account-creation page.
 */
package com.prirero.android.activation.accountlogin.login

import android.util.Patterns

import com.prirero.android.activation.data.SignInApi
import com.prirero.android.helpers.TrHelper
import com.prirero.android.legalrequirements.LegalRequirementsManagerImpl
import com.prirero.android.legalrequirements.data.LegalRequirement
import com.prirero.android.models.MeDoc

import java.util.ArrayList

import timber.log.Timber

/**
 * The account e-mail page. POST accounts/lookup {schemeId, email} replies with the activation code
 * of the account's event, or tells whether the account exists: the password page, else the
 * account-creation page.
 */
class ActivationAccountLoginPresenter(private val appSchemeId: String, private val view: ActivationAccountLoginContract.View) : ActivationAccountLoginContract.Presenter {

    private val trHelper = TrHelper.getInstance()
    private var email = ""
    /**
     * Empty until loaded; all on an empty list is true, so meanwhile only the e-mail decides the
     * button.
     */
    private var policies = ArrayList<LegalRequirement>()

    override fun init() {
        view.displayEmailInputHint(trHelper.findBundled("account.email.placeholder"))
        view.displayButtonText(trHelper.findBundled("account.login.button"))
        view.hideProgressBar()
        view.disableButton()
        LegalRequirementsManagerImpl.loadAppPolicies("ActivationAccountLoginPresenter") { legalRequirements ->
            policies = legalRequirements
            view.addPrireRoPolicies(legalRequirements)
            updateButton()
        }
    }

    private fun updateButton() {
        if (Patterns.EMAIL_ADDRESS.matcher(email).matches() && policies.all { it.accepted }) view.enableButton() else view.disableButton()
    }

    override fun emailInputValueChanged(email: String) {
        // Trimmed, so surrounding spaces neither fail the pattern nor get sent in the lookup.
        this.email = email.trim()
        updateButton()
    }

    override fun buttonClicked() {
        view.showProgressBar()
        // Stays disabled until either the reply or the error arrives.
        view.disableButton()
        SignInApi.post("accounts/lookup", mapOf("schemeId" to appSchemeId, "email" to email)).subscribe({ reply ->
            view.hideProgressBar()
            updateButton()
            // A missing field reads as an empty string, which skips both code branches.
            val activationCode = reply.path("activationCode").asText()
            when {
                // A null cached Me document makes the safe call give null, so the code is
                // activated as a new event.
                activationCode.isNotEmpty() && MeDoc.getCachedMeDocument()?.getEvent(activationCode) != null ->
                    view.showReopenEventDialog(activationCode, trHelper.findBundled("instantiation.already_activated"),
                            trHelper.findBundled("instantiation.reopen_activated_event"))
                activationCode.isNotEmpty() -> view.activateWithActivationCode(activationCode)
                // asBoolean gives false for a missing field, so a reply without it leads to
                // account creation.
                reply.path("exists").asBoolean() -> view.showExistingAccount(email)
                else -> view.showNewAccount(email)
            }
        }, { error ->
            Timber.w(error)
            view.hideProgressBar()
            updateButton()
            view.showErrorOnEmailInputField(errorMessage(error))
        })
    }

    /**
     * The message SignInApi extracts from the error comes first; without one, the bundled failure
     * text is used.
     */
    private fun errorMessage(error: Throwable): String =
            SignInApi.messageOf(error)
                    ?: trHelper.findBundled("general.operation_failed")

    override fun noButtonDialogClicked() {
        updateButton()
    }

    override fun policyCheckBoxClicked() {
        updateButton()
    }
}
