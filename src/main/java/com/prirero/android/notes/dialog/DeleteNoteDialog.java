/*
 * Shows a confirm dialog, with translated texts, before a note is deleted. The listener comes from
 * setListener and is stored only in a field. The negative button has no handler, so it just closes
 * the dialog.
 */
package com.prirero.android.notes.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.prirero.android.helpers.TrHelper;

/**
 * Asks before a note is deleted. Only the confirmation reaches the listener.
 */
public class DeleteNoteDialog extends DialogFragment {

    public interface DeleteNoteDialogListener {
        void onNoteRemoveConfirmed();
    }

    private DeleteNoteDialogListener listener;

    public void setListener(DeleteNoteDialogListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        TrHelper trHelper = TrHelper.getInstance();
        return new MaterialAlertDialogBuilder(requireContext())
                .setMessage(trHelper.find("note_nav.delete_note_confirm"))
                .setPositiveButton(trHelper.find("general.delete"), (dialog, which) -> {
                    // With no listener set, pressing delete only closes the dialog.
                    if (listener != null) {
                        listener.onNoteRemoveConfirmed();
                    }
                })
                .setNegativeButton(trHelper.find("general.dismiss"), null)
                .create();
    }
}
