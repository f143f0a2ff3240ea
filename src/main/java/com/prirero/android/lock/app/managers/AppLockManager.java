/*
 * Singleton controller for the app lock: it holds the loaded LockProperties, decides whether a
 * lock screen may appear, and shows the set-lock or show-lock dialog under the "app_lock_fragment"
 * tag. init must run first to load properties from the data repository. getProperties throws until
 * that callback has stored them, and isLockEnabled reports false in the meantime. A
 * "disableAppLock" flag in the default shared preferences blocks lock commands and makes
 * isLockEnabled false. Reset handling compares an incoming token with the stored reset data; on a
 * match it swaps the current screen for the set-lock fragment, otherwise it shows a code-expired
 * toast.
 */
package com.prirero.android.lock.app.managers;

import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.prirero.android.R;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.intents.ResetAppLockIntent;
import com.prirero.android.lock.app.data.AppLockDataRepository;
import com.prirero.android.lock.app.data.Injection;
import com.prirero.android.lock.app.data.ResetAppCodeInfo;
import com.prirero.android.lock.app.set.SetLockFragment;
import com.prirero.android.lock.app.show.ShowLockFragment;
import com.prirero.android.lock.data.LockCommand;
import com.prirero.android.lock.data.LockProperties;

public class AppLockManager implements AppLock, AppLock.LockListener {

    /**
     * Key looked up through TrHelper.findBundled for the text of the expired-code toast.
     */
    private static final String CODE_EXPIRED_TEXT = "app_lock.forgot_password.code_expired";
    private PrireRoApplication prireRoApplication = PrireRoApplication.getInstance();
    private LockProperties appLockProp;
    /**
     * One-shot listener: only the latest registration is kept, and it is notified at most once
     * before being cleared.
     */
    private SetLockDismissedListener setLockDismissedListener;

    @Override
    public void onLockDismissed(@NonNull PrireRoActivity prireRoActivity) {
        // Do nothing
    }

    @Override
    public void onSetLockDismissed(@NonNull PrireRoActivity prireRoActivity) {
        callSetLockDismissedListener();
    }

    /**
     * Clearing the field after the call means a later dismissal notifies no one until a new
     * listener is registered.
     */
    private void callSetLockDismissedListener() {
        if (setLockDismissedListener != null) {
            setLockDismissedListener.onSetLockDismissed();
            setLockDismissedListener = null;
        }
    }

    /**
     * Defaults to false when the key is absent, so the lock stays active unless the preference is
     * set.
     */
    private boolean isDisabledInDiagnostic() {
        return PreferenceManager.getDefaultSharedPreferences(prireRoApplication).getBoolean("disableAppLock", false);
    }

    /**
     * Visibility is checked now, but the dialog is shown later, when AppHelper reports a visible
     * activity. Screenshots are disabled on the current activity just before the dialog appears.
     * The tag used here is the one isLockVisible looks up.
     */
    private void showLockDialogIfNotVisible(final FragmentManager manager, final DialogFragment dialog) {
        if (!isLockVisible(manager)) {
            AppHelper.INSTANCE.onActivityVisible(fm -> {
                DeviceHelper.disableScreenshot(prireRoApplication.getCurrentActivity());
                dialog.show(manager, "app_lock_fragment");
            });
        }
    }

    private void replaceWithSetLockWhenActivityIsVisible() {
        AppHelper.INSTANCE.onActivityVisible(new AppHelper.OnAppVisibleCallBack() {
            @Override
            public void onAppVisible(FragmentManager fm) {
                // The lock dialog shown over the app goes, so the new set-lock screen is the one seen.
                Fragment shownLock = fm.findFragmentByTag("app_lock_fragment");
                // The tagged lock is removed and activity_container is replaced in one
                // transaction, committed synchronously with commitNow, so the old lock is gone
                // when the callback returns. The new fragment reuses the tag, so isLockVisible
                // still reports a lock. It fades in on enter and fades out on pop, while the other
                // screens hold still.
                FragmentTransaction transaction = fm.beginTransaction();
                if (shownLock != null) {
                    transaction.remove(shownLock);
                }
                transaction
                  .setCustomAnimations(
                      R.anim.fade_in,
                      R.anim.freeze,
                      R.anim.freeze,
                      R.anim.fade_out)
                  .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                  .replace(R.id.activity_container, SetLockFragment.newInstance(), "app_lock_fragment")
                  .commitNow();
            }
        });
    }

    /**
     * Holder idiom: INSTANCE is created when SingletonHelper is first loaded on getInstance, and
     * class initialisation yields exactly one instance.
     */
    public static AppLockManager getInstance() { return SingletonHelper.INSTANCE; }

    private AppLockManager() {
    }

    @Override
    public void fetchLockCommand(@NonNull LockCommand lockCommand, @NonNull FragmentManager fragmentManager) {
        // Throws on null even though the parameter is annotated non-null.
        if (fragmentManager == null) {
            throw new RuntimeException("FragmentManager is NULL!");
        }

        // The diagnostic flag is checked before the command is read, so neither screen appears
        // while it is set.
        if (isDisabledInDiagnostic()) {
            // App lock is switched off in the diagnostic preferences
            return;
        }
        // Commands other than these two do nothing.
        switch (lockCommand) {
            case SHOW_SET_LOCK:
                showLockDialogIfNotVisible(fragmentManager, SetLockFragment.newInstance());
                break;
            case SHOW_LOCK:
                showLockDialogIfNotVisible(fragmentManager, ShowLockFragment.newInstance());
                break;
        }
    }

    @NonNull
    @Override
    public LockProperties getProperties() {
        // Throws rather than returning null, so callers need init to have run and its callback to
        // have stored the properties.
        if (appLockProp == null) {
            throw new RuntimeException("AppLock properties are NULL, did you init AppLockManager ?");
        }
        return appLockProp;
    }

    @Override
    public void init() {
        // Loads only while nothing is stored, so repeated init calls do not reload. A call made
        // before the first callback arrives requests the settings again.
        if (appLockProp == null) {
            loadLockProperties(new AppLockDataRepository.LoadLockPropertiesCallback() {
                @Override
                public void onPropertiesLoaded(LockProperties properties) {
                    appLockProp = properties;
                }
            });
        }
    }

    @Override
    public boolean isLockEnabled() {
        // The null check comes first, so missing properties give false without reading
        // preferences.
        return appLockProp != null && !isDisabledInDiagnostic() && appLockProp.isLockEnabled();
    }

    @Override
    public boolean isLockSet() {
        // A lock counts as set when the repository holds user data, regardless of the properties
        // or the diagnostic flag.
        return Injection.provideLockDataRepository().getUserData() != null;
    }

    @Override
    public boolean isLockVisible(FragmentManager fragmentManager) {
        return fragmentManager.findFragmentByTag("app_lock_fragment") != null;
    }

    @Override
    public void loadLockProperties(AppLockDataRepository.LoadLockPropertiesCallback callback) {
        Injection.provideLockDataRepository().getSettings(callback);
    }

    @Override
    public void registerSetLockDismissedListener(@NonNull SetLockDismissedListener setLockDismissedListener) {
        this.setLockDismissedListener = setLockDismissedListener;
    }

    @Override
    public void resetLockCode(@NonNull ResetAppLockIntent resetAppLockIntent, @NonNull FragmentManager fragmentManager) {
        if (resetAppLockIntent == null) {
            throw new RuntimeException("ResetAppLockIntent is NULL!");
        }

        if (fragmentManager == null) {
            throw new RuntimeException("FragmentManager is NULL!");
        }

        // With no stored reset data, the expired-code toast is shown.
        if (!ResetAppDataManager.getInstance().isEmpty()) {
            ResetAppCodeInfo resetAppCodeInfo = ResetAppDataManager.getInstance().getResetAppCodeInfo();

            // Both the brand id and the token must match the stored reset data for the reset to go
            // ahead.
            if (resetAppCodeInfo.getBrandId().equals(prireRoApplication.getAppBranding())
                && resetAppLockIntent.getToken().equals(resetAppCodeInfo.getResetToken())) {

                // The stored reset data is cleared before set-lock is shown, so the same token
                // cannot succeed twice.
                ResetAppDataManager.getInstance().clear();

                replaceWithSetLockWhenActivityIsVisible();

            } else {
                Toast.makeText(prireRoApplication, TrHelper.getInstance().findBundled(CODE_EXPIRED_TEXT), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(prireRoApplication, TrHelper.getInstance().findBundled(CODE_EXPIRED_TEXT), Toast.LENGTH_LONG).show();
        }
    }

    private static class SingletonHelper {
        private static final AppLockManager INSTANCE = new AppLockManager();
    }

}
