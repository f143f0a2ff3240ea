/*
 * Declares the forgotten-password page's presenter and view. The presenter is told the e-mail
 * field's text on every change and, once the reset mail is sent, hands the view a Bundle
 * describing that mail.
 */
package com.prirero.android.activation.accountlogin.recoverpassword

import android.os.Bundle

import com.prirero.android.activation.activationpage.ActivationPageContract

/**
 * Contract of the forgotten-password page: sends a reset mail to the e-mail given.
 */
interface ActivationAccountRecoverPasswordContract {
    interface Presenter {
        fun init()
        fun buttonClicked()
        fun emailInputValueChanged(email: String)
    }

    interface View : ActivationPageContract.View {
        fun getEmailInputValue(): String
        fun setEmailInputValue(email: String)
        fun displayEmailInputHint(emailInputHint: String)
        fun showErrorOnEmailInputField(errorMessage: String)
        fun showRecoverSuccess(bundle: Bundle)
    }
}
