/*
 * Asks the directory service which node the active event should use and moves the event to that
 * node when the answer changes. doInBackground sends the X-Auth-Key header and the device's local
 * IP as a query parameter to the nearest-node lookup. It reads the reply as a NodeInfo. A revoke
 * flag in the reply removes the event. Otherwise the task posts the app manifest to the node and
 * applies any changed manifest before it compares node URLs. A changed URL is stored on the event,
 * replication settings are reloaded, and the script context is pointed at the new node.
 */
package com.prirero.android.tasks;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.RemoteUrlLoader;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.api.PrireRoDS;
import com.prirero.android.appscripts.core.context.AsNode;
import com.prirero.android.dto.EventInfo;
import com.prirero.android.dto.NodeInfo;
import com.prirero.android.eventlist.EventListFragment;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.EventHelper;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.models.MeDoc;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.models.PrireRoEvent.EventManifest;
import com.prirero.android.navigation.NavigationUtils;
import com.prirero.android.services.ReplicationManager;
import com.prirero.android.tasks.RemoveEventTask.RemoveEventAndClearUiTask;
import com.prirero.android.utils.ObjectMapperFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import okhttp3.Response;

import timber.log.Timber;

public class DirectoryServiceTask extends BackEndTask<NodeInfo, Integer, PrireRoEvent> {

    @VisibleForTesting
    static final String LOCAL_IP_PARAM  = "localip";
    @VisibleForTesting
    static final String X_AUTH_KEY_PARAM = "X-Auth-Key";

    /**
     * Mutates and returns the same map; the key is added only when non-null and non-empty, so
     * events without a key send no auth header at all.
     */
    @NonNull
    @VisibleForTesting
    public HashMap<String, String> addXAuthKeyToHeadersWhenAvailable(@NonNull PrireRoEvent activeEvent, @NonNull HashMap<String, String> headers) {
        final String serverAuthKey = activeEvent.getServerAuthKey();
        if (serverAuthKey != null && !serverAuthKey.isEmpty()) {
            headers.put(X_AUTH_KEY_PARAM, serverAuthKey);
        }
        return headers;
    }

    /**
     * Kept as an instance method so tests can override it instead of the static NetworkHelper
     * call.
     */
    @VisibleForTesting
    public String getIpAddress() {
        return NetworkHelper.getIpAddress();
    }

    /**
     * Resolved once when the class loads and shared by every instance of this task.
     */
    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();

    protected final ObjectMapper mMapper = ObjectMapperFactory.getObjectMapper();


    @Nullable
    @Override
    protected PrireRoEvent doInBackground(NodeInfo... params) throws Exception {
        // Every later step reads and mutates this one event object, so it must exist before any
        // request is made.
        final PrireRoEvent activeEvent = mApp.getActiveEvent();
        if (activeEvent == null) {
            throw new IllegalStateException("No active event found!");
        }

        final HashMap<String, String> headers = initHeaders(activeEvent);
        final LinkedHashMap<String, String> queryParams = initQueryParams(activeEvent);
        final Response response = PrireRoDS.getNearestNode(activeEvent, headers, queryParams);
        // Any non-2xx lookup reply ends the task with a null result, leaving the event untouched.
        if (!response.isSuccessful()) {
            return null;
        }

        final ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();
        final NodeInfo nodeInfo = mapper.readValue(response.body().byteStream(), NodeInfo.class);
        if (nodeInfo.isRevokeAppAccess()) {
            // The removal runs on the task's own one-shot executor, and its onSuccess here
            // navigates to the event list whether or not the removed event was the active one.
            EventHelper.onActiveEvent(activeEvent, event -> new RemoveEventAndClearUiTask() {
                @Override
                protected void onSuccess(final Boolean isActiveEvent) {
                    super.onSuccess(isActiveEvent);
                    AppHelper.INSTANCE.onActivityVisible(activeActivity -> {
                        NavigationUtils.retrieveNavController()
                                .navigate(EventListFragment.eventListDirection());
                    });
                }
            }.safelyExecute(event));
            // The event is returned without manifest or URL checks, because it is being removed.
            return activeEvent;
        }

        try {
            final EventManifest newManifest = getNodeManifest(nodeInfo);
            // Objects.equals treats two null manifests as equal, so only a real difference
            // triggers the update and the MeDoc save.
            if(!Objects.equals(newManifest, activeEvent.getEventManifest())){
                Timber.d("Apps' Manifest changed: " + activeEvent.getEventManifest() + " -> " + newManifest);
                // Replication is reloaded here only when the bulk-get flag flipped; a URL change
                // further down reloads it regardless.
                if (newManifest.isBulkGetEnabled() != activeEvent.getEventManifest().isBulkGetEnabled()){
                    ReplicationManager.INSTANCE.reloadReplicationSettings();
                }
                activeEvent.setManifest(newManifest);
                MeDoc.getAndSaveAsync();
            }

            // An unchanged URL returns null even if the manifest was just replaced, so a null
            // result means only that the node did not move.
            if (nodeInfo.getNodeUrl().equals(activeEvent.getNodeUrl())) {
                Timber.v("Nothing to update: new url the same: %s", nodeInfo.getNodeUrl());
                return null;
            }
            activeEvent.setNodeUrl(nodeInfo.getNodeUrl());
            ReplicationManager.INSTANCE.reloadReplicationSettings();
            // The script context gets the event's API URL, built after setNodeUrl so it reflects
            // the new node, plus the database id from the freshly validated manifest.
            AsNode.setNodeInfo(PrireRoApi.getNodeApiEventUrl(activeEvent), newManifest.getNodeDbUuid());


            MeDoc.getAndSaveAsync();
            Timber.v("Event document updated to new cloud instance: %s", activeEvent.getNodeUrl());
        } catch (IOException e) {
            Timber.e(e, "skipping invalid node");
        }
        return activeEvent;
    }

    /**
     * Starts from an empty map, so the only header this task adds is the optional X-Auth-Key.
     */
    @VisibleForTesting
    public HashMap<String, String> initHeaders(@NonNull PrireRoEvent activeEvent) {
        HashMap <String, String> headers = new HashMap<>();
        headers = addXAuthKeyToHeadersWhenAvailable(activeEvent, headers);

        return headers;
    }

    /**
     * A LinkedHashMap keeps query parameters in insertion order; currently it holds only localip.
     */
    @VisibleForTesting
    public LinkedHashMap<String, String> initQueryParams(@NonNull PrireRoEvent activeEvent) {
        LinkedHashMap<String, String> queryParams = new LinkedHashMap<>();
        queryParams.put(LOCAL_IP_PARAM, getIpAddress());

        return queryParams;
    }

    /**
     * Fetch the nodes manifest to ensure that it matches with latest locally stored {@link
     * EventManifest}
     *
     * @param nodeInfo {@link NodeInfo}
     */
    protected EventManifest getNodeManifest(NodeInfo nodeInfo) throws IOException {

        Map<String, String> requestProperties = new HashMap<>();

        String nodeUrl = nodeInfo.getNodeUrl();
        String eventId = nodeInfo.getEventId();

        requestProperties.put("Accept", "application/json");
        requestProperties.put("Content-Type", "application/json");
        // These auth headers come from the current active event, not from the nodeInfo argument,
        // and are added after the JSON headers so they can override them.
        requestProperties.putAll(NetworkHelper.getServerAuthHeaders(mApp.getActiveEvent()));

        // The body wraps the app's own manifest under "app_manifest" so the node can check it
        // against the event.
        Map<String, Object> content = new HashMap<>();
        content.put("app_manifest", mApp.getAppManifest());

        Response response;
        RemoteUrlLoader remoteUrl = new RemoteUrlLoader(PrireRoApi.getValidateNodeWithAppManifestUrl(nodeUrl, eventId), requestProperties);
        response = remoteUrl.post(content);

        // The body is read once into a string because validation and Jackson parsing both need it.
        final String responseString = response.body().string();

        // will throw exception if not valid
        validate(responseString, response, nodeInfo);

        EventInfo eventInfo = mMapper.readValue(responseString, EventInfo.class);
        return eventInfo.getAppManifest();
    }
}
