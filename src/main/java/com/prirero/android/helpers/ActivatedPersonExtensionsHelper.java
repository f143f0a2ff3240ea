/*
 * Keeps the activated person's extensions, as scripts see them, in step with their data sources.
 * Each call first drops the reload receivers registered by the previous call. It then loads each
 * named source once and registers a receiver that loads it again whenever that source's reload
 * triggers fire. Every load, the first as well as each reload, stores the rows under the name
 * through AsActPax and broadcasts the in-app notice.
 */
package com.prirero.android.helpers;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.appreload.AppReloadFilter;
import com.prirero.android.appreload.BaseAppReloadReceiver;
import com.prirero.android.appreload.intents.InAppNotificationIntent;
import com.prirero.android.appscripts.core.context.AsActPax;
import com.prirero.android.models.DataSource;
import com.prirero.android.models.ds.SourceLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Adds the activated person's extensions to what scripts see of the person: each value is the
 * rows of its data source, loaded again whenever the source's reload triggers fire; then the
 * notice "activatedperson_updated" goes out.
 */
public class ActivatedPersonExtensionsHelper {

    /**
     * The receivers registered by the last call. This static state is only changed inside the
     * synchronized method.
     */
    private static final List<BaseAppReloadReceiver> receivers = new ArrayList<>();

    public static synchronized void updateActivatedPersonExtensionsAndRegisterListeners(Map<String, DataSource> dsValues) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(PrireRoApplication.getInstance());
        // Unregistering first keeps repeated calls from stacking receivers; stacked receivers
        // would each load the same source on one trigger.
        for (BaseAppReloadReceiver receiver : receivers) {
            broadcastManager.unregisterReceiver(receiver);
        }
        receivers.clear();
        // Null clears every listener and loads nothing.
        if (dsValues == null) {
            return;
        }
        for (Map.Entry<String, DataSource> entry : dsValues.entrySet()) {
            String name = entry.getKey();
            DataSource dataSource = entry.getValue();
            load(name, dataSource);
            BaseAppReloadReceiver receiver = new BaseAppReloadReceiver() {
                @Override
                public void handleReloadIntent(Intent intent) {
                    load(name, dataSource);
                }
            };
            receivers.add(receiver);
            // The filter is built from this source's own reload triggers, so only those broadcasts
            // reload it.
            broadcastManager.registerReceiver(receiver, new AppReloadFilter(dataSource.getReloadTriggers()));
        }
    }

    private static void load(String name, DataSource dataSource) {
        // The rows arrive in this callback, and each delivery replaces the property under the name
        // and then sends the notice.
        SourceLoader.forDataSource(dataSource, "activatedperson_extensions").loadSource(rows -> {
            AsActPax.addProperty(name, rows);
            Context context = PrireRoApplication.getInstance();
            LocalBroadcastManager.getInstance(context).sendBroadcast(new InAppNotificationIntent("activatedperson_updated"));
        });
    }
}
