/*
 * Timed property for a nav screen's event. Each setter stores one value under a fixed key, with
 * the data-source keys taken from DsTrackingParams. A later call for the same key replaces the
 * value and keeps the key where it first appeared.
 */
package com.prirero.android.utils.analytics.properties;

import com.prirero.android.utils.analytics.events.NavEvent.DsTrackingParams;

/**
 * Properties of a nav screen's event: the nav document, the connection when it was made and how
 * its data source loaded.
 */
public class NavProperty extends TimedProperty {

    /**
     * Each constant is sent as its lowercase string, not as the enum name.
     */
    public enum ConnectionModeType {
        ONLINE("online"),
        OFFLINE("offline");

        private final String type;

        ConnectionModeType(String type) {
            this.type = type;
        }

        /**
         * true gives ONLINE and false gives OFFLINE.
         */
        public static ConnectionModeType fromBoolean(boolean isConnected) {
            return isConnected ? ONLINE : OFFLINE;
        }

        public String getType() {
            return type;
        }
    }

    public void setId(String id) {
        put("id", id);
    }

    public void setConnectionMode(ConnectionModeType connectionMode) {
        put("connection_mode", connectionMode.getType());
    }

    public void setDocumentId(String documentId) {
        put("document_id", documentId);
    }

    public void setDocumentType(String documentType) {
        put("document_type", documentType);
    }

    /**
     * Takes a boxed Boolean, so a null can be stored under the key.
     */
    public void setDoNotTrack(Boolean doNotTrack) {
        put("do_not_track", doNotTrack);
    }

    /**
     * The long is stored boxed as a Long, in milliseconds like the other durations.
     */
    public void setDsLoadDuration(long dsLoadDuration) {
        put(DsTrackingParams.DURATION.getType(), dsLoadDuration);
    }

    public void setDsType(String dsType) {
        put(DsTrackingParams.TYPE.getType(), dsType);
    }

    public void setAsPath(String asPath) {
        put(DsTrackingParams.AS_PATH.getType(), asPath);
    }

    public void setRequestUrl(String requestUrl) {
        put(DsTrackingParams.REQUEST_URL.getType(), requestUrl);
    }
}
