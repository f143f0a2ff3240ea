/*
 * Shows the activation-flow page where the user enters an email to recover a password, prefilled
 * from the email in the fragment arguments. Each text edit passes the current text to the
 * presenter. On success, the presenter hands over a bundle that is used to navigate to the success
 * page. The lifecycle order is the same as the password page: the presenter is built in onCreate,
 * views are bound and init runs in onCreateView, and listeners attach in onViewCreated.
 */
package com.prirero.android.activation.accountlogin.recoverpassword

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.textfield.TextInputLayout
import com.prirero.android.R
import com.prirero.android.PrireRoApplication
import com.prirero.android.activation.activationpage.ActivationPageFragment

class ActivationAccountRecoverPasswordFragment : ActivationPageFragment(), ActivationAccountRecoverPasswordContract.View {

	companion object {
		const val USER_EMAIL_ARG = "user_email"
	}

	private lateinit var presenter: ActivationAccountRecoverPasswordContract.Presenter

	private lateinit var emailTextInput: TextInputLayout

	private fun initListeners() {
		button.setOnClickListener {
			if (isButtonEnabled) {
				presenter.buttonClicked()
			}
		}
		emailTextInput.editText?.addTextChangedListener(object : TextWatcher {

			override fun afterTextChanged(editable: Editable) {
			}

			override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
			}

			override fun onTextChanged(emailText: CharSequence, start: Int, before: Int, count: Int) {
				// Unlike the password page, the new text itself is passed, so the presenter need
				// not call getEmailInputValue.
				presenter.emailInputValueChanged(emailText.toString())
			}
		})
	}

	override fun getEmailInputValue(): String = emailTextInput.editText?.text.toString()

	override fun setEmailInputValue(email: String) {
		// Before onViewCreated no watcher is attached, so setting text during init does not reach
		// emailInputValueChanged; later calls do.
		emailTextInput.editText?.setText(email)
	}

	override fun displayEmailInputHint(emailInputHint: String) {
		emailTextInput.hint = emailInputHint
	}

	override fun showErrorOnEmailInputField(errorMessage: String) {
		emailTextInput.isErrorEnabled = true
		emailTextInput.error = errorMessage
	}

	override fun showRecoverSuccess(bundle: Bundle) {
		// The bundle is forwarded unchanged; this page adds no arguments of its own.
		showFragment(R.id.to_fragment_email_success, bundle, true)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Falls back to an empty string when the arguments or the key are absent.
		val email = arguments?.getString(USER_EMAIL_ARG) ?: ""

		// The email comes first and the scheme id second here, the reverse of the argument order
		// used for the password presenter.
		presenter = ActivationAccountRecoverPasswordPresenter(email, PrireRoApplication.getInstance().appSchemeId, this)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val view = inflater.inflate(R.layout.fragment_account_recover_password, null).also {
			// titleTextView and descriptionTextView are declared outside this class; the password
			// page does not bind them.
			titleTextView = it.findViewById(R.id.titleTextView)!!
			descriptionTextView = it.findViewById(R.id.descriptionTextView)!!
			emailTextInput = it.findViewById(R.id.emailTextInput)!!
			button = it.findViewById(R.id.button)!!
			progressBar = it.findViewById(R.id.progressBar)!!
		}

		// Called after binding, so a setEmailInputValue or displayEmailInputHint issued during
		// init finds emailTextInput already set.
		presenter.init()

		return view
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// Listeners attach after init, so values set during init do not trigger them; once per
		// view, so a stop and start don't add the text watcher again.
		initListeners()
	}
}
