package com.prirero.android.activation.accountlogin.login

import com.prirero.android.activation.activationpage.ActivationPageContract
import com.prirero.android.legalrequirements.data.LegalRequirement

import java.util.ArrayList

/**
 * Contract of the account e-mail page: the e-mail decides between the password page, the
 * account-creation page and a direct activation by code.
 */
interface ActivationAccountLoginContract {
    interface Presenter {
        fun init()
        fun buttonClicked()
        fun emailInputValueChanged(email: String)
        fun noButtonDialogClicked()
        fun policyCheckBoxClicked()
    }

    interface View : ActivationPageContract.View {
        fun displayEmailInputHint(emailInputHint: String)
        fun addPrireRoPolicies(legalRequirements: ArrayList<LegalRequirement>)
        fun getEmailInputValue(): String
        fun showExistingAccount(email: String)
        fun showNewAccount(email: String)
        fun showErrorOnEmailInputField(errorMessage: String)
        fun activateWithActivationCode(activationCode: String)
        fun showReopenEventDialog(activationCode: String, title: String, message: String)
    }
}
