package com.prirero.android.pushtoken

import androidx.preference.PreferenceManager
import com.prirero.android.PrireRoApplication
import java.util.UUID
import timber.log.Timber

/**
 * Keeps this device's push token. No push service can be had here (see the README's stand-ins), so
 * the token is made once on this device and kept in the preferences, where a push service would
 * hand it over.
 */
object PushTokenManager {

    private const val PUSH_TOKEN_KEY = "push_token"

    fun createPushToken(app: PrireRoApplication) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(app)
        if (preferences.getString(PUSH_TOKEN_KEY, null) == null) {
            preferences.edit().putString(PUSH_TOKEN_KEY, UUID.randomUUID().toString()).apply()
        }
        Timber.v("Push token: %s", preferences.getString(PUSH_TOKEN_KEY, null))
    }
}
