/*
 * Shows a form whose text and spinner fields are added at runtime, and passes input to an
 * ActivationEmailFormPresenter built from the fragment arguments. Views are bound first, then the
 * presenter is initialised. Text edits and enabled button clicks are forwarded to the presenter.
 * The presenter reads values back by field id, and a success result navigates onward with a
 * bundle.
 */
package com.prirero.android.activation.emaillogin.form

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Spinner

import com.google.android.material.textfield.TextInputEditText
import com.prirero.android.R
import com.prirero.android.activation.activationpage.ActivationPageFragment
import com.prirero.android.models.ActivationInfo

class ActivationEmailFormFragment : ActivationPageFragment(), ActivationEmailFormContract.View {
    companion object {
        const val EMAIL_USER_ARG = "email_user_arg"
        const val EMAIL_ACTIVATION_RESPONSE_ARG = "email_activation_response_arg"
    }

    private lateinit var formContainer: LinearLayout

    private lateinit var presenter: ActivationEmailFormContract.Presenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created in onCreate so it exists before onCreateView calls init on it.
        presenter = ActivationEmailFormPresenter(arguments, this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val emailLoginFormLayout = inflater.inflate(R.layout.fragment_email_form_activation, null)

        // The non-null assertions make a layout lacking any of these ids fail immediately. The
        // button and text fields are inherited from ActivationPageFragment.
        formContainer = emailLoginFormLayout.findViewById(R.id.formContainer)!!
        button = emailLoginFormLayout.findViewById(R.id.button)!!
        titleTextView = emailLoginFormLayout.findViewById(R.id.titleTextView)!!
        descriptionTextView = emailLoginFormLayout.findViewById(R.id.descriptionTextView)!!

        // Called only after every view above is assigned, so view methods triggered from init find
        // them bound.
        presenter.init()

        return emailLoginFormLayout
    }

    override fun onStart() {
        super.onStart()
        // Runs on each start. setOnClickListener replaces the previous listener, so repeated
        // starts do not stack handlers.
        initListeners()
    }

    private fun initListeners() {
        button.setOnClickListener {
            // Clicks reach the presenter only while isButtonEnabled is true. Otherwise they are
            // silently dropped.
            if (isButtonEnabled) {
                presenter.buttonClicked()
            }
        }
    }

    private fun addTextInputListener(textInput: TextInputEditText) {
        textInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {}
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}

            // Every keystroke notifies the presenter, which can re-evaluate the form. The other
            // two callbacks do nothing.
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                presenter.textInputValueChanged()
            }
        })
    }

    override fun addTextInputField(fieldType: ActivationInfo.Field.FieldType, id: String, label: String, placeholder: String) {
        val viewGroup = createTextInputFieldWithLabel(fieldType, id, label, placeholder)

        // The new edit text is found by the tag equal to its field id. The same tag lets
        // getValueFromViewWithTag read it later.
        viewGroup.findViewWithTag<TextInputEditText>(id).apply {
            addTextInputListener(this)
        }

        formContainer.addView(viewGroup)
    }

    override fun addSpinnerInputField(id: String, values: List<ActivationInfo.Value>, label: String) {
        val viewGroup = createSpinnerInputField(id, values, label)

        formContainer.addView(viewGroup)
    }

    /**
     * Text inputs return their text. Spinners map the selected position through the adapter stored
     * under the same id, so selecting position 2 returns the identifier of item 2. Any other view,
     * or a missing adapter or item, yields an empty string.
     */
    override fun getValueFromViewWithTag(id: String): String {
        val viewGroup: View? = formContainer.findViewWithTag<View>(id)

        if (viewGroup is TextInputEditText) {
            return viewGroup.text.toString()
        } else if (viewGroup is Spinner) {
            val spinnerAdapter = activationSpinnerDataAdapters[id]

            return spinnerAdapter?.getItem(viewGroup.selectedItemPosition)?.identifier
                    ?: ""
        }

        return ""
    }

    override fun showActivationSuccess(bundle: Bundle) {
        // The success screen is added to the back stack without clearing it, so back returns to
        // this form.
        showFragment(R.id.to_fragment_email_success, bundle, true, false)
    }
}
