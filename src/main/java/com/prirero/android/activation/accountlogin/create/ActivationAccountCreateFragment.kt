/*
 * Acts as the passive view of an account-creation page, and all decisions are left to an
 * ActivationAccountCreateContract.Presenter. onCreate builds the presenter from the app scheme id
 * and the email passed in the arguments. onCreateView binds every widget and only then calls
 * presenter.init(). onViewCreated attaches the listeners, which forward each password edit and
 * each enabled button click to the presenter. The presenter answers through the override methods
 * here, which set hints, colored helper text and policy views, show an error dialog or move to the
 * success page.
 */
package com.prirero.android.activation.accountlogin.create

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputLayout
import com.prirero.android.R
import com.prirero.android.PrireRoApplication
import com.prirero.android.activation.activationpage.ActivationPageFragment
import com.prirero.android.helpers.AppHelper
import com.prirero.android.legalrequirements.data.LegalRequirement
import java.util.ArrayList

/**
 * button, progressBar and isButtonEnabled are not declared here; they come from
 * ActivationPageFragment and are assigned or read as inherited members.
 */
class ActivationAccountCreateFragment: ActivationPageFragment(), ActivationAccountCreateContract.View {

    companion object {
        const val USER_EMAIL_ARG = "user_email"
    }

    private lateinit var presenter: ActivationAccountCreateContract.Presenter

    private lateinit var prireRoPolicyContainer: LinearLayout
    private lateinit var passwordTextInput: TextInputLayout
    private lateinit var passwordDescriptionTextView: TextView
    private lateinit var passwordConfirmTextInput: TextInputLayout
    private lateinit var passwordConfirmDescriptionTextView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the argument is missing, the presenter is built with an empty email instead of
        // failing.
        val email = arguments?.getString(USER_EMAIL_ARG) ?: ""
        presenter = ActivationAccountCreatePresenter(
            PrireRoApplication.getInstance().appSchemeId,
            email,
            this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_account_login_creation, null)
        // Each !! throws immediately if the inflated layout lacks that id, so a layout edit that
        // drops a view fails here rather than later.
        prireRoPolicyContainer = view.findViewById(R.id.prireRoPolicyContainer)!!
        passwordTextInput = view.findViewById(R.id.passwordTextInput)!!
        passwordDescriptionTextView = view.findViewById(R.id.passwordDescriptionTextView)!!
        passwordConfirmTextInput = view.findViewById(R.id.passwordConfirmTextInput)!!
        passwordConfirmDescriptionTextView = view.findViewById(R.id.passwordConfirmDescriptionTextView)!!
        button = view.findViewById(R.id.button)!!
        progressBar = view.findViewById(R.id.progressBar)!!

        // This runs after all lateinit views are assigned. If init reaches back into this view's
        // display methods, those calls find the widgets already bound, which would not be true if
        // it ran earlier.
        presenter.init()
        return view
    }

    // Once per view, so a stop and start don't add the text watchers again.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initListeners()
    }

    override fun onPolicyCheckBoxClicked() {
        presenter.policyCheckBoxClicked()
    }

    override fun getPasswordInputValue(): String {
        return passwordTextInput.editText?.text.toString()
    }

    override fun getPasswordConfirmationInputValue(): String {
        return passwordConfirmTextInput.editText?.text.toString()
    }

    override fun addPrireRoPolicies(legalRequirements: ArrayList<LegalRequirement>) {
        // Each call appends another view to the container and never clears it, so two calls leave
        // two policy blocks on the page.
        prireRoPolicyContainer.addView(createPrireRoPolicyView(legalRequirements))
    }

    override fun displayPasswordDescription(description: String, colorCode: Int) {
        passwordDescriptionTextView.text = description
        // colorCode is treated as a color resource id and resolved through resources, not as an
        // ARGB value. This differs from the match and mismatch methods below, which set literal
        // colors.
        passwordDescriptionTextView.setTextColor(resources.getColor(colorCode))
    }

    override fun displayPasswordConfirmMatch(message: String) {
        passwordConfirmDescriptionTextView.setTextColor(Color.GREEN)
        passwordConfirmDescriptionTextView.text = message
    }

    override fun displayPasswordConfirmNotMatch(message: String) {
        // The mismatch state uses an opaque gray, and the match state uses Color.GREEN.
        passwordConfirmDescriptionTextView.setTextColor(Color.parseColor("#FF9B9B9B"))
        passwordConfirmDescriptionTextView.text = message
    }

    override fun displayPasswordConfirmationInputHint(passwordConfirmationInputHint: String) {
        passwordConfirmTextInput.hint = passwordConfirmationInputHint
    }

    override fun displayPasswordInputHint(passwordInputHint: String) {
        passwordTextInput.hint = passwordInputHint
    }

    override fun showActivationSuccess(bundle: Bundle) {
        // The bundle prepared by the presenter is passed unchanged to the email-success
        // destination.
        showFragment(R.id.to_fragment_email_success, bundle, true)
    }

    override fun showErrorDialog(title: String, message: String, labelPositiveButton: String) {
        // The dialog is built only once AppHelper reports the app as visible. requireContext() is
        // evaluated at that moment, so it throws if the fragment has been detached by then. The
        // supplied fragment manager is not used.
        AppHelper.onActivityVisible(object: AppHelper.OnAppVisibleCallBack {
            override fun onAppVisible(currentFragmentManager: FragmentManager?) {
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(labelPositiveButton) { dialog, _ -> dialog.dismiss() }
                    .show()
            }
        })
    }

    private fun initListeners() {
        button.setOnClickListener {
            // Clicks are dropped while the inherited isButtonEnabled flag is false, so the
            // presenter only hears clicks the page currently allows.
            if(isButtonEnabled) {
                presenter.buttonClicked()
            }
        }

        passwordTextInput.editText?.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // onTextChanged fires on every edit and passes the whole current text. The presenter
            // therefore gets the full password each time, including an empty string when the field
            // is cleared.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                presenter.passwordChanged(s.toString())
            }
        })

        passwordConfirmTextInput.editText?.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // This reports the confirmation field the same way. The presenter gets only this
                // text, so any comparison with the first field must read getPasswordInputValue.
                presenter.passwordConfirmChanged(s.toString())
            }
        })
    }
}
