package com.prirero.android.lock.app.managers;

/**
 * Runs once after the app set-lock screen closed with a code set.
 */
public interface SetLockDismissedListener {
    void onSetLockDismissed();
}
