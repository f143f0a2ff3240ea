/*
 * Defines the two sides of the event lock screen: the view that the presenter drives (errors,
 * dismissal, fingerprint state, toasts) and the user actions that the view passes on to the
 * presenter.
 */
package com.prirero.android.lock.event.show;

public interface ShowLockContract {
    interface View {
        void showError(String error);

        void dismiss(ViewDismissedCallback callback);

        void disableFingerprintAuth();

        void showFingerprintDialogOnResume(boolean show);

        void showToastMessage(String message);

        interface ViewDismissedCallback {
            void onDismissed();
        }
    }

    interface UserActionListener {
        void authenticateWithPassword(String password);

        void fingerprintAvailable();

        void forgotPassword();

        void leftAttempts();

        void loadLockProperties();
    }
}
