/*
 * Connects the account-creation page's presenter, which receives the typed passwords, button
 * clicks and policy checkbox clicks, with its view. The view also takes the shared activation page
 * and password displays, and it shows the policies, the success screen and error dialogs.
 */
package com.prirero.android.activation.accountlogin.create

import android.os.Bundle

import com.prirero.android.activation.activationpage.ActivationPageContract
import com.prirero.android.legalrequirements.data.LegalRequirement

import java.util.ArrayList

/**
 * Contract of the account-creation page: a password, its confirmation and the app's policies.
 */
interface ActivationAccountCreateContract {
    interface Presenter {
        fun init()
        fun buttonClicked()
        fun passwordChanged(password: String)
        fun passwordConfirmChanged(passwordConfirm: String)
        fun policyCheckBoxClicked()
    }

    interface View : ActivationPageContract.View, ActivationPageContract.PasswordView {
        /**
         * Receives the policies loaded by the presenter; the presenter reads each one's accepted
         * flag on every checkbox click.
         */
        fun addPrireRoPolicies(legalRequirements: ArrayList<LegalRequirement>)
        fun showActivationSuccess(bundle: Bundle)
        fun showErrorDialog(title: String, message: String, labelPositiveButton: String)
    }
}
