/*
 * Shows the activation landing page and forwards its input to ActivationPagePresenter. The
 * presenter must already be bound through bindPresenter when onCreateView runs, because
 * onCreateView reports every change of the code field to it and starts loading the activation
 * info. onStart attaches the click listeners. The presenter then calls back through the CodeView
 * methods to set hints and texts, read the code and show errors.
 */
package com.prirero.android.activation.activationpage

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.android.material.textfield.TextInputLayout
import com.prirero.android.R

/**
 * The activation page (to_fragment_landing): the activation info of the app scheme opens the page
 * of its login type; otherwise the activation code is typed here, or scanned, or the user signs
 * in with an account.
 */
class ActivationLandingFragment : ActivationPageFragment(), ActivationPagePresenter.CodeView {

    private lateinit var presenter: ActivationPagePresenter
    private lateinit var codeTextInput: TextInputLayout
    private lateinit var scanTextView: TextView
    private lateinit var accountLoginTextView: TextView

    override fun bindPresenter(presenter: ActivationPagePresenter) {
        this.presenter = presenter
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_activation_landing, null)
        // titleTextView, descriptionTextView, button and progressBar are fields of
        // ActivationPageFragment that are set here; the !! makes a missing id in the layout fail
        // at once.
        titleTextView = view.findViewById(R.id.title)!!
        descriptionTextView = view.findViewById(R.id.description)!!
        codeTextInput = view.findViewById(R.id.codeTextInput)!!
        scanTextView = view.findViewById(R.id.scanCode)!!
        accountLoginTextView = view.findViewById(R.id.accountLogin)!!
        button = view.findViewById(R.id.button)!!
        progressBar = view.findViewById(R.id.progressBar)!!

        codeTextInput.editText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Clears an earlier error as soon as the code changes, before the presenter
                // re-checks its length.
                codeTextInput.error = null
                presenter.codeInputValueChanged(s.toString())
            }
        })

        // Called only after every view is found, because loadActivationInfo shows the progress bar
        // and disables the button at once, and its reply fills these views.
        presenter.loadActivationInfo()
        return view
    }

    override fun onStart() {
        super.onStart()
        button.setOnClickListener {
            // Drops taps while isButtonEnabled, inherited from ActivationPageFragment, is false.
            if (isButtonEnabled) {
                presenter.buttonClicked()
            }
        }
        scanTextView.setOnClickListener { presenter.scanClicked() }
        accountLoginTextView.setOnClickListener { presenter.accountLoginClicked() }
    }

    override fun displayCodeInputHint(hint: String) {
        codeTextInput.hint = hint
        codeTextInput.editText?.contentDescription = hint
    }

    override fun displayScanText(text: String) {
        scanTextView.text = text
    }

    override fun displayAccountLoginText(text: String) {
        accountLoginTextView.text = text
    }

    /**
     * Gives an empty string when the layout has no edit text, and the presenter's length check
     * then keeps the button off.
     */
    override fun getCodeInputValue(): String = codeTextInput.editText?.text?.toString() ?: ""

    override fun showErrorOnCodeInputField(errorMessage: String) {
        codeTextInput.isErrorEnabled = true
        codeTextInput.error = errorMessage
    }
}
