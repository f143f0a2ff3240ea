/*
 * Makes sure given documents exist in the active event's local database by running a one-time
 * Couchbase Lite document replication, then runs the configured Success or Fail nav events. With
 * `success_on_exists`, `execute` first checks the local database and replicates only if that check
 * fails; otherwise it replicates straight away. `replicate` keys a shared
 * `OneTimeReplicationTracker` by the ID set, so concurrent requests for the same set start one
 * replication. It may show a loading dialog, then runs `replicateAndWait` and
 * `validateDocsExistence` on an io thread. Nav events fire only when the dispatcher reports that
 * loading is complete.
 */
package com.prirero.android.functions;

import android.os.Bundle;

import androidx.annotation.VisibleForTesting;
import androidx.fragment.app.Fragment;

import com.annimon.stream.Stream;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.replicator.Replication;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.api.PrireRoDocument;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.fragments.LoadingFragment;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.NavEventsUtils;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.helpers.OneTimeReplicationTracker;
import com.prirero.android.helpers.UrlCacher;
import com.prirero.android.models.NavEvent;
import com.prirero.android.services.ReplicationManager;
import com.prirero.android.utils.RenderValues;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

class OneTimeReplicationFunction extends UIPrireRoFunction {

    private PrireRoApplication prireRoApplication = PrireRoApplication.getInstance();

    /**
     * Jackson-bound parameters. `show_hud` defaults to true; the other flag defaults to false and
     * the other fields to null.
     */
    public static class ReplicateParams {
        // must be IDs of documents, not file names!
        @JsonProperty("document_ids")
        /**
         * Note: this may contain null/empty string ids
         */
        List<String> mDocIds;
        @JsonProperty("on")
        List<NavEvent> mNavEventSpecs;
        @JsonProperty("show_hud")
        boolean showLoadingIndicator = true;
        @JsonProperty("loading_title")
        String loadingTitle;
        @JsonProperty("success_on_exists")
        boolean alwaysConsiderAsSuccessIfDocsPresent;

        public List<String> getDocIds() {
            return mDocIds;
        }

        public String getLoadingTitle() {
            return loadingTitle;
        }

        public List<NavEvent> getNavEventSpecs() {
            // Never returns null, so callers can check the size and iterate without null checks.
            return mNavEventSpecs == null ?
                    Collections.unmodifiableList(Collections.<NavEvent>emptyList()) : mNavEventSpecs;
        }

        public boolean getShowLoadingIndicator() {
            return showLoadingIndicator;
        }

        public boolean isAlwaysConsiderAsSuccessIfDocsPresent() {
            return alwaysConsiderAsSuccessIfDocsPresent;
        }
    }

    @VisibleForTesting
    public static List<String> removeNullOrEmptyDocIds(List<String> docIds) {
        // Returns a new list; the input is not modified.
        return Stream.of(docIds).filter(id -> id != null && !id.isEmpty()).toList();
    }

    /**
     * Example: `["a", "", "a", null, "b"]` becomes `{"a","b"}`. The duplicates and blanks go, and
     * because the key is a set, ID order does not matter when matching a running replication.
     */
    public static synchronized void replicate(final ReplicateParams params) {
        final HashSet<String> docIds = new HashSet<>(removeNullOrEmptyDocIds(params.getDocIds()));
        final List<NavEvent> onEvents = params.getNavEventSpecs();
        final boolean showHud = params.getShowLoadingIndicator();
        final String loadingTitle = params.getLoadingTitle();

        OneTimeReplicationTracker replicationTracker =
                OneTimeReplicationTracker.getFragmentBasedReplicationTracker();
        // This is checked before `getLoadingDispatcher`, so only replications started by earlier
        // calls count.
        boolean replicationAlreadyRunning = replicationTracker.isLoadingDispatcherExists(docIds);

        UrlCacher.LoadingStatusDispatcher<LoadingFragment> dispatcher;
        // The dialog needs both the HUD flag and at least one nav event. Example: `show_hud` true
        // with no "on" events shows no dialog and uses the empty dispatcher.
        if (showHud && onEvents.size() > 0) {
            LoadingFragment loadingFragment = new LoadingFragment();
            Bundle args = LoadingFragment.loadingArgs(true, loadingTitle);
            loadingFragment.setArguments(args);

            AppHelper.INSTANCE.onActivityVisible(fm -> {
                if (fm == null) {
                    return;
                }

                loadingFragment.show(fm, "loading_fragment");
            });

            dispatcher = replicationTracker.getLoadingDispatcher(docIds, loadingFragment);
        } else {
            dispatcher = UrlCacher.LoadingStatusDispatcher.getEmpty();
        }

        // An empty ID set starts nothing, so no nav events fire.
        if (!replicationAlreadyRunning && docIds.size() > 0) {
            // Replication stopping is handled from the dispatcher loading part
            final UrlCacher.LoadingStatusDispatcher finalDispatcher = dispatcher;
            // If `replicateAndWait` throws, `validateDocsExistence` is skipped and the error
            // handler runs.
            Single.just(docIds)
                    .subscribeOn(Schedulers.io())
                    .doOnSuccess(d -> replicateAndWait(d, finalDispatcher, params))
                    .doOnSuccess(OneTimeReplicationFunction::validateDocsExistence)
                    .subscribe(d -> {
                                // `d` is the same set instance as `docIds`, so this removes the
                                // dispatcher registered above.
                                replicationTracker.removeDispatcher(d);
                                boolean loadingComplete = finalDispatcher.onLoadingComplete();
                                if (loadingComplete) {
                                    // Success events run only if the dispatcher reports
                                    // completion, and only once an activity is visible.
                                    AppHelper.INSTANCE.onActivityVisible(manager -> NavEventsUtils.runEvents(onEvents, NavEvent.NavEventType.Success,
                                            new RenderValues()));
                                }
                            },
                            e -> {
                                Timber.e(e, "documents not replicated: " + docIds);

                                // Unlike the success path, a failure clears the tracker entry
                                // through the captured set.
                                replicationTracker.removeDispatcher(docIds);
                                boolean loadingComplete = finalDispatcher != null &&
                                        finalDispatcher.onLoadingComplete();

                                if (loadingComplete) {
                                    AppHelper.INSTANCE.onActivityVisible(manager -> NavEventsUtils.runEvents(onEvents, NavEvent.NavEventType.Fail,
                                            new RenderValues()));
                                }
                            });
        }
    }

    /**
     * This blocks the calling io thread, polling once a second. It stops the replication early
     * when the device goes offline or the dispatcher requests cancellation.
     */
    private static void replicateAndWait(HashSet<String> docIds,
                                         UrlCacher.LoadingStatusDispatcher<LoadingFragment> dispatcher,
                                         ReplicateParams params)
            throws CouchbaseLiteException, InterruptedException, IOException {
        Replication replication =
                ReplicationManager.INSTANCE.startDocsReplication(docIds, null);

        while (replication.isRunning()) {
            // making sure that couchbase doc replication is stopped
            if (!NetworkHelper.isOnline() || dispatcher.isCancellationRequested()) {
                replication.stop();
                break;
            }
            Thread.sleep(TimeUnit.SECONDS.toMillis(1));
        }

        // Failure means the replication ended with an error or the device is offline. Example:
        // offline with `success_on_exists` set does not throw, so `validateDocsExistence` decides
        // the outcome.
        if ((replication.getLastError() != null || !NetworkHelper.isOnline()) &&
                !params.isAlwaysConsiderAsSuccessIfDocsPresent()) {
            throw new IOException("One Time Replication failed",
                    replication.getLastError());
        }
    }

    /**
     * Runs against the active event's database. The value from each `get` is discarded; any
     * exception it throws propagates and fails the check.
     */
    private static void validateDocsExistence(HashSet<String> docIds)
            throws IOException {
        PrireRoDatabase database =
                PrireRoApplication.getInstance().getActiveEvent().getEventDatabase();

        // Validate that all doc-ids exist in local db
        for (String docId : docIds) {
            database.get(PrireRoDocument.class, docId);
        }
    }

    @Override
    public void execute(Fragment targetFragment) {
        // Without parameters nothing runs and no events fire.
        ReplicateParams replicateParams = getParameters(ReplicateParams.class);
        if (replicateParams == null) {
            return;
        }

        // Built from the raw IDs, so any null or empty IDs are kept here, whereas `replicate`
        // removes them.
        HashSet<String> docIdsSet = new HashSet<>(replicateParams.getDocIds());
        List<NavEvent> onEvents = replicateParams.getNavEventSpecs();
        boolean alwaysConsiderAsSuccessDocsPresent =
                replicateParams.isAlwaysConsiderAsSuccessIfDocsPresent();

        // The existence check runs in the background. If it passes, Success events run with the
        // application context, with no dialog and no tracker entry. If any ID is missing, it falls
        // back to a full replication.
        AsyncTask<Void, Void, Void> task = new SimpleTask() {
            @Override
            protected void doInBackground() throws Exception {
                validateDocsExistence(docIdsSet);
            }

            @Override
            protected void onError(Throwable e) {
                replicate(targetFragment, replicateParams);
            }

            @Override
            protected void onSuccess() {
                NavEventsUtils.runEvents(onEvents, NavEvent.NavEventType.Success,
                        new RenderValues(), prireRoApplication);
            }
        };

        // Only with `success_on_exists` does the local check come before replication.
        if (alwaysConsiderAsSuccessDocsPresent) {
            task.execute();
        } else {
            replicate(targetFragment, replicateParams);
        }
    }

    private void replicate(Fragment targetFragment, ReplicateParams replicateParams) {
        replicate(replicateParams);
    }
}
