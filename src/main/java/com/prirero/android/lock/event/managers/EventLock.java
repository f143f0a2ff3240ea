/*
 * Operations an event lock manager offers to screens: run a set-lock or show-lock command in a
 * fragment manager, report whether the lock is enabled, set or visible, and start a code reset
 * from a reset intent.
 */
package com.prirero.android.lock.event.managers;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.prirero.android.intents.ResetEventLockIntent;
import com.prirero.android.lock.data.LockCommand;

/**
 * The event lock: a code that guards one activated event.
 */
public interface EventLock {

    void fetchLockCommand(@NonNull LockCommand cmd, @NonNull FragmentManager fragmentManager);

    boolean isLockEnabled();

    boolean isLockSet();

    boolean isLockVisible(@NonNull FragmentManager fragmentManager);

    void resetLockCode(@NonNull ResetEventLockIntent intent, @NonNull FragmentManager fragmentManager);
}
