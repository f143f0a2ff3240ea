/*
 * Checks runtime permissions against the application context and, for any still missing, adds a
 * headless fragment to the current activity that requests them and reports back. ensurePermissions
 * filters the requested names, answers onGranted at once when none are missing, and otherwise
 * gives the missing list and the callback to RequestFragment through package-private fields before
 * committing it. The fragment asks in onCreate, collects the denials in its result callback,
 * removes itself, then uses declined to split the denials into permanent and re-askable ones.
 * openAppSettings is a separate route that sends the user to the system screen for this app.
 */
package com.prirero.android.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.prirero.android.PrireRoApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Runtime permissions for the current activity. Permissions already granted answer at once;
 * otherwise a headless fragment asks for them and reports the outcome to the callback.
 */
public class PermissionHelper {

    private static final int PERMISSION_REQUEST_CODE = 4242;
    private static final String REQUEST_FRAGMENT_TAG = "PermissionHelper#request";

    public interface PermissionRequestCallback {
        void onGranted();

        /**
         * Both keys are always present: true holds the permissions denied for good (no rationale
         * may be shown any more), false those that may still be asked for again.
         */
        void onDeclined(HashMap<Boolean, List<String>> permissions);
    }

    /**
     * With an empty permissions array nothing is missing, so onGranted runs at once on the calling
     * thread; a permission is asked for only if it is not already granted.
     */
    public static void ensurePermissions(PermissionRequestCallback callback, String... permissions) {
        PrireRoApplication app = PrireRoApplication.getInstance();
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(app, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }

        if (missing.isEmpty()) {
            callback.onGranted();
            return;
        }

        // Without a FragmentActivity in front no request can be made, so every missing permission
        // is reported as declined; passing a null activity to declined files them all under false.
        Activity activity = app.getCurrentActivity();
        if (!(activity instanceof FragmentActivity)) {
            callback.onDeclined(declined(null, missing));
            return;
        }

        // The callback and permissions sit in plain fields rather than in the fragment's
        // arguments, so a fragment recreated by the system has a null callback, which onCreate
        // handles; commitAllowingStateLoss lets the add go through even after the activity has
        // saved its state.
        RequestFragment fragment = new RequestFragment();
        fragment.callback = callback;
        fragment.permissions = missing.toArray(new String[0]);
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                .add(fragment, REQUEST_FRAGMENT_TAG)
                .commitAllowingStateLoss();
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
     * context, not from an activity.
     */
    public static void openAppSettings() {
        PrireRoApplication app = PrireRoApplication.getInstance();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", app.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(intent);
    }

    /**
     * Builds the map described on onDeclined, with both lists present even when empty. A
     * permission counts as permanent only when an activity is known and
     * shouldShowRequestPermissionRationale returns false for it; e.g. a denied CAMERA whose
     * rationale may still be shown gives {true: [], false: [CAMERA]}.
     */
    private static HashMap<Boolean, List<String>> declined(Activity activity, List<String> denied) {
        HashMap<Boolean, List<String>> result = new HashMap<>();
        result.put(true, new ArrayList<>());
        result.put(false, new ArrayList<>());
        for (String permission : denied) {
            boolean permanently = activity != null && !activity.shouldShowRequestPermissionRationale(permission);
            result.get(permanently).add(permission);
        }
        return result;
    }

    /**
     * Asks once when added and removes itself when answered.
     */
    public static class RequestFragment extends Fragment {
        PermissionRequestCallback callback;
        String[] permissions;

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (callback == null) {
                // recreated without its caller: nothing is waiting for the answer
                getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            // The result comes back to this fragment's own onRequestPermissionsResult.
            requestPermissions(permissions, PERMISSION_REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] requested, @NonNull int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, requested, grantResults);
            List<String> denied = new ArrayList<>();
            for (int i = 0; i < requested.length; i++) {
                // A missing grant result counts as a denial, so an interrupted request that
                // returns empty or short grantResults reports the unanswered permissions as
                // declined.
                if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    denied.add(requested[i]);
                }
            }
            // The fragment removes itself before reporting, so each fragment answers a single
            // request.
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (denied.isEmpty()) {
                callback.onGranted();
            } else {
                // getActivity still returns the host here because the removal commit is only
                // scheduled, not yet run, so the rationale check in declined has an activity to
                // ask.
                callback.onDeclined(declined(getActivity(), denied));
            }
        }
    }
}
