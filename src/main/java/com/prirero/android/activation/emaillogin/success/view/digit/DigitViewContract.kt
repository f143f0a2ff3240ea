package com.prirero.android.activation.emaillogin.success.view.digit

/**
 * Contract of the PIN entry: the listener hears every change and the complete PIN.
 */
interface DigitViewContract {
    interface DigitViewListener {
        fun onDigitsChange(digits: CharSequence)
        fun onDigitsComplete(digits: CharSequence)
    }
}
