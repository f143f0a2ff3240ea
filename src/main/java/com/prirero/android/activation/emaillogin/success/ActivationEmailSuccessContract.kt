package com.prirero.android.activation.emaillogin.success

import com.prirero.android.activation.activationpage.ActivationPageContract

/**
 * Contract of the page after the activation mail: open the mail app, or type the 6-digit PIN of
 * the mail; resend after a countdown.
 */
interface ActivationEmailSuccessContract {
    interface Presenter {
        fun init()
        fun viewReady()
        fun buttonClicked()
        fun resendClicked()
        fun resendCountDownComplete()
        fun validateDigits(digits: CharSequence)
    }

    interface View : ActivationPageContract.View {
        fun clearPinFields(millisBeforeExecution: Long)
        fun displayInvalidCodeText(invalidMessage: String)
        fun displayOpenEmailText(open: String?)
        fun displayQuestionText(question: String)
        fun displayResendText(resend: String?)
        fun hideInvalidCodeLayout()
        fun hideResendText()
        fun openEmailApp()
        fun showInvalidCodeLayout()
        fun showPinLayout()
        fun showResendText()
        fun startResendCountDown(label: String?, countDownStartSecond: Int)
    }
}
