package com.prirero.android.utils.analytics.events

import com.prirero.android.models.ActivationInfo
import com.prirero.android.utils.analytics.AnalyticManager
import com.prirero.android.utils.analytics.properties.LoginProperty

/**
 * A login by code or account, worked or failed. Creating it reports it, which is how its callers
 * use it.
 */
class LoginEvent @JvmOverloads constructor(
    activationType: ActivationInfo.Type,
    branding: String?,
    state: LoginProperty.State,
    errorCode: Int? = null
) : Event("login_evt") {

    init {
        property = LoginProperty(activationType.name, branding, state, errorCode)
        AnalyticManager.getInstance().add(this)
    }
}
