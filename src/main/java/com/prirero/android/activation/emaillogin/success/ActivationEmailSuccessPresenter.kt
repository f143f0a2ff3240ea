/*
 * Drives the page after an activation mail was sent, from the email and the earlier activation
 * reply passed in the arguments. init and viewReady read only that reply: a PIN reply gets the PIN
 * layout, and mailType picks the translation keys and whether a resend countdown starts.
 * resendClicked sends a new mail through ActivateByEmailTask and restarts the countdown, and
 * resendCountDownComplete puts the resend label back once it ends. validateDigits posts the typed
 * PIN; success opens the event list, and failure shows the invalid-code layout and empties the
 * boxes after a delay.
 */
package com.prirero.android.activation.emaillogin.success

import android.os.Bundle

import com.prirero.android.activation.data.DsEmailActivationResponse
import com.prirero.android.activation.data.SignInApi
import com.prirero.android.activation.emaillogin.form.ActivationEmailFormFragment
import com.prirero.android.helpers.TrHelper
import com.prirero.android.tasks.ActivateByEmailTask

import timber.log.Timber

/**
 * The page after a mail was sent. An activation mail may hold a 6-digit PIN: POST
 * email-activation/verify {schemeId, email, pin} replies with the account's token, kept in the Me
 * document before the event list opens. An activation mail can be sent again once the countdown
 * of the reply's resendDelay is over.
 */
class ActivationEmailSuccessPresenter(private val appSchemeId: String, arguments: Bundle?,
                                      private val view: ActivationEmailSuccessContract.View) : ActivationEmailSuccessContract.Presenter {

    companion object {
        /**
         * Wait, in milliseconds, before the view empties the PIN boxes after a rejected PIN.
         */
        const val CLEAR_PIN_DELAY_MILLIS = 1000L
    }

    private val trHelper = TrHelper.getInstance()
    private val email = arguments?.getString(ActivationEmailFormFragment.EMAIL_USER_ARG) ?: ""
    /**
     * The safe cast turns a missing or wrongly typed argument into a default reply, so response is
     * never null.
     */
    private val response = arguments?.getSerializable(ActivationEmailFormFragment.EMAIL_ACTIVATION_RESPONSE_ARG) as? DsEmailActivationResponse
            ?: DsEmailActivationResponse()
    /**
     * Raised before each resend and passed to the task, so the first resend sends 1 and the second
     * sends 2, even when an earlier one failed.
     */
    private var resendCount = 0

    override fun init() {
        if (response.pin) {
            view.showPinLayout()
        }
    }

    override fun viewReady() {
        // A reply without mailType counts as an activation mail; the type goes into the keys, so
        // mailType X reads email.sent.X.title.
        val mailType = response.mailType ?: DsEmailActivationResponse.MAIL_ACTIVATION
        view.displayTitleText(trHelper.findBundled("email.sent.$mailType.title"))
        view.displayDescriptionText(trHelper.findBundled("email.sent.$mailType.description") + "\n" + email)
        view.hideProgressBar()
        if (response.pin) {
            view.displayOpenEmailText(trHelper.findBundled("email.pin.open_email"))
            view.displayInvalidCodeText(trHelper.findBundled("email.pin.invalid"))
            view.hideInvalidCodeLayout()
        } else {
            view.displayQuestionText(trHelper.findBundled("email.sent.question"))
            view.displayOpenEmailText(trHelper.findBundled("email.sent.open_email"))
        }
        // Only activation mails get a resend countdown; other types hide the resend text.
        if (mailType == DsEmailActivationResponse.MAIL_ACTIVATION) {
            view.showResendText()
            view.startResendCountDown(trHelper.findBundled("email.resend"), response.resendDelay)
        } else {
            view.hideResendText()
        }
    }

    override fun buttonClicked() {
        view.openEmailApp()
    }

    override fun resendClicked() {
        resendCount++
        object : ActivateByEmailTask() {
            override fun onSuccess(reply: DsEmailActivationResponse?) {
                view.showToastMessage(trHelper.findBundled("email.resent"))
                // A null reply reuses the delay from the first reply.
                view.startResendCountDown(trHelper.findBundled("email.resend"), reply?.resendDelay ?: response.resendDelay)
            }

            override fun onError(error: Throwable) {
                Timber.w(error)
                view.showToastMessage(trHelper.findBundled("general.operation_failed"))
            }
        }.execute(email, resendCount)
    }

    override fun resendCountDownComplete() {
        view.displayResendText(trHelper.findBundled("email.resend"))
    }

    override fun validateDigits(digits: CharSequence) {
        view.showProgressBar()
        val body = mapOf("schemeId" to appSchemeId, "email" to email, "pin" to digits.toString())
        SignInApi.signIn("email-activation/verify", body, email)
                .subscribe({
                    view.hideProgressBar()
                    view.showEventListFragment(email)
                }, { error ->
                    Timber.w(error)
                    view.hideProgressBar()
                    view.showInvalidCodeLayout()
                    // The boxes are emptied only after CLEAR_PIN_DELAY_MILLIS, while the
                    // invalid-code layout is shown.
                    view.clearPinFields(CLEAR_PIN_DELAY_MILLIS)
                })
    }
}
