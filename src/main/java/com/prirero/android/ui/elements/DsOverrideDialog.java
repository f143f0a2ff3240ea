/*
 * Shows an editable URL field filled from the url argument and reports the outcome to the
 * listener. OK calls onSave with the trimmed text. The Cancel button calls onCancel with the
 * untrimmed text. Back or a touch outside calls onCancel with an empty string.
 */
package com.prirero.android.ui.elements;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.prirero.android.R;
import com.prirero.android.helpers.TrHelper;

/**
 * Asks for the URL of the directory service that replaces the built-in one.
 */
public class DsOverrideDialog extends DialogFragment {

    public interface DsOverrideListener {
        void onCancel(String url);

        void onSave(String url);
    }

    private static final String ARG_URL = "ds_override_url";

    /**
     * Not kept in the arguments, so after the fragment is recreated the listener is null and
     * neither a save nor a cancel is reported.
     */
    @Nullable
    private DsOverrideListener listener;

    public static DsOverrideDialog newInstance(String url, DsOverrideListener listener) {
        final DsOverrideDialog dialog = new DsOverrideDialog();
        final Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        dialog.setArguments(args);
        dialog.listener = listener;
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final EditText urlInput = new EditText(requireContext());
        urlInput.setId(R.id.ds_override_input);
        urlInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // The initial URL lives in the arguments, which survive recreation; an absent or null url
        // argument gives an empty field.
        urlInput.setText(requireArguments().getString(ARG_URL, ""));
        final TrHelper trHelper = TrHelper.getInstance();

        return new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.diagnostic_ds_override_title)
                .setView(urlInput)
                .setPositiveButton(trHelper.findBundled("general.ok"), (dialog, which) -> {
                    if (listener != null) listener.onSave(urlInput.getText().toString().trim());
                })
                .setNegativeButton(trHelper.findBundled("general.cancel"), (dialog, which) -> {
                    if (listener != null) listener.onCancel(urlInput.getText().toString());
                })
                .create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        // Runs only when the dialog is cancelled, by back or a touch outside, and then passes "".
        // The Cancel button dismisses instead and reports the typed text itself.
        if (listener != null) listener.onCancel("");
    }
}
