/*
 * Dialog fragment that shows a fingerprint prompt with a cancel button, and listens to the
 * platform FingerprintManager only while it is resumed. onCreate creates a FingerprintPresenter
 * over the shared event lock repository as its listener. The presenter can supply a crypto object
 * through setCryptoObject, and a recognized finger calls fingerprintAuthSuccess on it. onResume
 * starts a scan with a fresh CancellationSignal and onPause cancels it, so a scan runs only while
 * the dialog is in the foreground.
 */
package com.prirero.android.lock.event.fingerprint;

import android.app.Dialog;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.prirero.android.helpers.TrHelper;
import com.prirero.android.lock.event.data.Injection;

/**
 * Asks for a fingerprint over the event lock. A match is handed to FingerprintPresenter; the
 * dialog closes when it is cancelled or the lock is gone.
 */
public class FingerprintDialog extends DialogFragment implements FingerprintContract.View {

    private static final String TAG = "fingerprint_dialog";
    private static final String FINGERPRINT_TEXT = "event_lock.label.fingerprint";
    private static final String CANCEL_TEXT = "general.cancel";

    private FingerprintContract.UserActionListener userActionListener;
    private FingerprintManager.CryptoObject cryptoObject;
    private CancellationSignal cancellationSignal;

    public static FingerprintContract.View newInstance() {
        return new FingerprintDialog();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created on each onCreate, so a recreated dialog gets a new presenter bound to this
        // instance.
        userActionListener = new FingerprintPresenter(Injection.provideLockDataRepository(), this);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        TrHelper trHelper = TrHelper.getInstance();
        return new AlertDialog.Builder(requireContext())
                .setMessage(trHelper.find(FINGERPRINT_TEXT))
                .setNegativeButton(trHelper.find(CANCEL_TEXT), (dialog, which) -> hide())
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a fingerprint service no scan starts, and the dialog only offers cancel.
        FingerprintManager fingerprintManager = (FingerprintManager) requireContext().getSystemService(Context.FINGERPRINT_SERVICE);
        if (fingerprintManager == null) {
            return;
        }
        cancellationSignal = new CancellationSignal();
        // Uses whatever crypto object was last set. With a null handler the callbacks arrive on
        // the main looper. Only success is overridden, so failed and error callbacks keep their
        // empty default bodies.
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                userActionListener.fingerprintAuthSuccess();
            }
        }, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the sensor when the dialog leaves the foreground; the field is nulled so a later
        // pause does not cancel again.
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    @Override
    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        this.cryptoObject = cryptoObject;
    }

    @Override
    public Object getParentView() {
        // The parent fragment, or null when the dialog was shown directly from an activity's
        // fragment manager.
        return getParentFragment();
    }

    @Override
    public void hide() {
        // Checks isAdded, so calling hide before show or calling it twice does nothing.
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void show(FragmentManager fragmentManager) {
        // Always uses the same tag, so the dialog can be found again in the fragment manager.
        show(fragmentManager, TAG);
    }
}
