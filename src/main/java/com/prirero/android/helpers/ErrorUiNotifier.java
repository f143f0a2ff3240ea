package com.prirero.android.helpers;

import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.prirero.android.PrireRoApplication;

/**
 * Tells the user of an error: a dialog (or a toast) with the translated message and the error
 * code, shown once an activity is visible.
 */
public class ErrorUiNotifier {

    /**
     * The message is the event's translation of the key (bundled when the event has none).
     */
    public static void showDialog(int code, String i18nKey) {
        show(code, TrHelper.getInstance().find(i18nKey));
    }

    /**
     * The message is the app's own translation of the key, for errors before an event is loaded.
     */
    public static void showDialogBundled(int code, String i18nKey) {
        show(code, TrHelper.getInstance().findBundled(i18nKey));
    }

    public static void toast(int code, String i18nKey) {
        final String message = TrHelper.getInstance().find(i18nKey) + " (" + code + ")";
        AppHelper.INSTANCE.onActivityVisible(manager ->
                Toast.makeText(PrireRoApplication.getInstance(), message, Toast.LENGTH_LONG).show());
    }

    private static void show(int code, String message) {
        final TrHelper trHelper = TrHelper.getInstance();
        AppHelper.INSTANCE.onActivityVisible(manager -> {
            if (PrireRoApplication.getInstance().getCurrentActivity() == null) return;
            new MaterialAlertDialogBuilder(PrireRoApplication.getInstance().getCurrentActivity())
                    .setTitle(trHelper.findBundled("general.error"))
                    .setMessage(message + " (" + code + ")")
                    .setPositiveButton(trHelper.findBundled("general.ok"), (dialog, which) -> dialog.dismiss())
                    .show();
        });
    }
}
