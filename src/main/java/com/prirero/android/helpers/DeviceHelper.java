/*
 * Static utility that reports facts about the device, the OS, the display, the locale and the
 * hardware, and that shows or hides the soft keyboard. The application singleton and its display
 * metrics are captured when the class is first loaded, so PrireRoApplication.getInstance() must
 * already return the app by then. The locale, the locale string and the converted ISO language
 * code are computed lazily into static fields and reused until clearCachedValues resets them. The
 * hardware checks query system services or the PackageManager each time they are called.
 */
package com.prirero.android.helpers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.PowerManager;
import android.speech.RecognizerIntent;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;

import java.util.List;
import java.util.Locale;

/**
 * A simple definition of different functions by which the device can be understood.
 */
public class DeviceHelper {
    /**
     * Lazily filled by getSystemDefaultLocale and cleared by clearCachedValues.
     */
    private static Locale locale;
    private static String localeString;
    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
    /**
     * Read once at class load. getScreenWidth instead reads fresh metrics from an activity's
     * display.
     */
    public static final DisplayMetrics mDisplayMetrics = mApp.getApplicationContext().getResources().getDisplayMetrics();
    public static final float mDensity = mDisplayMetrics.density;

    /**
     * Holds the result of convertNewIsoCodes for the system language. getSystemDefaultLocaleString
     * copies it into localeString.
     */
    private static String languageNewIsoCode;

    /**
     * After this call the next locale getter calls Locale.getDefault() again, instead of returning
     * the values cached earlier.
     */
    public static void clearCachedValues() {
        languageNewIsoCode = null;
        locale = null;
        localeString = null;
    }

    public static String convertNewIsoCodes(String language) {
        // Lowercasing with Locale.ROOT keeps the result independent of the device language. For
        // example, "IW" becomes "iw" and is then mapped to "he". The language must not be null.
        language = language.toLowerCase(Locale.ROOT).intern();
        // map legacy language codes to their current ISO 639 codes
        switch (language) {
            case "iw":
                language = "he";
                break;
            case "in":
                language = "id";
                break;
            case "ji":
                language = "yi";
        }
        // Codes that are not listed are returned only lowercased, so "EN" yields "en".
        return language;
    }

    /**
     * Prevents screenshots of the given activity's window
     *
     * @param activity where user needs to be sure can't see sensitive data on screen
     */
    public static void disableScreenshot(@Nullable Activity activity) {
        // A null activity is ignored. FLAG_SECURE applies to the whole window of the given
        // activity.
        if (activity != null) {
            activity.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE
            );
        }
    }

    /**
     * Hides the keyboard on the UI by given context. It tries to find focused field. Works for Activity by default.
     *
     * @param context Activity context where keyboard should be hidden.
     */
    public static void forceHideKeyboard(@Nullable final Activity context) {
        forceHideKeyboard(context, false);
    }

    /**
     * Get pixel from density independed pixels
     *
     * @param dip density independed pixels value
     * @return absolute pixel value
     */
    public static float fromDensity(final float dip) {
        // Multiplies dip by the display density, so 16 dip at density 2.0 gives 32 px. This
        // matches toDensity.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, mDisplayMetrics);
    }

    /**
     * Return a tablet if the device is a tablet, otherwise a phone
     *
     * @return {DeviceHelper.DeviceFormFactor}
     */
    public static DeviceFormFactor getDeviceFormFactor() {
        if (mApp.isTablet()) {
            // Only tablets are split further. The small_tablet resource boolean decides between
            // the small and the big tablet form factor.
            return mApp.getResources().getBoolean(R.bool.small_tablet) ? DeviceHelper.DeviceFormFactor.SMALL_TABLET : DeviceHelper.DeviceFormFactor.BIG_TABLET;
        } else {
            return DeviceHelper.DeviceFormFactor.PHONE;
        }
    }

    public static String getDeviceLongName() {
        // Joins the manufacturer and the model with one space.
        return getDeviceManufacturer() + ' ' + getDeviceModelName();
    }

    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceModelName() {
        return Build.MODEL;
    }

    public static String getDeviceOrientationString() {
        switch (mApp.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                return "landscape";
            case Configuration.ORIENTATION_PORTRAIT:
                return "portrait";
            // Any configuration value other than landscape or portrait, such as an undefined
            // orientation, maps here.
            default:
                return "undefined";
        }
    }

    public static String getDeviceResolution() {
        // Uses the metrics captured at class load, formatted as width then height, for example
        // "1080 X 1920".
        return mDisplayMetrics.widthPixels + " X " + mDisplayMetrics.heightPixels;
    }

    /**
     * Returns the OS type
     *
     * @return String with value "android"
     */
    public static String getOsType() {
        return "android";
    }

    public static int getOsApi() {
        return Build.VERSION.SDK_INT;
    }

    public static String getOsCodename() {
        // Only API levels 21 to 28 have a named entry. Any other level returns the RELEASE string
        // reported by the system.
        switch (Build.VERSION.SDK_INT) {
            case Build.VERSION_CODES.LOLLIPOP:
                return "LOLLIPOP";

            case Build.VERSION_CODES.LOLLIPOP_MR1:
                return "LOLLIPOP_MR1";

            case Build.VERSION_CODES.M:
                return "MARSHMALLOW";
            case Build.VERSION_CODES.N:
                return "NOUGAT";

            case Build.VERSION_CODES.N_MR1:
                return "NOUGAT_MR1";

            case Build.VERSION_CODES.O:
                return "OREO";

            case Build.VERSION_CODES.O_MR1:
                return "OREO_MR1";
            case Build.VERSION_CODES.P:
                return "PIE";
        }

        return Build.VERSION.RELEASE;
    }

    public static String getOsVersion() {
        // Gives fixed version numbers for API levels 21 to 28. Outside that range it falls back to
        // Build.VERSION.RELEASE.
        switch (Build.VERSION.SDK_INT) {
            case Build.VERSION_CODES.LOLLIPOP:
                return "5.0";

            case Build.VERSION_CODES.LOLLIPOP_MR1:
                return "5.1";

            case Build.VERSION_CODES.M:
                return "6.0";

            case Build.VERSION_CODES.N:
                return "7.0";

            case Build.VERSION_CODES.N_MR1:
                return "7.1";

            case Build.VERSION_CODES.O:
                return "8.0";

            case Build.VERSION_CODES.O_MR1:
                return "8.1";

            case Build.VERSION_CODES.P:
                return "9.0";
        }

        return Build.VERSION.RELEASE;
    }

    public static String getReadableDensity() {
        // Only the exact bucket values have names. Any other densityDpi, such as 420, is returned
        // as its number, "420".
        switch (mDisplayMetrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                return "ldpi";
            case DisplayMetrics.DENSITY_MEDIUM:
                return "mdpi";
            case DisplayMetrics.DENSITY_HIGH:
                return "hdpi";
            case DisplayMetrics.DENSITY_XHIGH:
                return "xhdpi";
            case DisplayMetrics.DENSITY_XXHIGH:
                return "xxhdpi";
            case DisplayMetrics.DENSITY_XXXHIGH:
                return "xxxhdpi";
        }
        return String.valueOf(mDisplayMetrics.densityDpi);
    }

    public static int getScreenWidth(Activity context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    @SuppressWarnings("unused")
    public static String getSystemDefaultLanguage() {
        // Goes through the cached locale, so the result stays the same until clearCachedValues is
        // called.
        return getSystemDefaultLocale().getLanguage();
    }

    public static Locale getSystemDefaultLocale() {
        if (locale == null) {
            locale = Locale.getDefault();
        }
        return locale;
    }

    public static String getSystemDefaultLocaleString() {
        if (localeString == null) {
            // Takes the converted ISO code, so for a legacy "iw" system language this is "he" and
            // not a locale tag.
            localeString = getSystemIso639Language();
        }
        return localeString;
    }

    public static String getSystemIso639Language() {
        if (languageNewIsoCode == null) {
            languageNewIsoCode = convertNewIsoCodes(getSystemDefaultLocale().getLanguage());
        }
        return languageNewIsoCode;
    }

    public static String getWebViewUserAgent(@NonNull final Context context) {
        try {
            // Creates a throwaway WebView only to read its default user agent string.
            return new WebView(context).getSettings().getUserAgentString();
        } catch (Exception ignore) { // if the WebView can't be created, fall back to an empty user agent
            return "";
        }
    }

    public static boolean hasCamera(Context context) {
        PackageManager pm = context.getPackageManager();
        // The camera feature flag is checked only when at least one camera id is listed. No
        // cameras, or a camera access failure, gives false.
        if (numberOfCameras(context) > 0) {
            return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
        }
        return false;
    }

    public static boolean hasTelephony(Context context) {
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public static boolean hasVoiceRecognition(Context context) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        // True when at least one installed activity handles the speech recognition intent.
        return activities.size() != 0;
    }

    /**
     * Hides soft keyboard for given view
     *
     * @param context Component that "knows" about the activity
     * @param view    Component where the focus should've been
     */
    public static void hideKeyboard(Context context, View view) {
        if (context != null && view != null) {
            // A null context or a null view makes this a no-op.
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
            //noinspection ConstantConditions
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static boolean isBluetoothOn(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

        // Without Bluetooth hardware there is no manager or no adapter.
        BluetoothAdapter adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        // Returns true only when an adapter exists and is enabled.
        return adapter != null && adapter.isEnabled();
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean isDeviceSecure(Context context) {
        // Before API 23 the secure lock check cannot be made, so the method returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

            //noinspection ConstantConditions
            return keyguardManager.isDeviceSecure();
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean isFingerprintSupported(Context context) throws SecurityException {
        // Below API 23, or when the system returns no fingerprint service, this reports false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //only works with fingerprint API
            FingerprintManager fingerprintService = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            if (fingerprintService != null) {
                return fingerprintService.isHardwareDetected();
            }
        }
        return false;
    }

    public static boolean isMarshmallow() {
        // Like the other isX checks, this is true on the named API level and on every later level.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isNougat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean isOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isQ() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isScreenOn() {
        // Queries the PowerManager through the application context, so it needs no activity.
        return ((PowerManager) mApp.getSystemService(Context.POWER_SERVICE)).isScreenOn();
    }

    public static int numberOfCameras(Context context) {
        CameraManager camManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

        try {
            // The number of camera ids the system lists. A CameraAccessException counts as zero
            // cameras.
            return camManager.getCameraIdList().length;
        } catch (CameraAccessException e) {
            return 0;
        }
    }

    @SuppressWarnings("unused")
    public static void showKeyboard(Context context, View view) {
        if (context != null && view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

            //noinspection ConstantConditions
            if (imm.isActive(view)) {
                imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
            } else {
                // This control is not displaying - wait it to show up
                view.postDelayed(() -> imm.showSoftInput(view, InputMethodManager.SHOW_FORCED), 500);
            }
        }
    }

    @SuppressWarnings("unused")
    public static boolean supportsSendTo(Context ctx) {
        PackageManager packageManager = ctx.getPackageManager();
        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);

        List<ResolveInfo> activities = packageManager.queryIntentActivities(emailIntent, 0);
        // Resolves an ACTION_SENDTO intent that has no data attached. True when any activity would
        // handle it.
        return !activities.isEmpty();
    }

    /**
     * Multiplies the given value by the display density
     *
     * @param px value to scale
     * @return value scaled by the display density
     */
    public static float toDensity(float px) {
        // Multiplies by the density captured at class load, so 10 at density 3.0 gives 30.
        return mDensity * px;
    }

    /**
     * Hides the keyboard on the UI by given context. It tries to find focused field. Works for Activity by default.
     *
     * @param context     Activity context where keyboard should be hidden.
     * @param clearFocus  clears focus in associated field.
     */
    public static void forceHideKeyboard(@Nullable Activity context, boolean clearFocus) {
        if (context != null) {
            // Without a focused view there is no window token to use, so nothing happens.
            if (context.getCurrentFocus() != null) {
                View focus = context.getCurrentFocus();
                InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                //noinspection ConstantConditions
                inputManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                if (clearFocus) {
                    // Focus is cleared only after the keyboard hide request has been sent.
                    focus.clearFocus();
                }
            }
        }
    }

    /**
     * Returned by getDeviceFormFactor.
     */
    public enum DeviceFormFactor {
        PHONE("Phone"), SMALL_TABLET("Small Tablet"), BIG_TABLET("Big Tablet");

        private final String value;

        DeviceFormFactor(String formFactor) {
            value = formFactor;
        }

        @Override
        public String toString() {
            // Gives the readable label, so SMALL_TABLET prints as "Small Tablet".
            return this.value;
        }
    }
}
