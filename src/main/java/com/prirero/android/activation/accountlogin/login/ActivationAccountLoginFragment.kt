/*
 * Collects an email on the manual account-login activation page and hands each input change and
 * button press to a presenter, which decides the next step. The presenter answers through the view
 * methods by showing an email error, opening the password or account-creation screen with the
 * email in a bundle, adding policy views, or starting a sync with an activation code, possibly
 * after a reopen dialog. The presenter is built in onCreate with the app scheme id, so it exists
 * before onCreateView binds the views and calls init.
 */
package com.prirero.android.activation.accountlogin.login

import android.content.DialogInterface
import android.text.Editable
import android.text.TextWatcher
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController

import com.google.android.material.textfield.TextInputLayout
import com.prirero.android.R
import com.prirero.android.PrireRoApplication
import com.prirero.android.activation.activationpage.ActivationPageFragment
import com.prirero.android.dialogs.YesNoDialog
import com.prirero.android.fragments.sync.SyncFragment
import com.prirero.android.fragments.sync.data.SyncParams
import com.prirero.android.legalrequirements.data.LegalRequirement

import java.util.ArrayList

class ActivationAccountLoginFragment : ActivationPageFragment(), ActivationAccountLoginContract.View
{

    private lateinit var presenter: ActivationAccountLoginContract.Presenter
    private lateinit var emailTextInput: TextInputLayout
    // Each addPrireRoPolicies call adds another child view to this container, and nothing here
    // clears it.
    private lateinit var prireRoPolicyContainer: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        val appSchemeId = PrireRoApplication.getInstance().getAppSchemeId()
        presenter = ActivationAccountLoginPresenter(appSchemeId, this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        val view = inflater.inflate(R.layout.fragment_account_login_manual_activation, null)

        emailTextInput = view.findViewById(R.id.emailTextInput)!!
        prireRoPolicyContainer = view.findViewById(R.id.prireRoPolicyContainer)!!
        button = view.findViewById(R.id.button)!!
        progressBar = view.findViewById(R.id.progressBar)!!

        presenter.init()

        return view
    }

    override fun onResume()
    {
        super.onResume()

        // The field's current text is sent again on each resume, so the presenter sees text the
        // field kept or restored while the page was away, even when no keystroke fired the
        // watcher.
        presenter.emailInputValueChanged(getEmailInputValue())
    }

    // Once per view, so a stop and start don't add the text watcher again.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        initListeners()
    }

    private fun initListeners()
    {
        button.setOnClickListener {
            // Clicks reach this listener even when the inherited enabled flag is false, and this
            // check keeps the presenter from acting in that case.
            if (isButtonEnabled) {
                presenter.buttonClicked()
            }
        }

        emailTextInput.editText?.addTextChangedListener(object: TextWatcher {

            override fun afterTextChanged(editable: Editable)
            {
            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int)
            {
            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int)
            {
                // This fires on every edit, including pastes and deletions, so the presenter
                // receives each intermediate value and not only the finished address.
                presenter.emailInputValueChanged(charSequence.toString())
            }

        })
    }

    override fun displayEmailInputHint(emailInputHint: String)
    {
        emailTextInput.hint = emailInputHint

        // The hint string is reused as the content description, so screen readers announce the
        // field's purpose.
        emailTextInput.editText?.contentDescription = emailInputHint
    }

    override fun addPrireRoPolicies(legalRequirements: ArrayList<LegalRequirement>)
    {
        val prireRoPolicyView = createPrireRoPolicyView(legalRequirements)

        prireRoPolicyContainer.addView(prireRoPolicyView)
    }

    override fun getEmailInputValue(): String = emailTextInput.editText?.text.toString()

    override fun showExistingAccount(email: String)
    {
        // showNewAccount uses the same key, so both next screens receive the address in the same
        // way.
        val bundle = bundleOf(
                "user_email" to email
        )

        showFragment(R.id.to_fragment_account_password, bundle, true)
    }

    override fun showNewAccount(email: String)
    {
        val bundle = bundleOf(
                "user_email" to email
        )

        showFragment(R.id.to_fragment_account_create, bundle, true)
    }

    override fun showErrorOnEmailInputField(errorMessage: String)
    {
        // Error mode is turned on first, so the layout shows the message set on the next line.
        emailTextInput.isErrorEnabled = true
        emailTextInput.error = errorMessage
    }

    override fun activateWithActivationCode(activationCode: String)
    {
        // The sync is marked as neither opened from the event list nor an invitation, and only the
        // activation code and these params are passed, with the other two arguments left null.
        val syncParams = SyncParams.openedFromEventList(false).isAnInvitation(false)

        val action = SyncFragment.syncFragmentDirections(null, activationCode, syncParams, null)

        // This navigates through the controller directly instead of showFragment, using the action
        // built for the sync screen.
        findNavController().navigate(action)
    }

    override fun showReopenEventDialog(activationCode: String, title: String, message: String)
    {
        // Yes runs the same path as a direct activation and no hands control back to the
        // presenter, so reopening happens only when the user confirms.
        val okListener = DialogInterface.OnClickListener { _, _ -> activateWithActivationCode(activationCode) }
        val cancelListener = DialogInterface.OnClickListener { _, _ -> presenter.noButtonDialogClicked() }

        YesNoDialog().showSelf(title, message, okListener, cancelListener)
    }

    override fun onPolicyCheckBoxClicked()
    {
        // The fragment keeps no checkbox state of its own, and the click goes straight to the
        // presenter.
        presenter.policyCheckBoxClicked()
    }

}
