package com.prirero.android.eventlist.data

/**
 * An error of the event list's data: the code the error dialog shows and the i18n key of its text.
 */
data class TPLError(val uiErrorCode: Int, val i18nKey: String)
