/*
 * Builds a Material alert dialog from the argument bundle, whose keys give the index, the title,
 * the message and both button labels. Each button reports to the listener, if one is set, before
 * the dialog closes.
 */
package com.prirero.android.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Shows one blocker sent by the node at activation: its title and message, a button to agree
 * (next_button_text) and one to decline (cancel_button_text). The argument cpt, the blocker's
 * index, is handed back on agreement.
 */
public class BlockerDialog extends DialogFragment {

    public interface BlockerDialogListener {
        void onBlockerAgreed(int cpt);

        void onBlockerNotAgreed();
    }

    /**
     * Held only in this field, so a recreated fragment has no listener until setListener is called
     * again, and taps are not reported until then.
     */
    @Nullable
    private BlockerDialogListener listener;

    public static BlockerDialog newInstance(Bundle arguments) {
        BlockerDialog dialog = new BlockerDialog();
        dialog.setArguments(arguments);
        return dialog;
    }

    public void setListener(@Nullable BlockerDialogListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // requireArguments throws IllegalStateException if no bundle was set, for example when
        // newInstance was bypassed.
        Bundle arguments = requireArguments();
        // Read once when the dialog is built; a bundle without cpt gives 0.
        int cpt = arguments.getInt("cpt");
        return new MaterialAlertDialogBuilder(requireActivity())
                .setTitle(arguments.getString("title"))
                .setMessage(arguments.getString("message"))
                .setPositiveButton(arguments.getString("next_button_text"), (dialog, which) -> {
                    if (listener != null) {
                        listener.onBlockerAgreed(cpt);
                    }
                })
                .setNegativeButton(arguments.getString("cancel_button_text"), (dialog, which) -> {
                    if (listener != null) {
                        listener.onBlockerNotAgreed();
                    }
                })
                .create();
    }
}
