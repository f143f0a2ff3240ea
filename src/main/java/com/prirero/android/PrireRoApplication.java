/*
 * Keeps app-wide state in one process-wide instance that other code reaches through getInstance.
 * That state is the active event (saved to private preferences and looked up again at start), the
 * Couchbase Lite manager, the device server, a lazily built HTTP client and the navs of the active
 * event. The instance is set first in onCreate, so getInstance returns null until the application
 * has been created. A lifecycle tracker counts started activities and remembers the latest one,
 * which isVisible and getCurrentActivity report. The diagnostic flags live in the default shared
 * preferences, apart from the active event's own file.
 */
package com.prirero.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.couchbase.lite.Manager;
import com.prirero.android.api.DeviceServer;
import com.prirero.android.db.PrireRoDbCorruptionHandler;
import com.prirero.android.models.MeDoc;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.prirero.android.metadata.PreferenceKeys;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import timber.log.Timber;

/**
 * The application: holds the active event, the Couchbase Lite manager and the device server that
 * opens the events' local databases, the shared HTTP client, the navs fetched for the active event
 * and the activity currently shown.
 */
public class PrireRoApplication extends Application {

    /**
     * Name of the private preferences file that holds only the active event's two ids:
     * setActiveEvent writes or clears it, and restoreActiveEvent reads it.
     */
    private static final String ACTIVE_EVENT_PREFS = "active_event";
    private static final String ACTIVE_EVENT_ID = "event_id";
    private static final String ACTIVE_PERSON_ID = "person_id";

    /**
     * Static, so code without a Context can still reach the application's state.
     */
    private static PrireRoApplication instance;

    /**
     * Null when no event is active; setActiveEvent also persists it and empties allNavs.
     */
    private PrireRoEvent activeEvent;
    private Manager couchbaseManager;
    private DeviceServer deviceServer;
    private OkHttpClient httpClient;
    /**
     * A concurrent map, so it can be written and read from different threads without a lock; it is
     * emptied whenever the active event changes.
     */
    private final Map<String, Map<String, Object>> allNavs = new ConcurrentHashMap<>();
    @Nullable
    private Activity currentActivity;
    /**
     * Number of activities started but not yet stopped.
     */
    private int startedActivities;

    public static PrireRoApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Databases live in a subfolder named cbl of the app's private files directory.
        couchbaseManager = new Manager(new File(getFilesDir(), "cbl"));
        couchbaseManager.setDbCorruptionHandler(new PrireRoDbCorruptionHandler());
        deviceServer = new DeviceServer(this);
        // Registered in onCreate, so every activity the app later creates is tracked.
        registerActivityLifecycleCallbacks(new ActivityTracker());
        restoreActiveEvent();
    }

    /**
     * The event saved as active when the app last ran is looked up again in the Me document.
     */
    private void restoreActiveEvent() {
        SharedPreferences prefs = getSharedPreferences(ACTIVE_EVENT_PREFS, Context.MODE_PRIVATE);
        String eventId = prefs.getString(ACTIVE_EVENT_ID, null);
        // No saved id means no event was active, or setActiveEvent(null) cleared the file, and
        // activeEvent stays null.
        if (eventId == null) {
            return;
        }
        try {
            // A null cached Me document throws here and is caught, like any other failure. In that
            // case activeEvent stays null and the stored ids stay in place, so the next start
            // tries again. If getEvent returns null, activeEvent is null too.
            activeEvent = MeDoc.getCachedMeDocument().getEvent(eventId, prefs.getString(ACTIVE_PERSON_ID, null));
        } catch (Exception e) {
            Timber.w(e, "Unable to restore the active event");
        }
    }

    @Nullable
    public PrireRoEvent getActiveEvent() {
        return activeEvent;
    }

    public void setActiveEvent(@Nullable PrireRoEvent event) {
        activeEvent = event;
        // Navs fetched for the previous event no longer apply.
        allNavs.clear();
        SharedPreferences.Editor editor = getSharedPreferences(ACTIVE_EVENT_PREFS, Context.MODE_PRIVATE).edit();
        if (event == null) {
            // Null clears the whole file, so restoreActiveEvent finds no id next time.
            editor.clear();
        } else {
            editor.putString(ACTIVE_EVENT_ID, event.getEventId()).putString(ACTIVE_PERSON_ID, event.getPersonId());
        }
        // apply writes to disk in the background, while the in-memory field has already changed.
        editor.apply();
    }

    /**
     * Nav documents of the active event by id, filled by FetchAllNavsTask.
     */
    public Map<String, Map<String, Object>> getAllNavs() {
        // The live map, not a copy: callers write into it directly.
        return allNavs;
    }

    @Nullable
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public boolean isVisible() {
        // A count rather than a flag: when one activity hands over to another, the new one starts
        // before the old one stops, so the count never reaches zero in between.
        return startedActivities > 0;
    }

    public boolean isTablet() {
        // Masks out the screen-size bits, so both large and xlarge screens count as tablets.
        return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public String getAppSchemeId() {
        return getString(R.string.app_scheme_id);
    }

    public String getAppBranding() {
        return getString(R.string.app_branding);
    }

    /**
     * Scheme of activation links: "{scheme}://act?{code}".
     */
    public String getAppActivationScheme() {
        // Same value as getAppSchemeId.
        return getAppSchemeId();
    }

    public String getAppBranch() {
        return getString(R.string.app_branch);
    }

    public String getAppCommit() {
        return getString(R.string.app_commit);
    }

    public String getAppBuildDate() {
        return getString(R.string.app_build_date);
    }

    /**
     * What the app tells the node about itself when it validates the node.
     */
    public Object getAppManifest() {
        // LinkedHashMap keeps the keys in insertion order; build carries the commit string, not
        // the build date.
        Map<String, Object> manifest = new LinkedHashMap<>();
        manifest.put("app_scheme_id", getAppSchemeId());
        manifest.put("branding", getAppBranding());
        manifest.put("platform", "android");
        manifest.put("build", getAppCommit());
        return manifest;
    }

    public DeviceServer getDeviceServer() {
        return deviceServer;
    }

    public Manager getCouchbaseManager() {
        return couchbaseManager;
    }

    /**
     * Synchronized, so concurrent first calls build a single client and every later call returns
     * it. It uses a 30 s connect timeout and a 60 s read timeout.
     */
    public synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();
        }
        return httpClient;
    }

    public int getHttpServerListenerPort() {
        return deviceServer.getPort();
    }

    /**
     * Opens (true) or closes (false) the device server to the network, for diagnostics.
     */
    public void startHttpServer(boolean start) throws IOException {
        // If setListening throws, the preference is not written, so the saved flag keeps its
        // previous value.
        deviceServer.setListening(start);
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean(PreferenceKeys.CBL_HTTP_SERVER, start).apply();
    }

    public boolean isAccessDiagnosticScreen() {
        // False until setAccessDiagnosticScreen(true) has been called.
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(PreferenceKeys.DIAGNOSTIC_SCREEN_UNLOCKED, false);
    }

    public void setAccessDiagnosticScreen(boolean access) {
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean(PreferenceKeys.DIAGNOSTIC_SCREEN_UNLOCKED, access).apply();
    }

    /**
     * Lifecycle callbacks arrive on the main thread, so these fields change there.
     */
    private class ActivityTracker implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
            // The current activity follows the most recently created, started or resumed one;
            // pausing and stopping leave it set.
            currentActivity = activity;
        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
            startedActivities++;
            currentActivity = activity;
        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {
            currentActivity = activity;
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
            // Pairs with the increment in onActivityStarted.
            startedActivities--;
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
            // Clears only if the destroyed activity is still the current one, so destroying an
            // older activity after a newer one took over keeps the newer one.
            if (currentActivity == activity) {
                currentActivity = null;
            }
        }
    }
}
