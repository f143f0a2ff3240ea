/*
 * Runs the e-mail login page. The button is enabled only when the trimmed e-mail matches Android's
 * pattern and every app policy loaded in init is accepted. A click sends the e-mail through
 * ActivateByEmailTask. A reply with fields opens the extra form, and any other reply, including a
 * null one, opens the success page; both receive the e-mail and the reply in one Bundle. A failure
 * shows the server's message or a generic one under the field.
 */
package com.prirero.android.activation.emaillogin.main

import android.os.Bundle
import android.util.Patterns

import androidx.core.os.bundleOf

import com.prirero.android.activation.data.DsEmailActivationResponse
import com.prirero.android.activation.data.SignInApi
import com.prirero.android.activation.emaillogin.form.ActivationEmailFormFragment
import com.prirero.android.helpers.TrHelper
import com.prirero.android.legalrequirements.LegalRequirementsManagerImpl
import com.prirero.android.legalrequirements.data.LegalRequirement
import com.prirero.android.tasks.ActivateByEmailTask

import java.util.ArrayList

import timber.log.Timber

/**
 * The e-mail login page: ActivateByEmailTask asks for the activation mail. A reply with fields
 * opens the extra form first.
 */
class ActivationEmailPresenter(private val arguments: Bundle?, private val view: ActivationEmailContract.View) : ActivationEmailContract.Presenter {

    private val trHelper = TrHelper.getInstance()
    private var email = ""
    /**
     * Empty until loadAppPolicies answers. Since all() on an empty list is true, only the e-mail
     * decides the button until then.
     */
    private var policies = ArrayList<LegalRequirement>()

    override fun init() {
        view.displayEmailInputDescription(trHelper.findBundled("email.description"))
        view.displayEmailInputHint(trHelper.findBundled("account.email.placeholder"))
        view.displayButtonText(trHelper.findBundled("email.button"))
        view.hideProgressBar()
        view.disableButton()
        LegalRequirementsManagerImpl.loadAppPolicies("ActivationEmailPresenter") { legalRequirements ->
            policies = legalRequirements
            // The list is kept so that updateButton can read each policy's accepted flag, which
            // policyCheckBoxClicked re-checks.
            view.addPrireRoPolicies(legalRequirements)
            updateButton()
        }
    }

    private fun updateButton() {
        if (Patterns.EMAIL_ADDRESS.matcher(email).matches() && policies.all { it.accepted }) view.enableButton() else view.disableButton()
    }

    override fun emailInputValueChanged(email: String) {
        this.email = email.trim()
        updateButton()
    }

    override fun buttonClicked() {
        // Copied so the callbacks use the e-mail that was sent, even if the field changes while
        // the request runs.
        val email = this.email
        view.showProgressBar()
        view.disableButton()
        object : ActivateByEmailTask() {
            override fun onSuccess(response: DsEmailActivationResponse?) {
                view.hideProgressBar()
                updateButton()
                val bundle = bundleOf(
                        ActivationEmailFormFragment.EMAIL_USER_ARG to email,
                        ActivationEmailFormFragment.EMAIL_ACTIVATION_RESPONSE_ARG to response)
                if (response?.fields.isNullOrEmpty()) view.showActivationSuccess(bundle) else view.showActivationForm(bundle)
            }

            override fun onError(error: Throwable) {
                Timber.w(error)
                view.hideProgressBar()
                updateButton()
                view.showErrorOnTextInputField(
                        SignInApi.messageOf(error)
                                ?: trHelper.findBundled("general.operation_failed"))
            }
        }.execute(email, 0)
    }

    override fun policyCheckBoxClicked() {
        updateButton()
    }
}
