/*
 * Contract for the set-lock screen: the listener receives a password and its confirmation, while
 * the view shows per-field errors, clears them, shows toasts, and dismisses with a callback.
 */
package com.prirero.android.lock.event.set;

import com.prirero.android.lock.data.LockFieldType;

public interface SetLockContract {

    interface View {
        void dismiss(ViewDismissedCallback viewDismissedCallback);

        interface ViewDismissedCallback {
            void onDismissed();
        }

        void showError(LockFieldType type, String error);

        void clearErrors();

        void showToastMessage(String message);
    }

    interface UserActionListener {

        void savePassword(String pass, String confirmPass);
    }
}
