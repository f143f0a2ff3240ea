package com.prirero.android.lock.app.managers;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.intents.ResetAppLockIntent;
import com.prirero.android.lock.app.data.AppLockDataRepository;
import com.prirero.android.lock.data.LockCommand;
import com.prirero.android.lock.data.LockProperties;

/**
 * The app lock: a code that guards the whole app, set before the first event starts and asked for
 * when the app comes back.
 */
public interface AppLock {

    void fetchLockCommand(@NonNull LockCommand lockCommand, @NonNull FragmentManager fragmentManager);

    @NonNull
    LockProperties getProperties();

    void init();

    boolean isLockEnabled();

    boolean isLockSet();

    boolean isLockVisible(FragmentManager fragmentManager);

    void loadLockProperties(AppLockDataRepository.LoadLockPropertiesCallback callback);

    void registerSetLockDismissedListener(@NonNull SetLockDismissedListener setLockDismissedListener);

    void resetLockCode(@NonNull ResetAppLockIntent resetAppLockIntent, @NonNull FragmentManager fragmentManager);

    /**
     * Told by the lock screens when they close.
     */
    interface LockListener {
        void onLockDismissed(@NonNull PrireRoActivity prireRoActivity);

        void onSetLockDismissed(@NonNull PrireRoActivity prireRoActivity);
    }
}
