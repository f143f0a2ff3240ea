package com.prirero.android.appscripts.core.context

import com.prirero.android.helpers.TrHelper

/**
 * The event's translations for scripts: {@code event.i18n.t("general.cancel")}.
 */
class AsInternationalization : JsObjectSelfAdapter {

    fun t(key: String): String? = TrHelper.getInstance().find(key)
}
