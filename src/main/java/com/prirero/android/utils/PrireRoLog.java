/*
 * Static logging front end over Timber. A class initializer applies the build default, and
 * setUpLogsPreferences later switches app and Couchbase Lite database logging from the user's
 * shared preferences. App logging is on only while the single shared DebugTree is planted; each
 * tag-and-log method is synchronized on the class.
 */
package com.prirero.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.couchbase.lite.Manager;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.prirero.android.metadata.PreferenceKeys;

import timber.log.Timber;

public class PrireRoLog {

    // Default log level for build
    public static final boolean LOGS_ENABLED_IN_BUILD = false;

    /**
     * Mirrors whether debugTree is currently planted, and isShowAppLogs reports it.
     */
    private static boolean showAppLogs = LOGS_ENABLED_IN_BUILD;
    private static Timber.DebugTree debugTree = new Timber.DebugTree();

    static {
        // Set up logging
        setUpAppLogs(showAppLogs);
        // Database logging starts off and is turned on only through setUpLogsPreferences.
        setUpDbLogs(false);
    }

    /**
     * Synchronized on the class, so setting the tag and logging the message run as one step with
     * respect to other PrireRoLog calls.
     */
    public static synchronized void d(String tag, String msg) {
        Timber.tag(tag).d(msg);
    }

    public static synchronized void e(String tag, String msg) {
        Timber.tag(tag).e(msg);
    }

    public static synchronized void i(String tag, String msg) {
        Timber.tag(tag).i(msg);
    }

    public static boolean isShowAppLogs() {
        return showAppLogs;
    }

    private static void setUpAppLogs(Boolean enabled) {
        showAppLogs = enabled;

        // The check keeps the same tree from being planted twice or uprooted when absent, so
        // repeated calls with the same value change nothing.
        boolean isPlanted = Timber.forest().contains(debugTree);

        if (enabled) {
            if (!isPlanted) Timber.plant(debugTree);
        } else {
            if (isPlanted) Timber.uproot(debugTree);
        }
    }

    private static void setUpDbLogs(Boolean enabled) {
        if (enabled) {
            // Enabled means warning-level logs from every Couchbase Lite domain; disabled turns
            // all of them off.
            Manager.enableAllWarnLogs();
        } else {
            Manager.disableAllLogs();
        }
    }

    public static void setUpLogsPreferences() {

        Context context = PrireRoApplication.getInstance().getApplicationContext();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Both preferences fall back to LOGS_ENABLED_IN_BUILD, so with no stored value both kinds
        // of logging stay off.
        setUpAppLogs(preferences.getBoolean(PreferenceKeys.APP_LOGS, LOGS_ENABLED_IN_BUILD));
        setUpDbLogs(preferences.getBoolean(PreferenceKeys.DB_LOGS, LOGS_ENABLED_IN_BUILD));
    }

    public static synchronized void v(String tag, String msg) {
        Timber.tag(tag).v(msg);
    }

    public static synchronized void w(String tag, Throwable e) {
        Timber.tag(tag).w(e);
    }

    public static synchronized void d(String tag, String msg, Exception e) {
        Timber.tag(tag).d(e, msg);
    }

    public static synchronized void e(String tag, String msg, Exception e) {
        Timber.tag(tag).e(e, msg);
    }

    public static synchronized void i(String tag, String msg, Exception e) {
        Timber.tag(tag).i(e, msg);
    }

    public static synchronized void v(String tag, String msg, Exception e) {
        Timber.tag(tag).v(e, msg);
    }

    public static synchronized void w(String tag, String msg) {
        Timber.tag(tag).w(msg);
    }

    public static synchronized void d(String tag, String msg, Throwable e) {
        Timber.tag(tag).d(e, msg);
    }

    public static synchronized void e(String tag, String msg, Throwable e) {
        Timber.tag(tag).e(e, msg);
    }

    public static synchronized void i(String tag, String msg, Throwable e) {
        Timber.tag(tag).i(e, msg);
    }

    public static synchronized void v(String tag, String msg, Throwable e) {
        Timber.tag(tag).v(e, msg);
    }

    public static synchronized void w(String tag, String msg, Exception e) {
        Timber.tag(tag).w(e, msg);
    }

    public static synchronized void w(String tag, String msg, Throwable e) {
        Timber.tag(tag).w(e, msg);
    }
}
