/*
 * Presents every activation page through ActivationPageContract.View, and also the activation
 * landing page when that view is a CodeView. init themes the button and binds a CodeView, which
 * then calls loadActivationInfo. Its reply either opens the page of the login type, once per
 * presenter, or fills in the code page. A click checks the code's length and fetches the event's
 * policies by brand and the code's first three characters. It then shows the policies or goes
 * straight to eventPoliciesAccepted, which asks MeDoc for an event already activated with the code
 * before ActivateByCodeConsumer takes over.
 */
package com.prirero.android.activation.activationpage

import android.graphics.Color

import com.prirero.android.PrireRoApplication
import com.prirero.android.activation.data.SignInApi
import com.prirero.android.helpers.ErrorUiNotifier
import com.prirero.android.helpers.NetworkHelper
import com.prirero.android.helpers.ThemeHelper
import com.prirero.android.helpers.TrHelper
import com.prirero.android.legalrequirements.LegalRequirementsManager
import com.prirero.android.legalrequirements.LegalRequirementsManagerImpl
import com.prirero.android.legalrequirements.data.LegalRequirement
import com.prirero.android.models.ActivationInfo
import com.prirero.android.models.MeDoc
import com.prirero.android.utils.analytics.events.LoginEvent
import com.prirero.android.utils.analytics.properties.LoginProperty

import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.ArrayList

import timber.log.Timber

/**
 * Presenter of every activation page: it themes the submit button. On the activation page itself
 * (a CodeView) it also loads the activation info of the app scheme, which either opens the page of
 * its login type or asks for the activation code here; the code then passes the event's policies
 * before the sync screen opens.
 */
class ActivationPagePresenter(private val view: ActivationPageContract.View) : ActivationPageContract.Presenter {

    /**
     * The page that also takes the activation code (the activation landing page).
     */
    interface CodeView {
        fun bindPresenter(presenter: ActivationPagePresenter)
        fun displayCodeInputHint(hint: String)
        fun displayScanText(text: String)
        fun displayAccountLoginText(text: String)
        fun getCodeInputValue(): String
        fun showErrorOnCodeInputField(errorMessage: String)
    }

    companion object {
        /**
         * Shortest trimmed code accepted. It is also the length of the prefix used for the policy
         * lookup, so a code must reach it before substring(0, MIN_CODE_LENGTH) can run.
         */
        const val MIN_CODE_LENGTH = 3
        /**
         * Tag passed to LegalRequirementsManagerImpl with the policy request.
         */
        private const val TAG = "ActivationPagePresenter"
    }

    val trHelper: TrHelper = TrHelper.getInstance()
    private val app = PrireRoApplication.getInstance()
    /**
     * Set only by a successful loadActivationInfo; while it is null, onActivationInfoLoadSuccess
     * returns without touching the view.
     */
    private var activationInfo: ActivationInfo? = null
    /**
     * Stays Standard until the info arrives, and a null type in the info also maps to Standard. It
     * is the type given to both login analytics calls in this presenter.
     */
    private var activationType = ActivationInfo.Type.Standard
    /**
     * Keeps the login-type redirect to a single time per presenter, even when the info is reloaded
     * after the retry dialog.
     */
    private var loginPageShown = false

    override fun init() {
        ThemeHelper.getInstance().getContainerTheme().subscribe({ containerTheme ->
            val button = containerTheme.getActivationScreens().path("button")
            val themeHelper = ThemeHelper.getInstance()
            // path returns a missing node rather than null, so an absent button or color key still
            // reaches parseColor, here with the app's orange and white as second arguments.
            onButtonActivationThemeLoaded(
                    themeHelper.parseColor(button.path("background_color").asText(), app.resources.getColor(com.prirero.android.R.color.prirero_orange)),
                    themeHelper.parseColor(button.path("title").path("font_color").asText(), Color.WHITE))
        }, { Timber.w(it) })
        // The code page loads the activation info itself, once its views are bound.
        (view as? CodeView)?.bindPresenter(this)
    }

    /**
     * GET activation-info/{appSchemeId}.
     */
    fun loadActivationInfo() {
        view.showProgressBar()
        view.disableButton()
        SignInApi.get("activation-info/${app.appSchemeId}").subscribe({ json ->
            activationInfo = SignInApi.mapper.treeToValue(json, ActivationInfo::class.java)
            onActivationInfoLoadSuccess()
        }, { error ->
            Timber.w(error)
            onActivationInfoLoadError(error.message)
        })
    }

    override fun onActivationInfoLoadSuccess() {
        val info = activationInfo ?: return
        activationType = info.type ?: ActivationInfo.Type.Standard
        // The page of the login type opens once; back from it, the code can be typed here.
        if (!loginPageShown) {
            loginPageShown = true
            when (activationType) {
                ActivationInfo.Type.AccountLogin -> view.showActivationAccountLoginLandingFragment()
                ActivationInfo.Type.EmailLogin -> view.showActivationEmailLoginFragment()
                // Every other type activates with a code, typed here.
                else -> Unit
            }
        }
        view.hideProgressBar()
        // Each text falls back to a bundled key when the info leaves it null.
        view.displayTitleText(info.title ?: trHelper.findBundled("instantiation.title"))
        view.displayDescriptionText(info.description ?: trHelper.findBundled("instantiation.description"))
        view.displayButtonText(info.buttonTitle ?: trHelper.findBundled("instantiation.button"))
        (view as? CodeView)?.apply {
            displayCodeInputHint(trHelper.findBundled("instantiation.code.placeholder"))
            displayScanText(trHelper.findBundled("instantiation.scan.button"))
            displayAccountLoginText(trHelper.findBundled("instantiation.account_login"))
        }
        // Re-applies the length rule to whatever the field already holds, since the load disabled
        // the button. A view that is not a CodeView passes an empty string, which disables the
        // button.
        codeInputValueChanged((view as? CodeView)?.getCodeInputValue() ?: "")
    }

    override fun onActivationInfoLoadError(errorMessage: String?) {
        view.hideProgressBar()
        // When offline, only the no-internet dialog is shown. Otherwise the error message, or a
        // generic one, is offered with retry and cancel.
        if (!NetworkHelper.isOnline()) {
            view.showNoInternetDialog()
            return
        }
        view.showDialog(trHelper.findBundled("general.error"),
                errorMessage ?: trHelper.findBundled("general.operation_failed"),
                trHelper.findBundled("general.retry"),
                trHelper.findBundled("general.cancel"))
    }

    fun codeInputValueChanged(code: String) {
        // Trims before counting: "  ab " is 2 characters after the trim and keeps the button off,
        // while "abc" enables it.
        if (code.trim().length >= MIN_CODE_LENGTH) view.enableButton() else view.disableButton()
    }

    fun scanClicked() {
        view.showActivationWithScanFragment()
    }

    /**
     * Signing in with an account lists the events the account is invited to.
     */
    fun accountLoginClicked() {
        view.showActivationAccountLoginLandingFragment()
    }

    /**
     * The activation code first passes the event's policies, fetched by brand and the code's
     * first three characters.
     */
    override fun buttonClicked() {
        // Only a CodeView carries a code; on any other view the click does nothing here.
        val code = (view as? CodeView)?.getCodeInputValue()?.trim() ?: return
        // Guards the substring below: with a trimmed code of 2 characters, substring(0, 3) would
        // throw.
        if (code.length < MIN_CODE_LENGTH) {
            (view as CodeView).showErrorOnCodeInputField(trHelper.findBundled("instantiation.code.too_short"))
            return
        }
        view.showProgressBar()
        view.disableButton()
        // For the code "ABC123" the lookup uses the prefix "ABC" together with the app's branding.
        LegalRequirementsManagerImpl.getLegalRequirementsForBrandAndShortCode(app.appBranding, code.substring(0, MIN_CODE_LENGTH),
                object : LegalRequirementsManager.LoadLegalRequirementsCallback {
                    override fun onDownloadFailed(t: Throwable) {
                        Timber.w(t)
                        onLegalRequirementsFailed(t.message)
                    }

                    // With no policies for the event, the code goes straight on as if they had
                    // been accepted.
                    override fun onDownloadMissing() {
                        onLegalRequirementsMissing()
                        eventPoliciesAccepted(code)
                    }

                    override fun onDownloadSuccess(legalRequirements: ArrayList<LegalRequirement>) {
                        onLegalRequirementsDownloaded()
                        // Unlike the missing case, the code is handed to the view along with the
                        // policies instead of going on to eventPoliciesAccepted here.
                        view.showEventPolicyDialog(code, legalRequirements)
                    }
                }, TAG)
    }

    /**
     * An event activated before with this code is reopened only once the user confirms.
     */
    override fun eventPoliciesAccepted(activationCode: String) {
        // The Ok login state is reported before the MeDoc lookup runs.
        trackAnalyticLoginEvent(activationType, LoginProperty.State.Ok)
        // Emits whether MeDoc already holds an event for this code. A failing MeDoc read counts as
        // false, and the result reaches ActivateByCodeConsumer on the main thread.
        MeDoc.get().map { meDoc -> meDoc.getEvent(activationCode) != null }
                .onErrorReturnItem(false)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ActivateByCodeConsumer(this, activationCode), { Timber.e(it) })
    }

    override fun onRequestResetPasswordEmailSuccess() {
        view.hideProgressBar()
        view.showToastMessage(trHelper.findBundled("account.recover.sent"))
    }

    override fun onRequestResetPasswordEmailFailed() {
        view.hideProgressBar()
        view.showToastMessage(trHelper.findBundled("general.operation_failed"))
    }

    override fun onDialogPositiveButtonPressed() {
        // Retry reloads the activation info; loginPageShown stays set, so the redirect is not
        // repeated.
        loadActivationInfo()
    }

    override fun onDialogNegativeButtonPressed() {
        // Cancel shows and enables the button without info; buttonClicked still enforces the
        // minimum length.
        view.showButton()
        view.enableButton()
    }

    override fun onLegalRequirementsDownloaded() {
        view.hideProgressBar()
        view.enableButton()
    }

    override fun onLegalRequirementsFailed(errorMessage: String?) {
        view.hideProgressBar()
        view.enableButton()
        // The same error code goes both to analytics and to the bundled error dialog.
        trackAnalyticLoginEvent(activationType, LoginProperty.State.Ko, 1721)
        ErrorUiNotifier.showDialogBundled(1721, "general.operation_failed")
    }

    override fun onLegalRequirementsMissing() {
        view.hideProgressBar()
        view.enableButton()
    }

    override fun onButtonActivationThemeLoaded(buttonBackgroundColor: Int, buttonFontColor: Int) {
        view.setButtonColor(buttonBackgroundColor)
        view.setButtonFontColor(buttonFontColor)
    }

    override fun trackAnalyticLoginEvent(activationType: ActivationInfo.Type, state: LoginProperty.State, errorCode: Int?) {
        LoginEvent(activationType, app.appBranding, state, errorCode)
    }

    override fun trackAnalyticPinActivationEvent(activationType: ActivationInfo.Type, state: LoginProperty.State, errorCode: Int?) {
        LoginEvent(activationType, app.appBranding, state, errorCode)
    }
}
