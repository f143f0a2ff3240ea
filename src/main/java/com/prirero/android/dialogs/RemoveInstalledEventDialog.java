/*
 * Builds a Material alert from TrHelper's bundled eventslist.remove_event strings, with a remove
 * button and a cancel button that each forward to the listener when one is set.
 */
package com.prirero.android.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.prirero.android.helpers.TrHelper;

/**
 * Asks before an installed event is removed from the device. Shown under the tag
 * "remove_installed_event_dialog", which the lock screen looks up to dismiss it.
 */
public class RemoveInstalledEventDialog extends DialogFragment {

    public interface RemoveInstalledEventListener {
        void onRemoveEventConfirm();
        void onRemoveEventCancel();
    }

    /**
     * Not saved with the fragment, so a recreated dialog reports nothing until setListener runs
     * again.
     */
    @Nullable private RemoveInstalledEventListener listener;

    public void setListener(@Nullable RemoveInstalledEventListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        TrHelper trHelper = TrHelper.getInstance();
        // Only the two buttons call the listener; closing the dialog any other way, such as with
        // the back button, calls neither onRemoveEventConfirm nor onRemoveEventCancel.
        return new MaterialAlertDialogBuilder(requireActivity())
                .setTitle(trHelper.findBundled("eventslist.remove_event.title"))
                .setMessage(trHelper.findBundled("eventslist.remove_event.text"))
                .setPositiveButton(trHelper.findBundled("eventslist.remove_event.remove"), (dialog, which) -> {
                    // As with any AlertDialog button, the dialog is dismissed after this listener
                    // runs.
                    if (listener != null) {
                        listener.onRemoveEventConfirm();
                    }
                })
                .setNegativeButton(trHelper.findBundled("eventslist.remove_event.cancel"), (dialog, which) -> {
                    if (listener != null) {
                        listener.onRemoveEventCancel();
                    }
                })
                .create();
    }
}
