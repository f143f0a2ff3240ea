/*
 * Declares the two halves of the password page of an existing account. The view reports typing,
 * the button and the forgot-password link to the presenter. The presenter answers through the
 * view's own methods and those inherited from ActivationPageContract.View, filling in texts,
 * toggling the button, showing errors and opening other pages.
 */
package com.prirero.android.activation.accountlogin.password

import com.prirero.android.activation.activationpage.ActivationPageContract

/**
 * Contract of the password page of an existing account.
 */
interface ActivationAccountPasswordContract {
    interface Presenter {
        fun init()
        fun buttonClicked()
        fun passwordInputValueChanged()
        fun forgotPasswordClicked()
    }

    interface View : ActivationPageContract.View {
        fun getPasswordInputValue(): String
        fun displayForgotPasswordText(forgotPasswordText: String)
        fun hideForgotPasswordText()
        fun showForgotPasswordText()
        fun displayPasswordInputHint(passwordInputHint: String)
        fun showErrorOnPasswordInputField(errorMessage: String)
        fun showRecoverPasswordFragment(email: String)
    }
}
