/*
 * Shows the screen after an activation email is sent, in one of two layouts: a PIN-entry layout or
 * a plain one with an open-email button. The presenter is created and initialised in onCreate, and
 * its showPinLayout call sets the flag that onCreateView later reads. So the flag must be set no
 * later than presenter.init. onCreateView binds the views and then calls viewReady, which drives
 * the display and countdown callbacks. In PIN mode, DigitView events flow back here and on to the
 * presenter for validation.
 */
package com.prirero.android.activation.emaillogin.success

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import com.prirero.android.R
import com.prirero.android.PrireRoApplication
import com.prirero.android.activation.activationpage.ActivationPageFragment
import com.prirero.android.activation.emaillogin.success.view.digit.DigitView
import com.prirero.android.activation.emaillogin.success.view.digit.DigitViewContract

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import java.util.concurrent.TimeUnit

import timber.log.Timber

class ActivationEmailSuccessFragment : ActivationPageFragment(), ActivationEmailSuccessContract.View,
        DigitViewContract.DigitViewListener {

    private lateinit var presenter: ActivationEmailSuccessContract.Presenter

    private lateinit var digitView: DigitView

    /**
     * Only the views of the chosen layout are bound: invalidPinTextView, digitView and
     * openEmailLabel in PIN mode, questionTextView and button otherwise. Touching a view of the
     * other mode throws UninitializedPropertyAccessException.
     */
    private var showPinLayout = false

    private lateinit var openEmailLabel: TextView
    private lateinit var questionTextView: TextView
    private lateinit var resendTextView: TextView
    private lateinit var invalidPinTextView: TextView

    /**
     * Kept so onDestroyView can dispose the running countdown. It stays null until the first
     * countdown starts.
     */
    private var resendCountDown: Disposable? = null

    /**
     * Handler() binds to the calling thread's Looper. The clear runs after the delay, e.g. 500
     * leaves the wrong code visible for half a second.
     */
    override fun clearPinFields(millisBeforeExecution: Long) {
        Handler().postDelayed({
            digitView.clearAllDigits()
        }, millisBeforeExecution)
    }

    override fun displayInvalidCodeText(invalidMessage: String) {
        invalidPinTextView.text = invalidMessage
    }

    /**
     * In PIN mode the open-email action is a text label. Otherwise it is the inherited button,
     * which is also restyled.
     */
    override fun displayOpenEmailText(open: String?) {
        if (showPinLayout) {
            openEmailLabel.text = open
            openEmailLabel.setTextColor(buttonBackgroundColor)
        } else {
            button.text = open
            button.setBackgroundColor(buttonBackgroundColor)
            button.setTextColor(buttonFontTextColor)
        }
    }

    override fun displayQuestionText(question: String) {
        questionTextView.text = question
    }

    override fun displayResendText(resend: String?) {
        resendTextView.text = resend
        resendTextView.setTextColor(buttonBackgroundColor)
    }

    /**
     * INVISIBLE keeps the message's space, so the digits do not shift when the error toggles.
     */
    override fun hideInvalidCodeLayout() {
        invalidPinTextView.visibility = View.INVISIBLE
        digitView.clearError()
    }

    override fun hideResendText() {
        resendTextView.visibility = View.GONE
    }

    /**
     * Initialize event listeners
     */
    private fun initListeners() {
        // The click handler goes on whichever open-email control exists in the inflated layout.
        if (showPinLayout) {
            openEmailLabel.setOnClickListener { presenter.buttonClicked() }
        } else {
            button.setOnClickListener { presenter.buttonClicked() }
        }
        resendTextView.setOnClickListener { presenter.resendClicked() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = ActivationEmailSuccessPresenter(
                PrireRoApplication.getInstance().appSchemeId,
                arguments,
                this)
        presenter.init()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView: View

        if (showPinLayout) {
            rootView = inflater.inflate(R.layout.fragment_email_activation_success_pin, null)
            invalidPinTextView = rootView.findViewById(R.id.invalidPin)!!
            val layout = rootView.findViewById<ViewGroup>(R.id.digit_placeholder)!!
            // Passing this makes the fragment the listener for onDigitsChange and
            // onDigitsComplete.
            digitView = DigitView(prireRoActivity, this)
            openEmailLabel = rootView.findViewById(R.id.openEmailLabel)!!
            layout.addView(digitView.layout)
        } else {
            rootView = inflater.inflate(R.layout.fragment_email_activation_success, null)
            questionTextView = rootView.findViewById(R.id.question)!!
            button = rootView.findViewById(R.id.openEmailButton)!!
        }

        // These inherited views exist in both layouts.
        titleTextView = rootView.findViewById(R.id.title)!!
        descriptionTextView = rootView.findViewById(R.id.description)!!
        progressBar = rootView.findViewById(R.id.progressBar)!!
        resendTextView = rootView.findViewById(R.id.resend)!!

        // This call comes after every view is bound, because the presenter's display callbacks
        // write to these fields.
        presenter.viewReady()

        return rootView
    }

    /**
     * Any edit clears a shown error, so the error only describes the last complete code.
     */
    override fun onDigitsChange(digits: CharSequence) {
        hideInvalidCodeLayout()
    }

    /**
     * Only a fully entered code reaches the presenter for validation.
     */
    override fun onDigitsComplete(digits: CharSequence) {
        presenter.validateDigits(digits)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A new view starts its own countdown in viewReady.
        resendCountDown?.dispose()
    }

    override fun onResume() {
        super.onResume()
        if (showPinLayout) {
            // The numeric keyboard is requested on every resume, not just the first.
            digitView.showNumericSoftKeyboard()
        }
    }

    override fun onStart() {
        super.onStart()
        // onStart runs after onCreateView, so the controls that initListeners uses are already
        // bound.
        initListeners()
    }

    override fun openEmailApp() {
        try {
            // This targets the app chosen for the email category. When none can handle it,
            // startActivity throws and the toast is shown instead.
            val intent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } catch (ignored: Exception) { // failed to open email app
            Toast.makeText(prireRoActivity, "Default email app not found", Toast.LENGTH_SHORT).show()
        }

    }

    override fun showInvalidCodeLayout() {
        invalidPinTextView.visibility = View.VISIBLE
        digitView.showError()
    }

    override fun showPinLayout() {
        showPinLayout = true
    }

    override fun showResendText() {
        resendTextView.visibility = View.VISIBLE
    }

    /**
     * With countDownStartSecond = 30, interval emits 0..30 (31 items), which map to 30..0. The
     * first tick arrives after one second, showing "label (00:30)", and the last shows "label
     * (00:00)".
     */
    override fun startResendCountDown(label: String?, countDownStartSecond: Int) {
        // counts down from countDownStartSecond to 0, one step per second, while the view lives
        resendCountDown = Observable.interval(1L, TimeUnit.SECONDS).take(countDownStartSecond + 1L)
                .map { elapsed -> countDownStartSecond - elapsed }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { countDownTime ->
                    resendTextView.isClickable = false
                    // The gray colour is reapplied on every tick, including the last.
                    resendTextView.setTextColor(prireRoActivity.resources.getColor(R.color.gray_mid))
                    resendTextView.text = "$label (${DateUtils.formatElapsedTime(countDownTime)})"
                    // Only the final tick makes the text clickable again and tells the presenter
                    // the wait is over.
                    if (countDownTime == 0L) {
                        resendTextView.isClickable = true
                        presenter.resendCountDownComplete()
                    }
                },
                        Consumer<Throwable>(Timber::e))

    }
}
