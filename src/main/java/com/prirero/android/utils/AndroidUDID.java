/*
 * Returns a random UUID string kept under the installation id key, and creates and saves it on the
 * first call. Clearing the app's data removes the stored value, so the next call makes a new id.
 */
package com.prirero.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.prirero.android.metadata.PreferenceKeys;

import java.util.UUID;

/**
 * This installation's device id: made once, kept in the boot preferences.
 */
public class AndroidUDID {

    /**
     * Synchronized so that two threads cannot both find no id and each create a different one.
     */
    public static synchronized String getUdid() {
        SharedPreferences prefs = PrireRoApplication.getInstance()
                .getSharedPreferences(PreferenceKeys.Boot.FILE_NAME, Context.MODE_PRIVATE);
        String udid = prefs.getString(PreferenceKeys.Boot.INSTALLATION_ID, null);
        if (udid == null) {
            udid = UUID.randomUUID().toString();
            // apply writes to disk in the background but updates the in-memory preferences at
            // once, so the next call in this process reads the same id.
            prefs.edit().putString(PreferenceKeys.Boot.INSTALLATION_ID, udid).apply();
        }
        return udid;
    }
}
