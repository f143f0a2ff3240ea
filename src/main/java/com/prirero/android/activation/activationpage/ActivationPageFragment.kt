/*
 * Builds an activation screen as the View side of a presenter contract. It creates the presenter
 * in onCreate and passes dialog-button and policy-acceptance results back to it. Its helpers build
 * labeled spinners and text inputs tagged with field keys, and they keep each spinner's adapter in
 * a map under that tag. The submit button is tinted from a color state list that picks the chosen
 * color when enabled and a fixed disabled color otherwise. While started, it saves the window's
 * soft input mode, forces pan-with-hidden-keyboard, and locks non-tablets to portrait; onStop
 * hides the keyboard, unlocks orientation and restores the saved mode.
 */
package com.prirero.android.activation.activationpage

import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController

import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.prirero.android.R
import com.prirero.android.PrireRoActivity
import com.prirero.android.PrireRoApplication
import com.prirero.android.activation.ActivationSpinnerAdapterNew
import com.prirero.android.dialogs.NoInternetDialog
import com.prirero.android.eventlist.EventListFragment
import com.prirero.android.fragments.CoreFragment
import com.prirero.android.helpers.ActivationHelper
import com.prirero.android.helpers.DeviceHelper
import com.prirero.android.legalrequirements.PrireRoPolicyCreator
import com.prirero.android.legalrequirements.data.LegalRequirement
import com.prirero.android.legalrequirements.dialog.EventPolicyDialog
import com.prirero.android.models.ActivationInfo
import com.prirero.android.models.ActivationInfo.Field.FieldType
import com.prirero.android.models.navdoc.WebViewNavDoc
import com.prirero.android.navigation.NavigationUtils
import com.prirero.android.utils.ScreenUtils

import timber.log.Timber

/**
 * Fragment for activation page.
 *
 * This class also keeps the soft keyboard input mode fixed while the fragment is started and
 * restores the previous mode when it is stopped.
 */
open class ActivationPageFragment : CoreFragment(), ActivationPageContract.View, PrireRoPolicyCreator.PrireRoPolicyCheckBoxListener {

    /**
     * Not assigned in this class, so enableButton, disableButton, showButton, hideButton and
     * displayButtonText throw UninitializedPropertyAccessException if called before it is set;
     * onDestroyView checks isInitialized for this reason.
     */
    protected lateinit var button: MaterialButton
    /**
     * Spinner adapters keyed by field tag; building a second spinner with the same tag replaces
     * the earlier adapter in the map.
     */
    protected var activationSpinnerDataAdapters = HashMap<String, ActivationSpinnerAdapterNew>()
    /**
     * Mirrors the button's enabled state and is changed only by enableButton and disableButton.
     */
    protected var isButtonEnabled: Boolean = false
    protected lateinit var progressBar: ProgressBar
    protected lateinit var titleTextView: TextView
    protected lateinit var descriptionTextView: TextView
    /**
     * Assigned in onCreate, so the dialog callbacks that call it must not run before onCreate.
     */
    private lateinit var presenter: ActivationPageContract.Presenter
    /**
     * Holds the window's soft input mode from before onStart, so onStop can put it back; 0 when
     * there was no window to read.
     */
    private var currentSoftInputMode: Int = 0

    /**
     * Orange by default from onCreate, replaced by setButtonColor, and used as the enabled entry
     * of tintColorStateList.
     */
    var buttonBackgroundColor: Int = 0
    var buttonFontTextColor: Int = 0
    /**
     * State rows are matched in order: the first row (state_enabled) gives the button color, and
     * the empty second row matches every other state and gives the disabled color.
     */
    lateinit var tintColorStateList : ColorStateList

    /**
     * Label placed above an input, with 35dp side margins and a 20dp top margin.
     */
    private fun createTextLabel(label: String): TextView {
        val tv = TextView(prireRoActivity)
        val layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        layoutParams.setMargins(
                ScreenUtils.pxFromDp(prireRoActivity, 35),
                ScreenUtils.pxFromDp(prireRoActivity, 20),
                ScreenUtils.pxFromDp(prireRoActivity, 35),
                ScreenUtils.pxFromDp(prireRoActivity, 0)
        )
        tv.layoutParams = layoutParams
        tv.setTextColor(ContextCompat.getColor(prireRoActivity, R.color.gray_dark))
        tv.text = label
        return tv
    }

    /**
     * A null activity or window makes this a no-op, so the saved mode is then never applied.
     */
    private fun restoreSoftInputMode(prireRoActivity: PrireRoActivity?) {
        prireRoActivity?.window?.setSoftInputMode(currentSoftInputMode)
    }

    private fun saveCurrentSoftKeyboardInputMode() {
        currentSoftInputMode = activity?.window?.attributes?.softInputMode ?: 0
    }

    /**
     * Pans the window to keep the focused input visible and hides the soft keyboard whenever the
     * window gains focus.
     */
    private fun setSoftKeyboardInputMode() {
        activity?.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN or
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        )
    }

    /**
     * Wraps an optional label and a Spinner in a vertical LinearLayout, and registers the
     * spinner's adapter under its tag so the selected value can be read later by tag.
     */
    protected fun createSpinnerInputField(
            tag: String,
            values: List<ActivationInfo.Value>,
            label: String
    ): View {
        val ll = LinearLayout(prireRoActivity)
        ll.orientation = LinearLayout.VERTICAL

        // Blank means empty or whitespace only, so a label of spaces adds no label view.
        if (!label.isBlank()) {
            ll.addView(createTextLabel(label))
        }

        val spinner = Spinner(prireRoActivity)
        // The view id comes from the tag's hash, so two tags with the same hash would give two
        // spinners the same id.
        spinner.id = tag.hashCode()
        spinner.tag = tag
        val activationSpinnerDataAdapter = ActivationSpinnerAdapterNew(prireRoActivity, values)
        activationSpinnerDataAdapters[tag] = activationSpinnerDataAdapter
        spinner.adapter = activationSpinnerDataAdapter
        val layoutParams = LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT)
        // The top margin is 15dp below a label, which already has a 20dp top margin, and 50dp when
        // there is no label, leaving extra space above an unlabeled spinner.
        if (!label.isBlank()) {
            layoutParams.setMargins(
                    ScreenUtils.pxFromDp(prireRoActivity, 30),
                    ScreenUtils.pxFromDp(prireRoActivity, 15),
                    ScreenUtils.pxFromDp(prireRoActivity, 30),
                    0
            )
        } else {
            layoutParams.setMargins(
                    ScreenUtils.pxFromDp(prireRoActivity, 30),
                    ScreenUtils.pxFromDp(prireRoActivity, 50),
                    ScreenUtils.pxFromDp(prireRoActivity, 30),
                    0
            )
        }
        spinner.layoutParams = layoutParams
        ll.addView(spinner)
        return ll
    }

    protected fun createPrireRoPolicyView(legalRequirements: ArrayList<LegalRequirement>): View {
        // Throws if the fragment is not attached to a PrireRoActivity; this fragment is passed in
        // to receive policy checkbox clicks through onPolicyCheckBoxClicked.
        val prireRoPolicyCreator = PrireRoPolicyCreator(prireRoActivity!!, this)
        return prireRoPolicyCreator.createPrireRoPolicyView(legalRequirements)
    }

    /**
     * Returns a TextInputLayout whose hint is the placeholder after branding translation, holding
     * a single-line edit text with the field tag and an input type chosen from the field type.
     */
    protected fun createTextInputField(fieldType: FieldType, tag: String, placeholder: String): TextInputLayout {
        val til = TextInputLayout(requireContext())
        val layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        layoutParams.setMargins(
                ScreenUtils.pxFromDp(prireRoActivity!!, 30),
                ScreenUtils.pxFromDp(prireRoActivity, 2),
                ScreenUtils.pxFromDp(prireRoActivity, 30),
                0
        )
        til.layoutParams = layoutParams
        til.hint = ActivationHelper.translateBranding(placeholder)
        val textInputEditText = TextInputEditText(til.context)
        til.addView(textInputEditText)
        // The generated id only keeps the view distinct within the layout; the tag is the stable
        // key that identifies the field.
        textInputEditText.id = View.generateViewId()
        textInputEditText.tag = tag
        textInputEditText.setSingleLine(true)
        textInputEditText.setMaxLines(1)
        textInputEditText.setTextColor(Color.parseColor("#FF4A4A4A"))
        textInputEditText.setHintTextColor(Color.parseColor("#FF9B9B9B"))

        // Any other field type keeps the edit text's default input type and only logs a warning.
        when (fieldType) {
            FieldType.Textfield -> textInputEditText.inputType = InputType.TYPE_CLASS_TEXT
            FieldType.Number -> textInputEditText.inputType = InputType.TYPE_CLASS_NUMBER
            FieldType.Password -> textInputEditText.inputType =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            FieldType.Email -> textInputEditText.inputType =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            else -> Timber.w("Unknown field type")
        }
        return til
    }

    /**
     * Same as createTextInputField but adds a left-aligned label above it when the label is not
     * blank.
     */
    protected fun createTextInputFieldWithLabel(
            fieldType: FieldType,
            tag: String,
            label: String,
            placeholder: String
    ): LinearLayout {
        val ll = LinearLayout(prireRoActivity!!)
        ll.orientation = LinearLayout.VERTICAL
        ll.gravity = Gravity.LEFT
        if (!label.isBlank()) {
            ll.addView(createTextLabel(label))
        }
        ll.addView(createTextInputField(fieldType, tag, placeholder))
        return ll
    }

    /**
     * The tint list is reapplied so the button picks up any color set by setButtonColor since the
     * last call; the enabled state then selects the disabled color from it.
     */
    override fun disableButton() {
        isButtonEnabled = false
        button.isEnabled = false
        button.backgroundTintList = tintColorStateList
    }

    /**
     * Lets the device rotate again on phones; on tablets the requested orientation is left
     * unchanged.
     */
    override fun disableLockScreenInPortrait() {
        val app = PrireRoApplication.getInstance()
        if (!app.isTablet()) {
            prireRoActivity!!.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    override fun displayButtonText(text: String) {
        button.text = text
        button.contentDescription = text
    }

    override fun displayDescriptionText(description: String) {
        descriptionTextView.text = description
    }

    override fun displayTitleText(title: String) {
        titleTextView.text = title
    }

    /**
     * Same tint list as disableButton; the enabled state makes it show buttonBackgroundColor.
     */
    override fun enableButton() {
        isButtonEnabled = true
        button.isEnabled = true
        button.backgroundTintList = tintColorStateList
    }

    /**
     * Phones only; tablets keep whatever orientation they already had.
     */
    override fun enableLockScreenInPortrait() {
        val app = PrireRoApplication.getInstance()
        if (!app.isTablet()) {
            prireRoActivity!!.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    /**
     * The view lifecycle owner exists only between onCreateView and onDestroyView, and asking for
     * it outside that window throws IllegalStateException.
     */
    override fun getLifecycleOwner(): LifecycleOwner = viewLifecycleOwner

    override fun hideButton() {
        button.visibility = View.GONE
    }

    override fun hideProgressBar() {
        progressBar.visibility = View.GONE
    }

    /**
     * The default colors are set before presenter.init() runs, so a setButtonColor call from the
     * presenter replaces the defaults rather than being overwritten by them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val context = requireContext()
        buttonBackgroundColor = ContextCompat.getColor(context, R.color.prirero_orange)
        buttonFontTextColor = ContextCompat.getColor(context, android.R.color.white)

        /* Create a default color list for active and disabled submit button colors */
        tintColorStateList = ColorStateList(
            arrayOf(
                // active
                intArrayOf(android.R.attr.state_enabled),
                intArrayOf()
            ),
            intArrayOf(
                buttonBackgroundColor,
                ContextCompat.getColor(context, R.color.act_disabled_button_color)
            )
        )

        presenter = ActivationPagePresenter(this)
        presenter.init()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The button may never have been assigned, so it is checked before its click listener is
        // cleared.
        if (::button.isInitialized) {
            button.setOnClickListener(null)
        }
    }

    override fun onStart() {
        super.onStart()
        view?.isClickable = true
        // The current mode must be saved before setSoftKeyboardInputMode runs, or the value saved
        // and later restored would be this fragment's own mode.
        saveCurrentSoftKeyboardInputMode()
        setSoftKeyboardInputMode()
        // Keep non-tablet devices in portrait while this fragment is shown
        enableLockScreenInPortrait()
    }

    override fun onStop() {
        super.onStop()
        // Each step undoes one from onStart; the soft input mode is restored last, after the
        // keyboard is hidden.
        DeviceHelper.hideKeyboard(requireContext(), view)
        disableLockScreenInPortrait()
        restoreSoftInputMode(activity as PrireRoActivity)
    }

    override fun onPolicyCheckBoxClicked() {
        // override this if needed
    }

    /**
     * Only rebuilds the tint list; the button shows the new color after the next enableButton or
     * disableButton call.
     */
    override fun setButtonColor(buttonColor: Int) {
        buttonBackgroundColor = buttonColor

        tintColorStateList = ColorStateList(
            arrayOf(
                // active
                intArrayOf(android.R.attr.state_enabled),
                intArrayOf()
            ),
            intArrayOf(
                buttonBackgroundColor,
                ContextCompat.getColor(requireContext(), R.color.act_disabled_button_color)
            )
        )
    }

    /**
     * Only stores the color; nothing in this class applies it to the button text.
     */
    override fun setButtonFontColor(buttonFontColor: Int) {
        buttonFontTextColor = buttonFontColor
    }

    override fun showActivationAccountLoginLandingFragment() {
        findNavController().navigate(R.id.to_fragment_account_login_landing)
    }

    override fun showActivationEmailLoginFragment() {
        findNavController().navigate(R.id.to_fragment_email_login)
    }

    override fun showActivationEventLoginFragment() {
        findNavController().navigate(R.id.to_fragment_event_login)
    }

    override fun showActivationListPageFragment() {
        findNavController().navigate(R.id.to_fragment_activation_list)
    }

    override fun showActivationPublicLoginFragment() {
        findNavController().navigate(R.id.to_fragment_public_login)
    }

    override fun showActivationSsoFragment() {
        findNavController().navigate(R.id.to_fragment_sso)
    }

    override fun showActivationThirdPartyLoginFragment() {
        findNavController().navigate(R.id.to_fragment_third_party)
    }

    override fun showActivationUniversalLoginFragment() {
        findNavController().navigate(R.id.to_fragment_universal_login)
    }

    /**
     * Passes a fresh WebViewNavDoc under the "nav_doc" key to the scan destination.
     */
    override fun showActivationWithScanFragment() {
        val scanDoc = WebViewNavDoc()
        findNavController().navigate(
            R.id.to_fragment_activation_scan,
            Bundle().apply { putSerializable("nav_doc", scanDoc) }
        )
    }

    override fun showButton() {
        button.visibility = View.VISIBLE
    }

    /**
     * A button is added only when its label is non-empty, so two empty labels give a dialog with
     * no buttons; presses are forwarded to the presenter.
     */
    override fun showDialog(title: String, message: String, positiveButtonLabel: String, negativeButtonLabel: String) {
        val builder = MaterialAlertDialogBuilder(prireRoActivity!!)
        builder.setTitle(title)
        builder.setMessage(message)
        if (positiveButtonLabel.isNotEmpty()) {
            builder.setPositiveButton(positiveButtonLabel) { _, _ ->
                presenter.onDialogPositiveButtonPressed()
            }
        }
        if (negativeButtonLabel.isNotEmpty()) {
            builder.setNegativeButton(negativeButtonLabel) { _, _ ->
                presenter.onDialogNegativeButtonPressed()
            }
        }
        builder.show()
    }

    /**
     * Passes the email under "new_account" and pops back to the navigation root, so Back does not
     * return to activation.
     */
    override fun showEventListFragment(email: String) {
        findNavController().navigate(
            EventListFragment.eventListDirection(false).apply {
                arguments.putString("new_account", email)
            },
            NavigationUtils.popToNavRootOptions()
        )
    }

    /**
     * When every policy is accepted, the activation code captured here is passed back to the
     * presenter; the requirement list travels in the dialog's arguments.
     */
    override fun showEventPolicyDialog(activationCode: String, legalRequirements: ArrayList<LegalRequirement>) {
        val eventPolicyDialog = EventPolicyDialog.newInstance(object : EventPolicyDialog.PolicyDialogListener {
            override fun onAllPoliciesAccepted() {
                presenter.eventPoliciesAccepted(activationCode)
            }
        }).apply {
            arguments = Bundle().apply { putSerializable("legal_requirements", legalRequirements) }
        }
        eventPolicyDialog.show(childFragmentManager, "event_policy_dialog")
    }

    /**
     * clearBackStack takes precedence over addToBackStack. For example, (clear=false, add=false)
     * pops up to and including an existing entry for id before pushing it again, which replaces it
     * rather than stacking a duplicate. (false, true) uses no options and simply pushes.
     */
    override fun showFragment(id: Int, bundle: Bundle?, addToBackStack: Boolean, clearBackStack: Boolean) {
        val options = when {
            clearBackStack -> {
                NavigationUtils.popToNavRootOptions()
            }
            !addToBackStack -> {
                NavOptions.Builder().setPopUpTo(id, true).build()
            }
            else -> {
                null
            }
        }
        findNavController().navigate(id, bundle, options)
    }

    /**
     * Shown through the child fragment manager, so the dialog is tied to this fragment.
     */
    override fun showNoInternetDialog() {
        NoInternetDialog().show(childFragmentManager, "no_internet_dialog")
    }

    override fun showProgressBar() {
        progressBar.visibility = View.VISIBLE
    }

    /**
     * With no attached context the message is silently dropped.
     */
    override fun showToastMessage(message: String) {
        context?.let { Toast.makeText(it, message, Toast.LENGTH_SHORT).show() }
    }

}
