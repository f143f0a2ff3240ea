/*
 * Shows the landing page of account-login activation and passes its two click actions to a
 * presenter, which chooses what to display and which screen comes next. The presenter is built in
 * onCreate, before onCreateView binds the views and calls init, so any display call made during
 * init finds the views already assigned. Navigation goes back through the show methods, which hand
 * a navigation id to showFragment.
 */
package com.prirero.android.activation.accountlogin.landing

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.prirero.android.R
import com.prirero.android.activation.activationpage.ActivationPageFragment

class ActivationAccountLoginLandingFragment : ActivationPageFragment(), ActivationAccountLoginLandingContract.View
{

    // This is created once in onCreate and kept across view recreation, so init runs again on each
    // new view against the same presenter.
    private lateinit var presenter: ActivationAccountLoginLandingContract.Presenter
    private lateinit var loginManuallyTextView: TextView

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        presenter = ActivationAccountLoginLandingPresenter(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        val view = inflater.inflate(R.layout.fragment_account_login_activation_landing, null)

        // All four views are bound before presenter.init so that any display call it makes finds
        // them set, and the non-null assertions fail at once if the layout lacks an id.
        titleTextView = view.findViewById(R.id.title)!!
        descriptionTextView = view.findViewById(R.id.description)!!
        loginManuallyTextView = view.findViewById(R.id.loginManually)!!
        button = view.findViewById(R.id.button)!!

        presenter.init()

        return view
    }

    override fun onDestroyView()
    {
        super.onDestroyView()

        loginManuallyTextView.setOnClickListener(null)
    }

    override fun onStart()
    {
        super.onStart()

        // onStart can run many times for one view, and setOnClickListener replaces the earlier
        // listener, so repeating this adds no duplicate handlers.
        initListeners()
    }

    private fun initListeners()
    {
        button.setOnClickListener { presenter.buttonClicked() }

        loginManuallyTextView.setOnClickListener { presenter.loginManuallyClicked() }
    }

    override fun displayLoginManuallyText(text: String)
    {
        loginManuallyTextView.text = text
    }

    override fun showActivationAccountLoginFragment()
    {
        // This route passes no arguments, while the email route below forwards whatever bundle the
        // presenter built.
        showFragment(R.id.to_fragment_account_login, null, true)
    }

    override fun showActivationEmailFragment(bundle: Bundle)
    {
        showFragment(R.id.to_fragment_email_login, bundle, true)
    }

}
