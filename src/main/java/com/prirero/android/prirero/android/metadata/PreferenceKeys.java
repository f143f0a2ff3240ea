/*
 * Names the preference file names and preference keys the app reads and writes. Boot and
 * ChangesFeed group file names, together with Boot's own keys, and the top-level constants are
 * plain keys. Private constructors keep all three classes from being instantiated.
 */
package com.prirero.android.prirero.android.metadata;

public final class PreferenceKeys {

    private PreferenceKeys() {
    }

    public static final class Boot {
        /**
         * FILE_NAME is a preference file name, whereas DB_PASSWORD and INSTALLATION_ID are keys.
         */
        public static final String FILE_NAME = "boot";
        public static final String DB_PASSWORD = "s";

        public static final String INSTALLATION_ID = "installation_id";

        private Boot() {

        }
    }

    public static final class ChangesFeed {
        private ChangesFeed() {

        }

        /**
         * ChangesFeed holds only this file name and no keys.
         */
        public static final String FILE_NAME = "last_seq";
    }

    public static final String SHOW_SCAN_BUTTON = "showScanButton";

    public static final String ADMIN_MODE = "adminMode";

    // Disable application login screen
    public static final String DISABLE_APP_LOCK = "disableAppLock";

    // Application logs stored to local file
    public static final String APP_LOGS = "appLogs";

    // Database logs
    public static final String DB_LOGS = "dbLogs";

    // Is CBL HTTP server created and running
    public static final String CBL_HTTP_SERVER = "cbl_http_server";

    public static final String DEBUG_IN_PRODUCTION = "debugInProduction";

    // Beacon scanning started preference
    public static final String BEACONS_SCANNING = "beacons_scanning";

    // Is Beacon background scanning started preference?
    public static final String BEACONS_BACKGROUND_SCANNING = "beacons_background_scanning";

    public static final String LOCATION_PERMISSION_REQUESTED = "location_permission_requested";

    /**
     * The override URL and its enabled flag are separate keys, so clearing one leaves the other
     * stored.
     */
    public static final String LAST_DS_OVERRIDE_URL   = "ds_override_url";
    public static final String DS_OVERRIDE_ENABLED    = "ds_override";
    public static final String DIAGNOSTIC_SCREEN_UNLOCKED = "diagnostic_screen_unlocked";
    public static final String EDIT_LOCK_CODE = "edit_lock_code";
}
