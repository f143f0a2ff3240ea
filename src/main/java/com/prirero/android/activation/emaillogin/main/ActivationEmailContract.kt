package com.prirero.android.activation.emaillogin.main

import android.os.Bundle

import com.prirero.android.activation.activationpage.ActivationPageContract
import com.prirero.android.legalrequirements.data.LegalRequirement

import java.util.ArrayList

/**
 * Contract of the e-mail login page: the e-mail gets an activation mail, after an extra form when
 * the service asks for one.
 */
interface ActivationEmailContract {
    interface Presenter {
        fun init()
        fun buttonClicked()
        fun emailInputValueChanged(email: String)
        fun policyCheckBoxClicked()
    }

    interface View : ActivationPageContract.View {
        fun addPrireRoPolicies(legalRequirements: ArrayList<LegalRequirement>)
        fun displayEmailInputDescription(emailInputDescription: String?)
        fun displayEmailInputHint(emailInputHint: String?)
        fun getEmailInputValue(): String
        fun showActivationForm(bundle: Bundle)
        fun showActivationSuccess(bundle: Bundle)
        fun showErrorOnTextInputField(errorMessage: String)
    }
}
