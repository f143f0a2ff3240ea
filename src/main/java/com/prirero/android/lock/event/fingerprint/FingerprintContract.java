package com.prirero.android.lock.event.fingerprint;

import android.hardware.fingerprint.FingerprintManager;

import androidx.fragment.app.FragmentManager;

/**
 * Contract between the fingerprint dialog and the presenter that prepares its key.
 */
public interface FingerprintContract {

    interface View {
        void setCryptoObject(FingerprintManager.CryptoObject cryptoObject);

        /**
         * @return the screen that opened the dialog
         */
        Object getParentView();

        void hide();

        void show(FragmentManager fragmentManager);
    }

    interface UserActionListener {
        void fingerprintAuthSuccess();
    }
}
