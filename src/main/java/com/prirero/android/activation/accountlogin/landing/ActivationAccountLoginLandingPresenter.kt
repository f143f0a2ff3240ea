/*
 * Fills the landing page with bundled texts and enables the button at once, since the page has no
 * input to check. The button opens the e-mail page with an empty argument Bundle, and the link
 * opens the manual account login.
 */
package com.prirero.android.activation.accountlogin.landing

import android.os.Bundle

import com.prirero.android.helpers.TrHelper

/**
 * The account-login landing page: the button logs in by e-mail, the link manually with the
 * account's password.
 */
class ActivationAccountLoginLandingPresenter(private val view: ActivationAccountLoginLandingContract.View) : ActivationAccountLoginLandingContract.Presenter {

    private val trHelper = TrHelper.getInstance()

    override fun init() {
        view.displayTitleText(trHelper.findBundled("account.landing.title"))
        view.displayDescriptionText(trHelper.findBundled("account.landing.description"))
        view.displayButtonText(trHelper.findBundled("account.landing.button"))
        view.displayLoginManuallyText(trHelper.findBundled("account.landing.login_manually"))
        view.enableButton()
    }

    override fun buttonClicked() {
        view.showActivationEmailFragment(Bundle())
    }

    override fun loginManuallyClicked() {
        view.showActivationAccountLoginFragment()
    }
}
