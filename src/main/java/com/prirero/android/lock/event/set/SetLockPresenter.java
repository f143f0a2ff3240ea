/*
 * Checks the code entered on the set-lock screen and, when every check passes, saves it through
 * the lock repository. Each savePassword call clears the view's errors, runs all three checks so
 * that each failing field shows its message, and saves only when none of them failed. After the
 * repository reports the save as done, it shows a confirmation toast and dismisses the view on the
 * main thread.
 */
package com.prirero.android.lock.event.set;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.prirero.android.helpers.TrHelper;
import com.prirero.android.lock.data.LockData;
import com.prirero.android.lock.data.LockFieldType;
import com.prirero.android.lock.data.LockProperties;
import com.prirero.android.lock.event.data.LockDataRepository;
import com.prirero.android.lock.event.managers.EventLockManager;

public class SetLockPresenter implements SetLockContract.UserActionListener {

    private static final String PASSWORD_EMPTY_TEXT = "event_lock.error.password_empty";
    private static final String PASSWORD_DIFFERENT_TEXT = "event_lock.error.password_different";
    private static final String PASSWORD_MIN_LENGTH_TEXT = "event_lock.error.password_length";
    private static final String CODE_SAVED_TEXT = "event_lock.message.code_saved";

    private LockDataRepository lockDataRepository;
    private SetLockContract.View newLockView;
    private TrHelper trHelper = TrHelper.getInstance();
    /**
     * Stored but never read in this class; a test may replace it through setEventLockManager.
     */
    private EventLockManager eventLockManager = EventLockManager.getInstance();

    public SetLockPresenter(@NonNull LockDataRepository lockDataRepository, @NonNull SetLockContract.View newLockView) {
        this.lockDataRepository = lockDataRepository;
        this.newLockView = newLockView;
    }

    @Override
    public void savePassword(String password, String confirmPassword) {

        // The settings are required; a null result throws before any error is cleared.
        LockProperties lockProperties = lockDataRepository.getSettings();

        if (lockProperties == null){
            throw new RuntimeException("LockProperties cannot be NULL!");
        }

        int minLength = lockDataRepository.getSettings().getMinLength();

        // Holds the last error message set. Saving depends on this staying empty, not on a
        // separate flag.
        String errorMessage = "";
        newLockView.clearErrors();

        // The checks do not stop at the first failure. For example, with a minimum length of 4,
        // "12" against "13" sets the mismatch error on the confirm field and then the length error
        // on the password field.
        if (password.isEmpty()) {
            errorMessage = trHelper.find(PASSWORD_EMPTY_TEXT);
            newLockView.showError(LockFieldType.PASSWORD, errorMessage);
        }

        if (!password.equals(confirmPassword)) {
            errorMessage = trHelper.find(PASSWORD_DIFFERENT_TEXT);
            newLockView.showError(LockFieldType.CONFIRM_PASSWORD, errorMessage);
        }

        // With an empty password and a minimum length above zero, this length message replaces the
        // empty-password message, since both go to the PASSWORD field.
        if (password.length() < minLength) {
            errorMessage = trHelper.findAndFormat(PASSWORD_MIN_LENGTH_TEXT ,minLength);
            newLockView.showError(LockFieldType.PASSWORD, errorMessage);
        }

        // Nothing is saved and the view stays open whenever any check set a message.
        if (errorMessage.isEmpty()) {
            LockData userEntered = new LockData(password);

            // The save callback may run off the main thread, so the toast and the dismissal are
            // posted to the main looper.
            lockDataRepository.saveUserData(userEntered, () ->
                    new Handler(Looper.getMainLooper())
                    .post(() -> {
                        newLockView.showToastMessage(trHelper.find(CODE_SAVED_TEXT));
                        // Passes a no-op callback because nothing else happens after the view
                        // closes.
                        newLockView.dismiss(() -> {});
                    }));

        }
    }

    @VisibleForTesting
    public void setEventLockManager(EventLockManager eventLockManager) {
        this.eventLockManager = eventLockManager;
    }

    /**
     * Lets tests swap in a fake translator so the error keys resolve to known strings.
     */
    @VisibleForTesting
    public void setTrHelper(TrHelper trHelper) {
        this.trHelper = trHelper;
    }
}
