package com.prirero.android.lock.event.managers;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.navigation.NavController;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.fragments.sync.SyncFragment;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.EventHelper;
import com.prirero.android.intents.ResetEventLockIntent;
import com.prirero.android.lock.app.managers.AppLockManager;
import com.prirero.android.lock.data.LockCommand;
import com.prirero.android.lock.data.LockProperties;
import com.prirero.android.lock.data.ResetCodeInfo;
import com.prirero.android.lock.event.data.Injection;
import com.prirero.android.lock.event.set.SetLockFragment;
import com.prirero.android.lock.event.show.ShowLockContract;
import com.prirero.android.lock.event.show.ShowLockFragment;
import com.prirero.android.models.MeDoc;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.navigation.NavigationUtils;
import com.prirero.android.tasks.LocalDbTask;

import timber.log.Timber;

/**
 * Singleton that shows, checks and resets the event lock. eventLockProp holds the settings from
 * the last refresh.
 */
public class EventLockManager implements EventLock {
    private LockProperties eventLockProp;
    private final ResetEventDataManager resetEventDataManager = ResetEventDataManager.getInstance();

    private EventLockManager() {
    }

    /**
     * The holder class creates the instance once, on the first getInstance call, with thread
     * safety from class initialization.
     */
    private static class SingletonHelper {
        private static final EventLockManager INSTANCE = new EventLockManager();
    }

    public static EventLockManager getInstance() {
        return SingletonHelper.INSTANCE;
    }

    /**
     * Fetch current Lock command for Event Lock and show the matching lock dialog.
     *
     * @param cmd             Lock command
     * @param fragmentManager FragmentManager
     */
    @Override
    public void fetchLockCommand(@NonNull final LockCommand cmd, @NonNull final FragmentManager fragmentManager) {
        // The annotation does not stop a null argument at runtime, so it fails fast here.
        if (fragmentManager == null) {
            throw new RuntimeException("FragmentManager is NULL!");
        }

        // Data is refreshed before the settings are read, so the checks below use current lock
        // settings.
        Injection.provideLockDataRepository().refreshData();
        eventLockProp = Injection.provideLockDataRepository().getSettings();

        //Nothing to do if the event lock is not enabled or the app lock is enabled
        if (eventLockProp == null || !eventLockProp.isLockEnabled() || AppLockManager.getInstance().isLockEnabled()) {
            return;
        }

        // Any other command is ignored.
        switch (cmd) {
            case SHOW_SET_LOCK:
                showLockDialogIfNotVisible(fragmentManager, SetLockFragment.newInstance(), false);
                break;
            case SHOW_LOCK:
                showLockDialogIfNotVisible(fragmentManager, ShowLockFragment.newInstance(), false);
                break;
        }
    }

    /**
     * Get number of left attempts when user enters an incorrect lock code.
     * This method returns current state from ResetEventDataManager if it's possible.
     * This method returns the maximum failed attempts from Event Lock properties otherwise.
     *
     * @return number of left attempts
     */
    public int getNumOfLeftAttempts() {
        int numOfLeftAttempts = resetEventDataManager.getNumOfLeftAttempts();
        // -1 means no count is stored, so the maximum applies. eventLockProp must already be set
        // by fetchLockCommand or isLockEnabled.
        if (numOfLeftAttempts == -1) {
            return eventLockProp.getMaxFailedAttempts();
        }
        return numOfLeftAttempts;
    }

    /**
     * Check if EVENT LOCK is enabled.
     * This check has two steps:
     * <p>
     * 1. Check active event object - if its null then is not possible to get event lock data
     * 2. Refresh and read the event LockProperties
     *
     * @return true if an event lock is enabled,
     * false otherwise
     * @see Injection#provideLockDataRepository()
     */
    @Override
    public boolean isLockEnabled() {
        PrireRoEvent event = PrireRoApplication.getInstance().getActiveEvent();
        // Without an active event this returns false and leaves eventLockProp unchanged.
        if (event != null) {
            Injection.provideLockDataRepository().refreshData();
            eventLockProp = Injection.provideLockDataRepository().getSettings();
            return eventLockProp != null && eventLockProp.isLockEnabled();
        }
        return false;
    }

    /**
     * Check if EVENT LOCK was set.
     * Event Lock is set if the cached Me document holds lock data for the active event.
     *
     * @return true if an event lock has been set,
     * false otherwise
     */
    @Override
    public boolean isLockSet() {
        try {
            final PrireRoEvent event = PrireRoApplication.getInstance().getActiveEvent();
            if (MeDoc.getCachedMeDocument().getLockData(event) != null) {
                return true;
            }
        } catch (LocalDbTask.LocalDbException e) {
            Timber.e(e);
        }

        return false;
    }

    /**
     * Check if Event Lock is visible. Fetch the Event Lock fragment tag and search if it's available within FragmentManager
     *
     * @param fragmentManager FragmentManager
     * @return true  if an event lock is visible,
     * false otherwise
     */
    @Override
    public boolean isLockVisible(@NonNull FragmentManager fragmentManager) {
        if (fragmentManager == null) {
            throw new RuntimeException("FragmentManager is NULL!");
        }
        // The same tag is used when the dialog is shown. Visible here means the fragment is
        // present in this manager.
        Fragment frg = fragmentManager.findFragmentByTag("event_lock_fragment");
        return frg != null;
    }

    /**
     * Resets the lock when the intent token matches the stored reset data of the active event,
     * then navigates to sync of the target event.
     *
     * @param intent          Reset Event Lock Intent
     * @param fragmentManager FragmentManager
     */
    @Override
    public void resetLockCode(@NonNull final ResetEventLockIntent intent, @NonNull final FragmentManager fragmentManager) {
        if (fragmentManager == null) {
            throw new RuntimeException("FragmentManager is NULL!");
        }

        new SimpleTask() {
            private ResetCodeInfo resetCodeInfo;
            private PrireRoEvent targetEvent;

            @Override
            protected void doInBackground() throws Exception {
                MeDoc meDoc = MeDoc.getMeDocSync();
                // The task is cancelled when no reset data is stored or the Me document lacks the
                // target event. onSuccess then does nothing.
                if (!resetEventDataManager.isEmpty()) {
                    resetCodeInfo = resetEventDataManager.get();
                    targetEvent = meDoc.getEvent(resetCodeInfo.getEventId(), resetCodeInfo.getPaxId());
                    if (targetEvent == null) {
                        cancel(true);
                    }
                } else {
                    cancel(true);
                }
            }

            @Override
            protected void onSuccess() {
                if (!isCancelled()) {

                    EventHelper.onActiveEvent(targetEvent, event -> {
                        PrireRoApplication prireRoApplication = PrireRoApplication.getInstance();
                        String activeEventID = prireRoApplication.getActiveEvent().getEventId();
                        String activePaxID = prireRoApplication.getActiveEvent().getPersonId();
                        // Reset data is consumed only when the token matches and it belongs to the
                        // event and person now active.
                        if (intent.getToken().equals(resetCodeInfo.getResetToken())) {
                            if (resetCodeInfo.getEventId().equals(activeEventID) &&
                                    resetCodeInfo.getPaxId().equals(activePaxID)) {
                                // Cleared before the dialog swap, so the token cannot be used
                                // twice and the left-attempt count falls back to the maximum.
                                resetEventDataManager.clear();
                                dismissShowLockAndShowSetLock(fragmentManager);
                            }
                        }
                    });
                    // Navigation to sync runs on every successful task, whether or not the token
                    // matched.
                    NavController navController = NavigationUtils.retrieveNavController();
                    if (navController != null) {
                        navController.navigate(SyncFragment.syncFragmentDirections(targetEvent, null, null, null));
                    }
                }
            }

            @Override
            protected void onError(Throwable e) {
                super.onError(e);
            }
        }.execute();
    }

    /**
     * Dismiss the current lock fragment and show Set Lock Fragment
     *
     * @param fragmentManager FragmentManager
     */
    private void dismissShowLockAndShowSetLock(final FragmentManager fragmentManager) {
        if (isLockVisible(fragmentManager)) {
            final Fragment currentLockFragment = fragmentManager.findFragmentByTag("event_lock_fragment");
            final FragmentActivity activity = currentLockFragment.getActivity();
            // The dialog is dismissed on the UI thread of the activity that hosts it.
            activity.runOnUiThread(() -> {

                ShowLockContract.View contract = (ShowLockContract.View) currentLockFragment;
                // Set-lock is shown only after the dismissal finishes, through that activity's own
                // fragment manager (the dismissed fragment no longer has an activity).
                contract.dismiss(() -> showLockDialogIfNotVisible(activity.getSupportFragmentManager(), SetLockFragment.newInstance(), true));

            });
        }
    }

    /**
     * Show Lock Dialog if Lock is not visible
     *
     * @param fragmentManager  FragmentManager
     * @param dialogFragment   DialogFragment
     * @param isRefreshingLock boolean value which decides if lock should be refreshed or not
     */
    private void showLockDialogIfNotVisible(FragmentManager fragmentManager, DialogFragment dialogFragment, boolean isRefreshingLock) {
        // The inner check still needs no lock fragment present, so a refresh shows the new dialog
        // only after the old one is gone.
        if (!isLockVisible(fragmentManager) || isRefreshingLock) {
            if (!isLockVisible(fragmentManager)) {
                // Waits until an activity is visible and blocks screenshots before the lock dialog
                // appears. By then the active event may be gone or have no lock, and the lock
                // screens need its settings.
                AppHelper.INSTANCE.onActivityVisible(activity -> {
                    if (!isLockEnabled()) return;
                    PrireRoApplication prireRoApplication = PrireRoApplication.getInstance();
                    DeviceHelper.disableScreenshot(prireRoApplication.getCurrentActivity());
                    dialogFragment.show(fragmentManager, "event_lock_fragment");
                });
            }
        }
    }
}
