/*
 * Shows a Material alert whose title, message and OK label come from TrHelper's bundled strings,
 * and reports every dismissal to an optional listener.
 */
package com.prirero.android.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.prirero.android.helpers.TrHelper;

/**
 * Tells the user that the device is offline. The listener hears when the dialog goes away.
 */
public class NoInternetDialog extends DialogFragment {

    public interface NoInternetDialogListener {
        void onDismissDialog();
    }

    @Nullable private NoInternetDialogListener listener;

    public void setNoInternetDialogListener(@Nullable NoInternetDialogListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        TrHelper trHelper = TrHelper.getInstance();
        // The OK button has no click listener of its own; tapping it just dismisses the dialog,
        // which reaches onDismiss below.
        return new MaterialAlertDialogBuilder(requireActivity())
                .setTitle(trHelper.findBundled("general.no_internet.title"))
                .setMessage(trHelper.findBundled("general.no_internet.text"))
                .setPositiveButton(trHelper.findBundled("general.ok"), null)
                .create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Runs on every dismissal, whether by OK, the back button or another route, so the
        // listener hears each one after the framework has finished its own handling.
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismissDialog();
        }
    }
}
