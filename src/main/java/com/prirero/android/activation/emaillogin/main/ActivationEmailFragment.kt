/*
 * Shows the email step of activation: it inflates the layout, connects the button and email field
 * to a presenter, and draws whatever the presenter asks for. The presenter is built in onCreate
 * from the fragment arguments. It has to exist before onCreateView calls presenter.init(). Each
 * text change is passed to the presenter. Button clicks reach it only while isButtonEnabled is
 * true. The presenter moves on to the form or success screen through showFragment, passing the
 * bundle it supplies.
 */
package com.prirero.android.activation.emaillogin.main

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.prirero.android.R
import com.prirero.android.activation.activationpage.ActivationPageFragment
import com.prirero.android.legalrequirements.data.LegalRequirement
import java.util.ArrayList

class ActivationEmailFragment : ActivationPageFragment(), ActivationEmailContract.View {

    private lateinit var presenter: ActivationEmailContract.Presenter

    private lateinit var prireRoPolicyContainer: LinearLayout
    private lateinit var emailTextInput: TextInputLayout
    private lateinit var emailInputDescriptionTextView: TextView

    /**
     * Only onTextChanged acts: it sends the whole current text to the presenter on every change,
     * so the presenter sees each partial value.
     */
    private val listener = object : TextWatcher {
        override fun afterTextChanged(editable: Editable) {

        }

        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            presenter.emailInputValueChanged(charSequence.toString())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Created in onCreate, which runs once per fragment instance, so one presenter outlives
        // view re-creation while init still runs once per view.
        presenter = ActivationEmailPresenter(this.arguments, this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated with a null parent, so the root's layout params are not resolved against the
        // container.
        val v: View = inflater.inflate(R.layout.fragment_email_activation, null)

        prireRoPolicyContainer = v.findViewById(R.id.prireRoPolicyContainer)!!

        emailTextInput = v.findViewById(R.id.emailTextInput)!!
        emailInputDescriptionTextView = v.findViewById(R.id.emailInputDescription)!!

        // button and progressBar come from ActivationPageFragment and must be set here, before
        // initListeners uses button in onViewCreated.
        button = v.findViewById(R.id.button)!!
        progressBar = v.findViewById(R.id.progressBar)!!

        // Runs after every field above is assigned, so view methods it calls back into find them
        // set.
        presenter.init()

        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Removes the same watcher instance that initListeners added, so the field of the
        // discarded view stops feeding the presenter.
        emailTextInput.editText?.removeTextChangedListener(listener)
    }

    // Once per view, as onDestroyView removes the watcher once.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initListeners()
    }

    private fun initListeners() {
        button.setOnClickListener {
            if (isButtonEnabled) {
                presenter.buttonClicked()
            }
        }

        emailTextInput.editText?.addTextChangedListener(listener)
    }

    override fun onPolicyCheckBoxClicked() {
        presenter.policyCheckBoxClicked()
    }

    override fun addPrireRoPolicies(legalRequirements: ArrayList<LegalRequirement>) {
        val prireRoPolicyView = createPrireRoPolicyView(legalRequirements)
        // Appends rather than replaces, so each call adds one more policy view to the container.
        prireRoPolicyContainer.addView(prireRoPolicyView)
    }

    override fun displayEmailInputDescription(emailInputDescription: String?) {
        emailInputDescriptionTextView.text = emailInputDescription
    }

    override fun displayEmailInputHint(emailInputHint: String?) {
        emailTextInput.hint = emailInputHint

        // The hint also serves as the field's accessibility description.
        emailTextInput.editText?.contentDescription = emailInputHint
    }

    override fun getEmailInputValue(): String {
        // With a null editText, toString on the null text yields the string "null".
        return emailTextInput.editText?.text.toString()
    }

    override fun showActivationForm(bundle: Bundle) {
        showFragment(R.id.to_fragment_email_form, bundle, true)
    }

    override fun showActivationSuccess(bundle: Bundle) {
        showFragment(R.id.to_fragment_email_success, bundle, true)
    }

    override fun showErrorOnTextInputField(errorMessage: String) {
        emailTextInput.isErrorEnabled = true
        emailTextInput.error = errorMessage
    }
}
