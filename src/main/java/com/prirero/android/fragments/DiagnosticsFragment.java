/*
 * Shows a diagnostics screen with a section per replication stream and a list of local
 * notifications, and keeps the sections current while the fragment lives. onCreate builds the
 * notification adapter, starts loading notifications and registers a replication status listener
 * under the key "diagnostic". onCreateView wraps the inflated layout in DiagnosticFragmentView and
 * hands it the adapter, and onActivityCreated draws the current replicator states and hooks the
 * back button. Status callbacks are posted to the main looper before they touch the view, and
 * onDestroy removes the listener under the same key; both back and toolbar navigation end in
 * removeSelf.
 */
package com.prirero.android.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.couchbase.lite.replicator.Replication;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.adapters.listviews.NotificationAdapter;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.listeners.ReplicatorsStatusListener;
import com.prirero.android.models.ConfigDocument;
import com.prirero.android.models.ReplStreamType;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.models.ds.SourceConsumer;
import com.prirero.android.services.ReplicationManager;
import com.prirero.android.ui.views.DiagnosticFragmentView;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DiagnosticsFragment extends CoreFragment {

    protected DiagnosticFragmentView mView;
    protected NotificationAdapter mNotificationAdapter;
    protected ReplicationManager replicationManager = ReplicationManager.INSTANCE;
    /**
     * Bound to the main looper so that replication status callbacks update views on the main
     * thread, whichever thread delivers them.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Flattens one loaded source item into notifications. If the item has a key equal to the
     * LocalNotification fpType, that value is converted to a list by CouchTyper and each element
     * is a notification; otherwise the item itself is the only one. E.g. an item holding that key
     * with [a, b] yields [a, b], while {title: x} yields [{title: x}].
     */
    public List<Map<String, Object>> getNotifications(Map<String, Object> notificationData) {

        String fpType = PrireRoApi.FpType.LocalNotification.fpType;
        if (notificationData.containsKey(fpType)) {
            return CouchTyper.toList(notificationData.get(fpType));
        } else {
            return Collections.singletonList(notificationData);
        }
    }

    /**
     * Returns without loading when there is no active event, no config document, or local
     * notifications are disabled.
     */
    public void loadLocalNotifications() {
        PrireRoEvent activeEvent = PrireRoApplication.getInstance().getActiveEvent();
        if (activeEvent == null) {
            return;
        }
        ConfigDocument configDoc = activeEvent.getConfigDoc();
        if (configDoc != null && configDoc.isLocalNotificationsEnabled()) {
            configDoc.getLocalNotificationsSourceLoader().loadSource(new SourceConsumer() {
                @Override
                public void onSourceLoaded(List<Map<String, Object>> items) {
                    // Cleared first so that a repeated load replaces the list rather than
                    // appending to it.
                    mNotificationAdapter.clear();
                    for (Map<String, Object> item : items) {
                        List<Map<String, Object>> notifications = getNotifications(item);
                        mNotificationAdapter.addAll(notifications);
                    }
                    // Runs after every item is added so the notification area is sized for the
                    // full list.
                    mView.updateNotificationsHeight();
                }

            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mView.setupViews();
        // Draws each replicator's state once at creation; later changes arrive through the
        // listener registered in onCreate.
        for (Map.Entry<ReplStreamType, Replication> entry : replicationManager.getReplicators().entrySet()) {
            mView.updateReplicationSection(entry.getKey(), entry.getValue(), replicationManager.getReplicationSettings());
        }
        // Tied to the view lifecycle owner, so the callback is dropped with the view; it is
        // enabled at once and replaces default back handling with removing this fragment.
        getPrireRoActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {

            @Override
            public void handleOnBackPressed() {
                removeSelf();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hasToolbar = true;
        mNotificationAdapter = new NotificationAdapter(getActivity());
        loadLocalNotifications();
        ReplicatorsStatusListener listener = new ReplicatorsStatusListener() {
            @Override
            public void onSingleReplicationStatusChanged(ReplStreamType replStreamType, Replication r) {
                // Replication settings are read again on each change, so the section shows the
                // settings current at that moment.
                uiHandler.post(() -> mView.updateReplicationSection(replStreamType, r, replicationManager.getReplicationSettings()));
            }
        };
        // The "diagnostic" key must match the one passed to removeListener in onDestroy, otherwise
        // the listener stays registered after the fragment is gone.
        replicationManager.getReplicatorsStatus().addListener("diagnostic", listener);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflateFragmentView(inflater, container, R.layout.fragment_diagnostic);
        mView = new DiagnosticFragmentView(this, root);
        // onCreate runs before onCreateView, so the adapter already exists when it is attached
        // here.
        mView.setNotificationAdapter(mNotificationAdapter);

        return mView.getView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        replicationManager.getReplicatorsStatus().removeListener("diagnostic");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the node section on every resume, including returns from other screens.
        mView.displayNodeSection();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar.setNavigationOnClickListener(v -> {
            removeSelf();
        });
    }

    public void removeSelf() {
        // The listener is cleared before the transaction because commit is asynchronous; a second
        // tap while the removal is pending cannot start another one.
        toolbar.setNavigationOnClickListener(null);
        this.requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .remove(this)
                .commit();
    }
}
