/*
 * Shows a two-button Material dialog whose title, message and button listeners are stored on the
 * fragment by showSelf and read back when onCreateDialog builds it. showSelf gives
 * AppHelper.INSTANCE.onActivityVisible a callback, and that callback shows the fragment under TAG
 * only if it receives a non-null fragment manager. The Yes and No labels come from TrHelper's
 * bundled texts.
 */
package com.prirero.android.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.TrHelper;

/**
 * Question with a Yes and a No button. showSelf finds the visible activity's fragment manager by
 * itself, so callers need no fragment of their own.
 */
public class YesNoDialog extends DialogFragment {

    public static final String TAG = "yes_no_dialog";

    private String title;
    private String message;
    @Nullable private DialogInterface.OnClickListener yesListener;
    @Nullable private DialogInterface.OnClickListener noListener;

    public void showSelf(String title, String message, DialogInterface.OnClickListener yesListener) {
        // With a null noListener, the No button has no action of its own beyond closing the
        // dialog.
        showSelf(title, message, yesListener, null);
    }

    public void showSelf(String title, String message,
                         DialogInterface.OnClickListener yesListener,
                         @Nullable DialogInterface.OnClickListener noListener) {
        // These are plain fields, not fragment arguments; they must be set before show, because
        // onCreateDialog reads them when it builds the dialog.
        this.title = title;
        this.message = message;
        this.yesListener = yesListener;
        this.noListener = noListener;
        AppHelper.INSTANCE.onActivityVisible(fragmentManager -> {
            if (fragmentManager != null) {
                // A null manager ends here, and the dialog is not shown at all.
                show(fragmentManager, TAG);
            }
        });
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        TrHelper trHelper = TrHelper.getInstance();
        return new MaterialAlertDialogBuilder(requireActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(trHelper.findBundled("general.yes"), yesListener)
                .setNegativeButton(trHelper.findBundled("general.no"), noListener)
                .create();
    }
}
