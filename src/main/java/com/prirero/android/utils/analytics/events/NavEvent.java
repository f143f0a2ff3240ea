/*
 * Builds a "nav_evt" analytics event from a NavFragment's nav document. At construction it fills a
 * NavProperty with the document id, the connection mode and the document's analytic params, and
 * replaces the TimedProperty set up by TimedEvent. Equality and hashing come from the fragment
 * instance's hash code, so events made from the same fragment compare equal. Callers then record
 * load timing with onDsLoadStart followed by onDsLoadCompleted, and the data source with setDs,
 * setDsType or setRequestUrl; each of these casts the stored property to NavProperty.
 */
package com.prirero.android.utils.analytics.events;

import androidx.annotation.VisibleForTesting;

import com.prirero.android.fragments.NavFragment;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.models.DataSource;
import com.prirero.android.models.navdoc.NavDoc;
import com.prirero.android.utils.analytics.properties.AnalyticEventProperty;
import com.prirero.android.utils.analytics.properties.NavProperty;

import java.util.Objects;

import timber.log.Timber;

public class NavEvent extends TimedEvent {

    private NavDoc navDocument;
    private int navFragmentInstanceHashCode;

    private long dsLoadStartTimestamp;

    private static final String NAV_EVT_TYPE = "nav_evt";

    /**
     * NavEvent tracks data from a nav document: document Id, start time for its dsLoadTime, the
     * data's source (ds leading to this).
     *
     * @param navFragment NavFragment, holding the nav doc tracked.
     */
    public NavEvent(final NavFragment navFragment) {
        super(NAV_EVT_TYPE);
        this.navDocument = navFragment.getNavDoc();
        this.navFragmentInstanceHashCode = navFragment.hashCode();
        // Runs after the nav document is captured, so the property reflects the fragment's
        // document at creation time; later calls to setNavDocument do not rebuild it unless
        // initProperty is called again.
        initProperty();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof NavEvent)) {
            return false;
        }

        NavEvent event = (NavEvent) obj;
        // Compares only the captured fragment hash codes (boxed by Objects.equals), so the nav
        // document plays no part in equality.
        return Objects.equals(navFragmentInstanceHashCode, event.navFragmentInstanceHashCode);
    }

    @Override
    public int hashCode() {
        // Returns the same value equals compares, keeping equal events in the same hash bucket.
        return navFragmentInstanceHashCode;
    }

    /**
     * Set the connectivity mode upon NavEvent creation time.
     */
    @VisibleForTesting
    public void initConnectionModeProperty(NavProperty navProperty) {
        // Reads network state at call time, so the recorded mode is a snapshot taken when the
        // property is built.
        navProperty.setConnectionMode(NavProperty.ConnectionModeType.fromBoolean(NetworkHelper.isConnectedToNetwork()));
    }

    /**
     * Initialize NavEvent NavProperty: init the Document Id, DocumentType, and doNotTrack flag.
     * If any of the analytic params are missing, only a warning is logged and those values stay unset.
     */
    @VisibleForTesting
    public void initProperty() {
        NavProperty navProperty = new NavProperty();
        if (navDocument != null) {
            navProperty.setId(navDocument.getId());
            initConnectionModeProperty(navProperty);
            // All three keys must be present and non-null, otherwise none of the three values is
            // set; the values must be a String, a String and a Boolean, or the casts below throw
            // ClassCastException.
            if(navDocument.getAnalyticParams() != null && navDocument.getAnalyticParams().get("document_id") != null
                    && navDocument.getAnalyticParams().get("document_type") != null && navDocument.getAnalyticParams().get("do_not_track") != null) {
                navProperty.setDocumentId((String) navDocument.getAnalyticParams().get("document_id"));
                navProperty.setDocumentType((String) navDocument.getAnalyticParams().get("document_type"));
                navProperty.setDoNotTrack((Boolean) navDocument.getAnalyticParams().get("do_not_track"));
            } else {
                showWarningLog("AnalyticParams for NavEvent are NULL");
            }
        } else {
            showWarningLog("navDocument is NULL");
        }
        // Stored even when the document is null, so the NavProperty casts in the other methods
        // still succeed.
        setProperty(navProperty);
    }

    public void onDsLoadCompleted() {
        ((NavProperty)getProperty()).setDsLoadDuration(System.currentTimeMillis() - dsLoadStartTimestamp);
    }

    public void onDsLoadStart() {
        dsLoadStartTimestamp = System.currentTimeMillis();
    }

    public void setDs(DataSource ds) {
        // A null source leaves the property unchanged.
        if (ds == null) {
            return;
        }

        // UNDEFINED sources are recorded as "undefined"; any other source records its own type
        // string and then, for JavaScript, its script path, or for Couch and URL, its source URL.
        if (ds.getSourceType() == DataSource.Type.UNDEFINED) {
            ((NavProperty)getProperty()).setDsType(DsTrackingParams.UNDEFINED.getType());
        } else {
            ((NavProperty)getProperty()).setDsType(ds.getSourceType().getType());
            switch (ds.getSourceType()) {
                case JavaScript:
                    ((NavProperty)getProperty()).setAsPath(ds.getJsPath());
                    break;
                case Couch:
                case URL:
                    ((NavProperty)getProperty()).setRequestUrl(ds.getSourceUrl());
                    break;
                default:
                    break;
            }
        }
    }

    public void setDsType(String value) {
        ((NavProperty)getProperty()).setDsType(value);
    }

    @VisibleForTesting
    public void setNavDocument(NavDoc navDocument) {
        this.navDocument = navDocument;
    }

    /**
     * Only delegates to the parent, so the stored property is whatever initProperty or a caller
     * last passed.
     */
    @Override
    public void setProperty(AnalyticEventProperty property) {
        super.setProperty(property);
    }

    public void setRequestUrl(String requestUrl) {
        ((NavProperty)getProperty()).setRequestUrl(requestUrl);
    }

    /**
     * All warnings go through this one method, so they can be observed or suppressed in one place.
     */
    @VisibleForTesting
    public void showWarningLog(String message) {
        Timber.w(message);
    }

    /**
     * Tracking parameters describing the data source of a nav event.
     */
    public enum DsTrackingParams {

        DURATION("ds_duration"),
        TYPE("ds_type"),
        REQUEST_URL("request_url"),
        AS_PATH("as_path"),
        DOCUMENT("document"),
        FSTG("frontstage"),
        UNDEFINED("undefined");

        private final String type;

        DsTrackingParams(String value) {
            type = value;
        }

        /**
         * Returns null for null input, matches the stored strings case-insensitively (e.g.
         * "DS_TYPE" gives TYPE), and falls back to UNDEFINED when nothing matches.
         */
        public static DsTrackingParams fromString(String value) {
            if (value == null) {
                return null;
            }

            for (DsTrackingParams item : DsTrackingParams.values()) {
                if (item.type.equalsIgnoreCase(value)) {
                    return item;
                }
            }
            return DsTrackingParams.UNDEFINED;
        }

        public String getType() {
            return type;
        }
    }
}
