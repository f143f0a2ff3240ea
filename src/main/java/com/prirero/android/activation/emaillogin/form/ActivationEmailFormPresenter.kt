/*
 * Builds and sends the extra form of the e-mail login. The e-mail and the activation response come
 * from the page's arguments, and init adds one text or spinner field per response field. The
 * button is on only while every text field is non-blank. A click collects each field's value by id
 * and calls ActivateByEmailTask again with them, and success opens the success page with the new
 * reply.
 */
package com.prirero.android.activation.emaillogin.form

import android.os.Bundle

import androidx.core.os.bundleOf

import com.prirero.android.activation.data.DsEmailActivationResponse
import com.prirero.android.helpers.TrHelper
import com.prirero.android.models.ActivationInfo
import com.prirero.android.tasks.ActivateByEmailTask

import timber.log.Timber

/**
 * The extra form of the e-mail login: one field per field of the service's reply. Sending it asks
 * for the activation mail again, with the form's values.
 */
class ActivationEmailFormPresenter(arguments: Bundle?, private val view: ActivationEmailFormContract.View) : ActivationEmailFormContract.Presenter {

    private val trHelper = TrHelper.getInstance()
    /**
     * Missing arguments give an empty e-mail and a default response with no fields, so init adds
     * no fields and the button is enabled at once.
     */
    private val email = arguments?.getString(ActivationEmailFormFragment.EMAIL_USER_ARG) ?: ""
    private val response = arguments?.getSerializable(ActivationEmailFormFragment.EMAIL_ACTIVATION_RESPONSE_ARG) as? DsEmailActivationResponse
            ?: DsEmailActivationResponse()

    override fun init() {
        view.displayTitleText(response.title ?: trHelper.findBundled("email.form.title"))
        view.displayDescriptionText(response.description ?: trHelper.findBundled("email.form.description"))
        view.displayButtonText(trHelper.findBundled("email.form.button"))
        response.fields.forEach { field ->
            if (field.type == ActivationInfo.Field.FieldType.Spinner) {
                view.addSpinnerInputField(field.id, field.values, field.label ?: "")
            } else {
                view.addTextInputField(field.type, field.id, field.label ?: "", field.placeholder ?: "")
            }
        }
        textInputValueChanged()
    }

    override fun textInputValueChanged() {
        // Spinner fields don't count toward completeness, so a form made only of spinners enables
        // the button straight away.
        val complete = response.fields.filter { it.type != ActivationInfo.Field.FieldType.Spinner }
                .all { view.getValueFromViewWithTag(it.id).isNotBlank() }
        if (complete) view.enableButton() else view.disableButton()
    }

    override fun buttonClicked() {
        // Spinner values are sent too; if two fields share an id, the last field's value is the
        // one kept.
        val values = response.fields.associate { it.id to view.getValueFromViewWithTag(it.id) }
        view.disableButton()
        // No progress is shown here. The button stays disabled until success opens the next page
        // or onError re-checks it.
        object : ActivateByEmailTask() {
            override fun onSuccess(reply: DsEmailActivationResponse?) {
                view.showActivationSuccess(bundleOf(
                        ActivationEmailFormFragment.EMAIL_USER_ARG to email,
                        ActivationEmailFormFragment.EMAIL_ACTIVATION_RESPONSE_ARG to reply))
            }

            override fun onError(error: Throwable) {
                Timber.w(error)
                textInputValueChanged()
                view.showToastMessage(trHelper.findBundled("general.operation_failed"))
            }
        }.execute(email, 0, HashMap(values))
    }
}
