package com.prirero.android.activation.accountlogin.password

import com.prirero.android.activation.data.SignInApi
import com.prirero.android.helpers.TrHelper
import com.prirero.android.models.MeDoc

import io.reactivex.android.schedulers.AndroidSchedulers

import timber.log.Timber

/**
 * The password page. POST accounts/login {schemeId, email, password} replies with the account's
 * token, kept in the Me document; the event list then shows the account's events.
 */
class ActivationAccountPasswordPresenter(private val appSchemeId: String, private val email: String,
                                         private val view: ActivationAccountPasswordContract.View) : ActivationAccountPasswordContract.Presenter {

    private val trHelper = TrHelper.getInstance()

    override fun init() {
        view.displayPasswordInputHint(trHelper.findBundled("account.password.placeholder"))
        view.displayForgotPasswordText(trHelper.findBundled("account.password.forgot"))
        view.showForgotPasswordText()
        view.displayButtonText(trHelper.findBundled("account.password.button"))
        view.hideProgressBar()
        view.disableButton()
    }

    override fun passwordInputValueChanged() {
        if (view.getPasswordInputValue().isNotEmpty()) view.enableButton() else view.disableButton()
    }

    override fun buttonClicked() {
        view.showProgressBar()
        view.disableButton()
        val body = mapOf("schemeId" to appSchemeId, "email" to email, "password" to view.getPasswordInputValue())
        SignInApi.post("accounts/login", body)
                .flatMap { reply -> MeDoc.get().flatMapCompletable { it.storeEmailAccount(email, reply.path("token").asText()) }.toSingleDefault(email) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    view.hideProgressBar()
                    view.showEventListFragment(email)
                }, { error ->
                    Timber.w(error)
                    view.hideProgressBar()
                    passwordInputValueChanged()
                    view.showErrorOnPasswordInputField(
                            (error as? SignInApi.SignInException)?.body?.path("message")?.asText()?.takeIf { it.isNotEmpty() }
                                    ?: trHelper.findBundled("account.password.wrong"))
                })
    }

    override fun forgotPasswordClicked() {
        view.showRecoverPasswordFragment(email)
    }
}
