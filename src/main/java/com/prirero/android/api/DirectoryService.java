package com.prirero.android.api;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.prirero.android.metadata.PreferenceKeys;

/**
 * Where the directory service is: the default one, or the override set in the diagnostics
 * screen (preferences ds_override and ds_override_url).
 */
public class DirectoryService {

    public static final String DEFAULT_DS_URL = "https://ds.eventapp.example";

    public static String getDsUrl() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PrireRoApplication.getInstance());
        String custom = prefs.getString(PreferenceKeys.LAST_DS_OVERRIDE_URL, null);
        if (prefs.getBoolean(PreferenceKeys.DS_OVERRIDE_ENABLED, false) && !TextUtils.isEmpty(custom)) {
            return custom;
        }
        return DEFAULT_DS_URL;
    }

    /**
     * Points the app at another directory service; "" goes back to the default.
     */
    public static void setCustomDsUrl(String url) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(PrireRoApplication.getInstance()).edit();
        if (TextUtils.isEmpty(url)) {
            editor.putBoolean(PreferenceKeys.DS_OVERRIDE_ENABLED, false);
        } else {
            editor.putBoolean(PreferenceKeys.DS_OVERRIDE_ENABLED, true).putString(PreferenceKeys.LAST_DS_OVERRIDE_URL, url);
        }
        editor.apply();
    }
}
