/*
 * Declares the extra form page. The presenter builds text and spinner fields through the view and
 * reads each one back by its field id with getValueFromViewWithTag. It hands the view a Bundle
 * once the activation request succeeds.
 */
package com.prirero.android.activation.emaillogin.form

import android.os.Bundle

import com.prirero.android.activation.activationpage.ActivationPageContract
import com.prirero.android.models.ActivationInfo

/**
 * Contract of the extra form of the e-mail login: fields built from the service's reply.
 */
interface ActivationEmailFormContract {
    interface Presenter {
        fun init()
        fun buttonClicked()
        fun textInputValueChanged()
    }

    interface View : ActivationPageContract.View {
        fun addTextInputField(fieldType: ActivationInfo.Field.FieldType, id: String, label: String, placeholder: String)
        fun addSpinnerInputField(id: String, values: List<ActivationInfo.Value>, label: String)
        fun getValueFromViewWithTag(id: String): String
        fun showActivationSuccess(bundle: Bundle)
    }
}
