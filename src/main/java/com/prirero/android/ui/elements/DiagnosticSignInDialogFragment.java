/*
 * Builds a password dialog whose OK button compares the typed text with a string resource. Only an
 * exact match calls the listener; any other text shows a short toast.
 */
package com.prirero.android.ui.elements;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.prirero.android.R;
import com.prirero.android.helpers.TrHelper;

/**
 * Asks for the diagnostics password (string resource diagnostic_password) before the hidden
 * diagnostics screen opens.
 */
public class DiagnosticSignInDialogFragment extends DialogFragment {

    public interface PasswordMatchListener {
        void onPasswordMatched();
    }

    /**
     * Set only through newInstance and never saved in the arguments, so a fragment the system
     * recreates has a null listener, and a matching password then does nothing.
     */
    @Nullable
    private PasswordMatchListener listener;

    public static DiagnosticSignInDialogFragment newInstance(PasswordMatchListener listener) {
        final DiagnosticSignInDialogFragment fragment = new DiagnosticSignInDialogFragment();
        fragment.listener = listener;
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final EditText password = new EditText(requireContext());
        password.setId(R.id.diagnostic_password_input);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Button labels come from the bundled translations, while the title, the password and the
        // wrong-password message come from Android string resources.
        final TrHelper trHelper = TrHelper.getInstance();

        return new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.diagnostic_sign_in_title)
                .setView(password)
                .setPositiveButton(trHelper.findBundled("general.ok"), (dialog, which) -> {
                    // The comparison is exact and case-sensitive, with no trimming, so a trailing
                    // space makes it fail.
                    if (getString(R.string.diagnostic_password).equals(password.getText().toString())) {
                        if (listener != null) listener.onPasswordMatched();
                    } else {
                        Toast.makeText(requireContext(), R.string.diagnostic_wrong_password, Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(trHelper.findBundled("general.cancel"), null)
                .create();
    }
}
