package com.prirero.android.api;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.models.PrireRoEvent;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * URLs and names of an event's data, on the device and on its node.
 *
 * URL shapes (N = the event's node URL, e.g. "http://host:port/node", E = event id):
 * - node database (replication, CouchDB protocol): N/dbnode
 *   (_changes, _all_docs, _bulk_get, _revs_diff, _bulk_docs; see the Couchbase stand-in)
 * - node REST API base: N/api/v1/ ; event: N/api/v1/events/E
 * - activation of a code: POST N/api/v1/events/E/activate
 * - kickbacks (documents handed over at activation): GET N/api/v1/events/E/kickbacks
 * - validate the node with the app manifest: POST N/api/v1/events/E/validate
 * - revoke an activation: POST N/E/revoke-activation
 * - node version: GET N/version -> {"status": "<version>"}
 * - websocket: N (ws/wss) /api/v1/events/E/socket
 * - questions, votes: POST N/api/v1/events/E/questions, POST N/api/v1/events/E/votes;
 *   event icon: N/api/v1/events/E/icon
 * - directory service (base D, overridable, see DirectoryService): GET D/nodes?code=C&standard_plus=B
 *   (node for a code), GET D/events/E/node?localip=IP (nearest node of an event)
 * Local: database name "event_" + md5(E + "_" + person id); served by the device server at
 * http://127.0.0.1:{port}/{name}/{docId}[/{attachment}].
 */
public class PrireRoApi {

    public enum FpType {
        LocalNotification("local_notification");

        public final String fpType;

        FpType(String fpType) {
            this.fpType = fpType;
        }
    }

    /** Identifies the event and person on this device ("appeid"). */
    public static String getEventLocalDatabaseKey(PrireRoEvent event) {
        return event.getEventId() + "_" + event.getPersonId();
    }

    public static String getEventLocalDatabaseName(PrireRoEvent event) {
        if (event == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest(getEventLocalDatabaseKey(event).getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder("event_");
            for (byte b : digest) {
                name.append(String.format("%02x", b));
            }
            return name.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getEventLocalDatabaseUrl(PrireRoEvent event) {
        return "http://" + PrireRoApplication.getInstance().getDeviceServer().getHost() + "/"
                + getEventLocalDatabaseName(event);
    }

    public static String getNodeDatabaseUrl(PrireRoEvent event) {
        return event.getNodeUrl() + "/dbnode";
    }

    public static String getNodeApiUrl(String nodeUrl) {
        return nodeUrl + "/api/v1/";
    }

    public static String getNodeApiEventUrl(PrireRoEvent event) {
        return getNodeApiUrl(event.getNodeUrl()) + "events/" + event.getEventId();
    }

    public static String getNodeActivationUrl(String nodeUrl, String eventId) {
        return getNodeApiUrl(nodeUrl) + "events/" + eventId + "/activate";
    }

    public static String getKickbacksUrl(PrireRoEvent event) {
        return getNodeApiEventUrl(event) + "/kickbacks";
    }

    public static String getValidateNodeWithAppManifestUrl(String nodeUrl, String eventId) {
        return getNodeApiUrl(nodeUrl) + "events/" + eventId + "/validate";
    }

    public static String getNodeVersionUrl(PrireRoEvent event) {
        return event.getNodeUrl() + "/version";
    }

    public static String getNodeWebSocketUrl(PrireRoEvent event) {
        return getNodeApiEventUrl(event).replaceFirst("^http", "ws") + "/socket";
    }
}
