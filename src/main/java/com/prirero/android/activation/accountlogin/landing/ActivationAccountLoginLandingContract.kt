package com.prirero.android.activation.accountlogin.landing

import android.os.Bundle

import com.prirero.android.activation.activationpage.ActivationPageContract

/**
 * Contract of the account-login landing page: log in with an account (e-mail page) or manually
 * (account page).
 */
interface ActivationAccountLoginLandingContract {
    interface Presenter {
        fun init()
        fun buttonClicked()
        fun loginManuallyClicked()
    }

    interface View : ActivationPageContract.View {
        fun displayLoginManuallyText(text: String)
        fun showActivationAccountLoginFragment()
        fun showActivationEmailFragment(bundle: Bundle)
    }
}
