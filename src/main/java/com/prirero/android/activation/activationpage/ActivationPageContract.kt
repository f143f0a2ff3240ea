/*
 * Defines the model-view-presenter contract for the activation pages. The view forwards user
 * actions such as button clicks and policy acceptance to a Presenter. The presenter gets the
 * results of asynchronous loads through paired success and failure callbacks. It then drives a
 * View, which shows texts, button and progress state, dialogs and the next login screen.
 * PasswordView is a separate capability for screens with password and confirmation inputs.
 */
package com.prirero.android.activation.activationpage

import android.os.Bundle

import androidx.annotation.ColorRes
import androidx.annotation.IdRes
import androidx.lifecycle.LifecycleOwner

import com.prirero.android.R
import com.prirero.android.legalrequirements.data.LegalRequirement
import com.prirero.android.models.ActivationInfo
import com.prirero.android.utils.analytics.properties.LoginProperty

import java.util.ArrayList

interface ActivationPageContract {
    /**
     * Implementations receive both user events and load outcomes, so they must handle a load
     * callback arriving at any time after init.
     */
    interface Presenter {
        fun init()
        fun eventPoliciesAccepted(activationCode: String)
        fun buttonClicked()

        /**
         * Each load reports either the success callback or the error callback. The error message
         * may be null.
         */
        fun onActivationInfoLoadSuccess()
        fun onActivationInfoLoadError(errorMessage: String?)

        fun onRequestResetPasswordEmailSuccess()
        fun onRequestResetPasswordEmailFailed()

        fun onDialogPositiveButtonPressed()
        fun onDialogNegativeButtonPressed()

        /**
         * Legal requirements have three outcomes: downloaded, failed with an optional message, or
         * missing.
         */
        fun onLegalRequirementsDownloaded()
        fun onLegalRequirementsFailed(errorMessage: String?)
        fun onLegalRequirementsMissing()

        /**
         * Called with the button's background and font colours once the activation theme has
         * loaded.
         */
        fun onButtonActivationThemeLoaded(buttonBackgroundColor: Int, buttonFontColor: Int)

        /**
         * errorCode defaults to null, so success and progress states can be tracked without one.
         */
        fun trackAnalyticLoginEvent(activationType: ActivationInfo.Type, state: LoginProperty.State, errorCode: Int? = null)
        fun trackAnalyticPinActivationEvent(activationType: ActivationInfo.Type, state: LoginProperty.State, errorCode: Int? = null)
    }

    interface View {
        fun showNoInternetDialog()

        fun displayTitleText(title: String)
        fun displayDescriptionText(description: String)
        fun displayButtonText(text: String)

        fun showProgressBar()
        fun hideProgressBar()

        /**
         * Enabling controls whether the button acts. Showing controls whether it is visible at
         * all.
         */
        fun enableButton()
        fun disableButton()
        fun showButton()
        fun hideButton()
        fun setButtonColor(buttonColor: Int)
        fun setButtonFontColor(buttonFontColor: Int)
        /**
         * Lets the presenter tie observers to the view's lifecycle.
         */
        fun getLifecycleOwner(): LifecycleOwner

        fun enableLockScreenInPortrait()
        fun disableLockScreenInPortrait()

        /**
         * Receives the code with the requirements so that acceptance can be reported back through
         * eventPoliciesAccepted.
         */
        fun showEventPolicyDialog(activationCode: String, legalRequirements: ArrayList<LegalRequirement>)

        /**
         * Each of these opens one specific activation screen. showFragment is the generic form for
         * any destination id.
         */
        fun showActivationListPageFragment()
        fun showActivationThirdPartyLoginFragment()
        fun showActivationUniversalLoginFragment()
        fun showActivationAccountLoginLandingFragment()
        fun showActivationEmailLoginFragment()
        fun showActivationSsoFragment()
        fun showActivationPublicLoginFragment()
        fun showActivationWithScanFragment()
        fun showActivationEventLoginFragment()

        /**
         * clearBackStack defaults to false, so callers only add to or keep the current back stack
         * unless they ask otherwise.
         */
        fun showFragment(@IdRes id: Int, bundle: Bundle?, addToBackStack: Boolean, clearBackStack: Boolean = false)
        fun showEventListFragment(email: String)
        fun showToastMessage(message: String)

        /**
         * Both button labels are optional, so a dialog can be shown with just a title and message.
         */
        fun showDialog(title: String, message: String, positiveButtonLabel: String = "", negativeButtonLabel: String = "")
    }

    interface PasswordView{
        fun displayPasswordInputHint(passwordInputHint: String)
        fun displayPasswordConfirmationInputHint(passwordConfirmationInputHint: String)
        /**
         * The colour defaults to the normal input-description colour. Callers pass another
         * resource to mark errors or hints.
         */
        fun displayPasswordDescription(description: String, @ColorRes colorCode: Int = R.color.inputTextDescription)
        fun getPasswordInputValue(): String
        fun getPasswordConfirmationInputValue(): String
        fun displayPasswordConfirmMatch(message: String)

        fun displayPasswordConfirmNotMatch(message: String)
    }
}
