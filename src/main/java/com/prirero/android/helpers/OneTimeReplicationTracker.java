package com.prirero.android.helpers;

import com.prirero.android.fragments.LoadingFragment;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The running one-time replications by document-id set, each with the HUDs that show it, so a
 * set is replicated once however many actions ask for it.
 */
public class OneTimeReplicationTracker {

    private static final OneTimeReplicationTracker fragmentBasedReplicationTracker = new OneTimeReplicationTracker();

    private final Map<HashSet<String>, UrlCacher.LoadingStatusDispatcher<LoadingFragment>> dispatchers = new ConcurrentHashMap<>();

    public static OneTimeReplicationTracker getFragmentBasedReplicationTracker() {
        return fragmentBasedReplicationTracker;
    }

    public boolean isLoadingDispatcherExists(HashSet<String> docIds) {
        return dispatchers.containsKey(docIds);
    }

    /**
     * The set's dispatcher (created when missing) with the HUD added to it.
     */
    public synchronized UrlCacher.LoadingStatusDispatcher<LoadingFragment> getLoadingDispatcher(HashSet<String> docIds, LoadingFragment loadingFragment) {
        UrlCacher.LoadingStatusDispatcher<LoadingFragment> dispatcher = dispatchers.get(docIds);
        if (dispatcher == null) {
            dispatcher = new UrlCacher.LoadingStatusDispatcher<>();
            dispatchers.put(new HashSet<>(docIds), dispatcher);
        }
        dispatcher.addReceiver(loadingFragment);
        return dispatcher;
    }

    public void removeDispatcher(HashSet<String> docIds) {
        dispatchers.remove(docIds);
    }
}
