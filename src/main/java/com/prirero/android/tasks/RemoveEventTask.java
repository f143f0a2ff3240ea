/*
 * Removes an event from the device and revokes its activation on the server. When the event is the
 * active one, it first stops unload scripts, services, replication, the shared executors and the
 * JS engine. The task must be started through safelyExecute, which runs it on a private
 * single-thread executor that ThreadManager.shutDownExecutors does not stop partway through
 * doInBackground. onSuccess and onError both shut that executor down and restart the ThreadManager
 * pools. The nested subclasses add UI cleanup on success when the active event was removed: one
 * drops fragments, and the other also navigates to the event list or the landing screen.
 */
package com.prirero.android.tasks;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.navigation.NavController;
import androidx.navigation.NavOptions;

import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.RemoteUrlLoader;
import com.prirero.android.appscripts.core.AsGlobalEventHandlers;
import com.prirero.android.appscripts.core.JsEngine;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.concurrent.ThreadManager;
import com.prirero.android.eventlist.EventListFragment;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.models.MeDoc;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.navigation.NavigationUtils;
import com.prirero.android.services.ReplicationManager;
import com.prirero.android.services.ServiceManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import timber.log.Timber;

public class RemoveEventTask extends AsyncTask<PrireRoEvent, Void, Boolean> {
    public static final String  X_AUTH_KEY_PARAM = "X-Auth-Key";

    private final ServiceManager serviceManager = ServiceManager.getInstance();
    private final PrireRoApplication app = PrireRoApplication.getInstance();
    /**
     * Each instance owns one executor and shuts it down on completion, so an instance can run only
     * once.
     */
    private final ExecutorService oneShotExecutor = Executors.newSingleThreadExecutor();
    /**
     * Set only by safelyExecute; doInBackground rejects any other way of starting the task.
     */
    private boolean isTaskCalledOnOneShotExecutor;

    @VisibleForTesting
    public String getRevokeActivationEndpoint(@NonNull PrireRoEvent event) {
        // For node URL N and event id E the endpoint is N/E/revoke-activation, with no encoding of
        // either part.
        return event.getNodeUrl() + "/" + event.getEventId() + "/revoke-activation";
    }

    @VisibleForTesting
    public HashMap<String, String> getRevokeActivationHeaders(@NonNull PrireRoEvent event) {
        final String serverAuthKey = event.getServerAuthKey();
        final HashMap<String, String> headers = new HashMap<>();
        // The key is put as is, null included; DirectoryServiceTask by contrast skips a missing
        // key.
        headers.put(X_AUTH_KEY_PARAM, serverAuthKey);
        return headers;
    }

    @VisibleForTesting
    public void logWarning(Exception ex) {
        Timber.w(ex);
    }

    @VisibleForTesting
    public void makeRevokeActivationRequest(@NonNull String endpoint,
                                            @NonNull HashMap<String, String> headers) {
        final RemoteUrlLoader remoteUrl = new RemoteUrlLoader(endpoint, headers);
        try {
            // The empty POST is enqueued asynchronously, so removal never waits on the network; a
            // failed call is only logged.
            remoteUrl.postEnqueued(new HashMap<>(), null, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Timber.e(e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // We don't care what the response has, as long as it's something we received back.
                }
            });
        } catch (Exception ex) {
            // Errors raised while building or enqueuing the request are swallowed here, so the
            // local removal still continues.
            logWarning(ex);
        }
    }

    @Override
    @CallSuper
    protected void onError(Throwable e) {
        Timber.e(e, "Unable to delete event");
        ErrorUiNotifier.showDialogBundled(1200, "general.deletion_failed");
        // Failure also restores the ThreadManager pools, which may have been shut down in
        // doInBackground before the error.
        oneShotExecutor.shutdown();
        ThreadManager.initializeExecutors();
    }

    @VisibleForTesting
    public void revokeActivation(PrireRoEvent prireRoEvent) {
        final String revokeEndpoint = getRevokeActivationEndpoint(prireRoEvent);
        final HashMap<String, String> requestHeaders = getRevokeActivationHeaders(prireRoEvent);
        makeRevokeActivationRequest(revokeEndpoint, requestHeaders);
    }

    public final AsyncTask<PrireRoEvent, Void, Boolean> safelyExecute(PrireRoEvent... params) {
        isTaskCalledOnOneShotExecutor = true;
        return this.executeOnExecutor(oneShotExecutor, params);
    }

    @Override
    protected Boolean doInBackground(PrireRoEvent... params) throws Exception {
        if (!isTaskCalledOnOneShotExecutor) {
            throw new IllegalStateException("RemoveEventTask must me started with safelyExecute()");
        }
        PrireRoEvent eventToRemove = params[0];
        // Objects.equals is null-safe; with no active event this is false for any non-null event,
        // so only the revoke and MeDoc steps run.
        final boolean shouldReleaseActiveEvent = Objects.equals(eventToRemove, app.getActiveEvent());
        if (shouldReleaseActiveEvent) {
            // Unload scripts run first, before the JS engine's executor is killed at the end of
            // this block.
            new AsGlobalEventHandlers().executeOnUnloadScripts();
            serviceManager.sleep();
            serviceManager.stopChangesFeed();
            ReplicationManager.INSTANCE.stopReplication();
            ThreadManager.shutDownExecutors();
            // The active event is cleared only after services and replication have been stopped.
            app.setActiveEvent(null);
            JsEngine.getInstance().killExecutor();
        }

        // Revoke the activation of this event on the server. We don't care about the result.
        // We will remove the local event anyway.
        revokeActivation(eventToRemove);

        // delete from local MeDoc.
        MeDoc.get().doOnSuccess(meDoc -> {
            meDoc.removeEvent(eventToRemove);
        }).flatMapCompletable(MeDoc::save).subscribe(() -> {
            Timber.i("Successfully deleted event " + eventToRemove.getEventId() + "-" + eventToRemove.getPersonId());
        }, Timber::e);
        // True only when the active event was torn down; subclasses use it to decide whether to
        // touch the UI.
        return shouldReleaseActiveEvent;
    }

    @Override
    @CallSuper
    protected void onSuccess(Boolean isActiveEvent) {
        // Runs before subclass UI work because overrides call super first.
        oneShotExecutor.shutdown();
        ThreadManager.initializeExecutors();
    }

    public static class RemoveEventAndClearUiTask extends RemoveEventTask {

        @Override
        protected void onSuccess(Boolean isActiveEvent) {
            super.onSuccess(isActiveEvent);
            // Events that were not active leave the UI alone; the three tagged fragments are
            // removed in one transaction, and any that are missing are skipped.
            if (isActiveEvent) {
                AppHelper.INSTANCE.onActivityVisible(mainActivityManager -> {
                    FragmentTransaction transaction = mainActivityManager.beginTransaction();
                    Fragment fragmentHome =
                            mainActivityManager.findFragmentByTag("home");

                    if (fragmentHome != null) {
                        transaction.remove(fragmentHome);
                    }

                    Fragment fragmentSync =
                            mainActivityManager.findFragmentByTag("sync");

                    if (fragmentSync != null) {
                        transaction.remove(fragmentSync);
                    }

                    Fragment lock =
                            mainActivityManager.findFragmentByTag("event_lock_fragment");

                    if (lock != null) {
                        transaction.remove(lock);
                    }

                    transaction.commit();
                });
            }
        }
    }

    public static class RemoveEventAndResetUiTask extends RemoveEventAndClearUiTask {
        @Override
        @CallSuper
        protected void onSuccess(Boolean isActiveEvent) {
            // The chain runs base cleanup, then fragment removal from the parent, then navigation.
            super.onSuccess(isActiveEvent);
            if (isActiveEvent) {
                AppHelper.INSTANCE.onActivityVisible(manager -> {
                    MeDoc meDoc = MeDoc.getCachedMeDocument();
                    boolean hasEventsOrAccounts = meDoc.hasEventsOrAccounts();
                    NavOptions popToNavRoot = NavigationUtils.popToNavRootOptions();
                    NavController navController = NavigationUtils.retrieveNavController();
                    // No navigation when the event list is already showing; otherwise it goes to
                    // the event list if events or accounts remain, or to landing if none remain,
                    // popping to the nav root both times.
                    if (navController.getCurrentDestination().getId() != R.id.fragment_event_list) {
                        if (hasEventsOrAccounts) {
                            navController.navigate(EventListFragment.eventListDirection(), popToNavRoot);
                        } else {
                            navController.navigate(R.id.to_fragment_landing, null, popToNavRoot);
                        }
                    }
                });
            }
        }
    }
}
