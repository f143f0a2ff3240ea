/*
 * Shows the activation-flow page where the user enters a password for an email passed in through
 * the fragment arguments. It acts as a passive view: each click or text edit is forwarded to the
 * presenter, and the presenter drives the view back through the contract methods. The lifecycle
 * order matters. onCreate builds the presenter, onCreateView binds every view before calling
 * presenter.init(), onViewCreated attaches the listeners, and onStart moves focus to the field.
 */
package com.prirero.android.activation.accountlogin.password

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import com.google.android.material.textfield.TextInputLayout
import com.prirero.android.R
import com.prirero.android.PrireRoApplication
import com.prirero.android.activation.activationpage.ActivationPageFragment

class ActivationAccountPasswordFragment : ActivationPageFragment(), ActivationAccountPasswordContract.View {

	companion object {
		const val USER_EMAIL_ARG = "user_email"
	}

	private lateinit var presenter: ActivationAccountPasswordContract.Presenter

	private lateinit var passwordTextInput: TextInputLayout

	private lateinit var forgotPasswordTextView: TextView

	private lateinit var email: String

	private fun initListeners() {
		button.setOnClickListener {
			// isButtonEnabled is declared outside this class; while it is false, taps are dropped
			// rather than reaching the presenter.
			if (isButtonEnabled) {
				presenter.buttonClicked()
			}
		}
		passwordTextInput.editText?.addTextChangedListener(object : TextWatcher {

			override fun afterTextChanged(editable: Editable) {
			}

			override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
			}

			override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
				// Only signals that the text changed; the presenter must read the text back
				// through getPasswordInputValue.
				presenter.passwordInputValueChanged()
			}
		})
		forgotPasswordTextView.setOnClickListener { presenter.forgotPasswordClicked() }
	}

	private fun requestFocus() {
		passwordTextInput.requestFocus()
	}

	override fun getPasswordInputValue(): String = passwordTextInput.editText?.text.toString()

	override fun displayForgotPasswordText(forgotPasswordText: String) {
		forgotPasswordTextView.text = forgotPasswordText
	}

	override fun hideForgotPasswordText() {
		forgotPasswordTextView.visibility = View.GONE
	}

	override fun showForgotPasswordText() {
		forgotPasswordTextView.visibility = View.VISIBLE
	}

	override fun displayPasswordInputHint(passwordInputHint: String) {
		passwordTextInput.hint = passwordInputHint
		// The hint is also set as the content description, so screen readers announce it for the
		// field.
		passwordTextInput.editText?.contentDescription = passwordInputHint
	}

	override fun showErrorOnPasswordInputField(errorMessage: String) {
		passwordTextInput.isErrorEnabled = true
		passwordTextInput.error = errorMessage
	}

	override fun showRecoverPasswordFragment(email: String) {
		// The email goes under USER_EMAIL_ARG, the same key the recover-password page reads in its
		// onCreate.
		showFragment(R.id.to_fragment_password_recover, bundleOf(USER_EMAIL_ARG to email), true)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Missing arguments or a missing key give an empty string, so email is always set before
		// the presenter is built.
		email = arguments?.getString(USER_EMAIL_ARG) ?: ""

		presenter = ActivationAccountPasswordPresenter(PrireRoApplication.getInstance().appSchemeId, email, this)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		// Inflating with a null parent means the container's layout params are not applied to the
		// root.
		val view = inflater.inflate(R.layout.fragment_account_password_manual_activation, null).also {
			passwordTextInput = it.findViewById(R.id.passwordTextInput)!!
			forgotPasswordTextView = it.findViewById(R.id.forgotPasswordTextView)!!
			button = it.findViewById(R.id.button)!!
			progressBar = it.findViewById(R.id.progressBar)!!
		}

		// Runs only after all views are bound, because the contract methods the presenter calls
		// write to these fields.
		presenter.init()

		return view
	}

	// Once per view, so a stop and start don't add the text watcher again.
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		initListeners()
	}

	override fun onStart() {
		super.onStart()

		// Runs on every start, so returning to this page puts focus back on the password field.
		requestFocus()
	}
}
