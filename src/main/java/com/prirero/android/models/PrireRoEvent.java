/*
 * Holds one person's activation of an event. Jackson reads the persisted fields from JSON and
 * ignores unknown keys, and setters let the node URL, manifest and loading flags change later. The
 * transient part is filled at run time: getEventDatabase opens the local database lazily under the
 * object's lock, and other code stores the parsed config, nav, translation, person, event and
 * settings documents through setters. From that database the class derives the event image URL and
 * the disk sizes, and it builds a per-event settings store. Two instances are equal when their
 * event id and person id match.
 */
package com.prirero.android.models;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.KeyValueDb;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.api.exceptions.DatabaseAccessException;
import com.prirero.android.models.navdoc.BottomNavDoc;

import org.joda.time.DateTime;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * An activated event of a person, as the node returns it at activation and the Me document keeps
 * it: ids, node, keys, manifest and loading state. It also holds, while active, its local
 * database and the documents read from it (not saved).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PrireRoEvent implements Serializable {

    /** Compared by identity: a start or end that is not known. */
    public static final DateTime UNKNOWN_DATE_TIME = new DateTime(0);

    /**
     * The time states an event can be in; fromString maps a stored name back to one of them.
     */
    public enum EventTimeStatus {
        SELECTED, TESTING, PAST, UPCOMING, CURRENT, UNKNOWN;

        /**
         * Matches case-insensitively, so "past" and "PAST" both give PAST; null or an unlisted
         * text gives UNKNOWN, because equalsIgnoreCase(null) is false.
         */
        public static EventTimeStatus fromString(String value) {
            for (EventTimeStatus status : values()) {
                if (status.name().equalsIgnoreCase(value)) {
                    return status;
                }
            }
            return UNKNOWN;
        }
    }

    /** Megabytes on disk. */
    public static class EventSize {
        /**
         * Whole megabytes of the database folder outside its attachments folder, rounded down by
         * integer division.
         */
        public long dbSize;
        /**
         * Whole megabytes of the attachments folder, rounded down.
         */
        public long attachmentSize;
    }

    @JsonProperty("event_id")
    private String eventId;
    @JsonProperty("person_id")
    private String personId;
    @JsonProperty("activation_uuid")
    private String activationUuid;
    @JsonProperty("actcode")
    private String actcode;
    @JsonProperty("short_code")
    private String shortCode;
    @JsonProperty("node_url")
    private String nodeUrl;
    @JsonProperty("server_auth_key")
    private String serverAuthKey;
    @JsonProperty("private_key")
    private String privateKey;
    @JsonProperty("event_name")
    private String eventName;
    /**
     * A free-form description map; its "title" entry stands in for the name when event_name is
     * missing.
     */
    @JsonProperty("event_description")
    private Map<String, Object> eventDescription = new LinkedHashMap<>();
    /**
     * Starts as an empty manifest so the getters work when the JSON has no "app_manifest"; an
     * explicit JSON null still leaves it null, which getNodeDbUuid and ReplicationData check for.
     */
    @JsonProperty("app_manifest")
    private EventManifest eventManifest = new EventManifest();
    @JsonProperty("online_only")
    private boolean onlineOnly;
    /**
     * Boxed, so a missing value stays null as a third state beside true and false.
     */
    @JsonProperty("instant_activation_allowed")
    private Boolean instantActivationAllowed;
    @JsonProperty("is_invitation")
    private boolean invitation;
    @JsonProperty("start_with")
    private String startWith;
    /**
     * Starts empty, but a JSON null makes the getter return null.
     */
    @JsonProperty("before_starts")
    private List<String> beforeStarts = new ArrayList<>();
    @JsonProperty("before_start_executed")
    private boolean beforeStartExecuted;
    @JsonProperty("initial_load_completed")
    private boolean initialLoadCompleted;
    @JsonProperty("initial_replication_completed")
    private boolean initialReplicationCompleted;
    @JsonProperty("kickbacks_loaded")
    private boolean kickbacksLoaded;
    @JsonProperty("rcouch_sync_enabled")
    private boolean rcouchSyncEnabled;
    @JsonProperty("parent_event")
    private String parentEvent;
    @JsonProperty("category_id")
    private String categoryId;
    @JsonProperty("event_image_file_path")
    private String eventImageFilePath;

    // Loaded while the event is active; never saved.
    private transient PrireRoDatabase deviceDatabase;
    private transient ConfigDocument configDoc;
    private transient SpotManNavDoc spotManDoc;
    private transient BottomNavDoc bottomNavDoc;
    /**
     * May stay null when the event has no translation document.
     */
    private transient Map<String, Object> translationDocument;
    private transient ActivatedPerson activatedPerson;
    private transient EventDocument eventDoc;
    private transient SettingsDocument settingsDocument;

    public String getEventId() {
        return eventId;
    }

    public String getPersonId() {
        return personId;
    }

    public String getActivationUuid() {
        return activationUuid;
    }

    public String getActcode() {
        return actcode;
    }

    public String getShortCode() {
        return shortCode;
    }

    public String getNodeUrl() {
        return nodeUrl;
    }

    /**
     * With a null URL, getNodeApiUrl returns null and ReplicationData returns an invalid
     * replication.
     */
    public void setNodeUrl(String nodeUrl) {
        this.nodeUrl = nodeUrl;
    }

    /** The node's REST base, ending with "/". */
    @JsonIgnore
    public String getNodeApiUrl() {
        // A null node URL gives null without calling PrireRoApi; otherwise the base is built from
        // the node URL.
        return nodeUrl == null ? null : PrireRoApi.getNodeApiUrl(nodeUrl);
    }

    public String getServerAuthKey() {
        return serverAuthKey;
    }

    public boolean hasAuthKey() {
        // An empty string counts as no key, the same as null.
        return serverAuthKey != null && !serverAuthKey.isEmpty();
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public String getEventName() {
        // Falls back only when the title is a String; a number or a map under "title" leaves the
        // result null.
        if (eventName == null && eventDescription != null && eventDescription.get("title") instanceof String) {
            return (String) eventDescription.get("title");
        }
        return eventName;
    }

    public Map<String, Object> getEventDescription() {
        // Never null for callers: a JSON null yields an immutable empty map, so callers must not
        // add to the result.
        return eventDescription != null ? eventDescription : Collections.emptyMap();
    }

    public EventManifest getEventManifest() {
        return eventManifest;
    }

    public void setEventManifest(EventManifest eventManifest) {
        this.eventManifest = eventManifest;
    }

    /**
     * Delegates to setEventManifest, so both names set the same field.
     */
    public void setManifest(EventManifest eventManifest) {
        setEventManifest(eventManifest);
    }

    @JsonIgnore
    public String getNodeDbUuid() {
        // Returns null when the manifest is missing; otherwise the id comes from the manifest's
        // "node_db_uuid".
        return eventManifest != null ? eventManifest.getNodeDbUuid() : null;
    }

    public boolean isOnlineOnly() {
        return onlineOnly;
    }

    public Boolean isInstantActivationAllowed() {
        return instantActivationAllowed;
    }

    public boolean isInvitation() {
        return invitation;
    }

    public String getStartWith() {
        return startWith;
    }

    public List<String> getBeforeStarts() {
        return beforeStarts;
    }

    public void setBeforeStartExecuted(boolean beforeStartExecuted) {
        this.beforeStartExecuted = beforeStartExecuted;
    }

    public boolean isInitialLoadCompleted() {
        return initialLoadCompleted;
    }

    public void setInitialLoadCompleted(boolean initialLoadCompleted) {
        this.initialLoadCompleted = initialLoadCompleted;
    }

    public boolean isInitialReplicationCompleted() {
        return initialReplicationCompleted;
    }

    public void setInitialReplicationCompleted(boolean initialReplicationCompleted) {
        this.initialReplicationCompleted = initialReplicationCompleted;
    }

    public boolean isKickbacksLoaded() {
        return kickbacksLoaded;
    }

    public void setKickbacksLoaded(boolean kickbacksLoaded) {
        this.kickbacksLoaded = kickbacksLoaded;
    }

    public boolean isRcouchSyncEnabled() {
        return rcouchSyncEnabled;
    }

    public void setRcouchSyncEnabled(boolean rcouchSyncEnabled) {
        this.rcouchSyncEnabled = rcouchSyncEnabled;
    }

    public String getParentEvent() {
        return parentEvent;
    }

    public void setParentEvent(String parentEvent) {
        this.parentEvent = parentEvent;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getEventImageFilePath() {
        return eventImageFilePath;
    }

    /**
     * The event's image: the first attachment of the event document, served by the device server.
     */
    @SuppressWarnings("unchecked")
    public void calculateEventImageFilePath() {
        // Opens the local database if needed, which can throw IllegalStateException, and reads the
        // document whose id is the event id.
        Map<String, Object> doc = getEventDatabase().getDatabase().getDocumentProperties(eventId);
        Object attachments = doc != null ? doc.get("_attachments") : null;
        // A missing document, a missing "_attachments" map or an empty one leaves the earlier path
        // in place, which may be null.
        if (attachments instanceof Map && !((Map<String, Object>) attachments).isEmpty()) {
            // Takes whichever name the map's key iterator yields first, so the choice follows the
            // map's own order.
            String name = ((Map<String, Object>) attachments).keySet().iterator().next();
            // Joins the local database URL, the event id and the attachment name with "/".
            eventImageFilePath = PrireRoApi.getEventLocalDatabaseUrl(this) + "/" + eventId + "/" + name;
        }
    }

    /**
     * The event's local database, opened (and created) on first use.
     *
     * @throws IllegalStateException if it can't be opened
     */
    @JsonIgnore
    public synchronized PrireRoDatabase getEventDatabase() {
        // Checked inside the synchronized method so that two threads can't both open the database;
        // setDeviceDatabase takes the same lock.
        if (deviceDatabase == null) {
            try {
                // Opens through the application's device server under the name PrireRoApi derives
                // for this event, the same name the settings store and the replications use.
                deviceDatabase = PrireRoApplication.getInstance().getDeviceServer()
                        .openDatabase(PrireRoApi.getEventLocalDatabaseName(this), true);
            } catch (DatabaseAccessException e) {
                // Wraps the checked DatabaseAccessException so callers need no throws clause; the
                // field stays null, so the next call tries again.
                throw new IllegalStateException(e);
            }
        }
        return deviceDatabase;
    }

    @JsonIgnore
    public PrireRoDatabase getDeviceDatabase() {
        // Returns the same lazily opened database as getEventDatabase.
        return getEventDatabase();
    }

    @JsonIgnore
    public synchronized void setDeviceDatabase(PrireRoDatabase database) {
        // Setting null makes the next getEventDatabase call open the database anew.
        this.deviceDatabase = database;
    }

    @JsonIgnore
    public PrireRoDatabase getRxDatabase() {
        // Also the same database; the three getters never differ.
        return getEventDatabase();
    }

    /** Settings of this event kept on the device only (filters, ...). */
    @JsonIgnore
    public KeyValueDb getEventSettingsDb() {
        // Builds a new KeyValueDb on each call, backed by a file named after the local database
        // inside "event_settings" under the app's files folder, so each event gets its own file.
        return new KeyValueDb(new File(new File(PrireRoApplication.getInstance().getFilesDir(), "event_settings"),
                PrireRoApi.getEventLocalDatabaseName(this)));
    }

    /** Sizes of the local database and its attachments, in megabytes. */
    @JsonIgnore
    public EventSize getEventSize() {
        EventSize size = new EventSize();
        // Measures the folder at the database path; opening the database first means this can
        // throw IllegalStateException.
        File dbDir = new File(getEventDatabase().getDatabase().getPath());
        // Measured once and subtracted from the folder total, because the attachments folder lies
        // inside the database folder.
        long attachments = sizeOf(new File(dbDir, "attachments"));
        size.attachmentSize = attachments / (1024 * 1024);
        // For example, 5,767,168 bytes in all with 2,097,152 in attachments give attachmentSize 2
        // and dbSize 3,670,016 / 1,048,576 = 3, since 3.5 is rounded down.
        size.dbSize = (sizeOf(dbDir) - attachments) / (1024 * 1024);
        return size;
    }

    /**
     * Sums file lengths in bytes down the whole tree.
     */
    private static long sizeOf(File file) {
        File[] children = file.listFiles();
        // listFiles gives null for a plain file, so that file's length is used; a missing path
        // gives length 0.
        if (children == null) {
            return file.length();
        }
        long total = 0;
        for (File child : children) {
            total += sizeOf(child);
        }
        return total;
    }

    @JsonIgnore
    public ConfigDocument getConfigDoc() {
        return configDoc;
    }

    @JsonIgnore
    public void setConfigDoc(ConfigDocument configDoc) {
        this.configDoc = configDoc;
    }

    @JsonIgnore
    public SpotManNavDoc getSpotManDoc() {
        return spotManDoc;
    }

    @JsonIgnore
    public void setSpotManDoc(SpotManNavDoc spotManDoc) {
        this.spotManDoc = spotManDoc;
    }

    @JsonIgnore
    public BottomNavDoc getBottomNavDoc() {
        return bottomNavDoc;
    }

    @JsonIgnore
    public void setBottomNavDoc(BottomNavDoc bottomNavDoc) {
        this.bottomNavDoc = bottomNavDoc;
    }

    @JsonIgnore
    @Nullable
    public Map<String, Object> getTranslationDocument() {
        return translationDocument;
    }

    @JsonIgnore
    public void setTranslationDocument(@Nullable Map<String, Object> translationDocument) {
        this.translationDocument = translationDocument;
    }

    @JsonIgnore
    public ActivatedPerson getActivatedPerson() {
        return activatedPerson;
    }

    @JsonIgnore
    public void setActivatedPerson(ActivatedPerson activatedPerson) {
        this.activatedPerson = activatedPerson;
    }

    @JsonIgnore
    public EventDocument getEventDoc() {
        return eventDoc;
    }

    @JsonIgnore
    public void setEventDoc(EventDocument eventDoc) {
        this.eventDoc = eventDoc;
    }

    @JsonIgnore
    public SettingsDocument getSettingsDocument() {
        return settingsDocument;
    }

    @JsonIgnore
    public void setSettingsDocument(SettingsDocument settingsDocument) {
        this.settingsDocument = settingsDocument;
    }

    /** The same person's activation of the same event. */
    @Override
    public boolean equals(Object o) {
        // Must agree with hashCode, which hashes the same two fields.
        if (this == o) return true;
        if (!(o instanceof PrireRoEvent)) return false;
        PrireRoEvent that = (PrireRoEvent) o;
        // Compares the ids only: node, keys, manifest and loading flags are ignored, so a re-read
        // copy equals the stored one.
        return Objects.equals(eventId, that.eventId) && Objects.equals(personId, that.personId);
    }

    @Override
    public int hashCode() {
        // Hashes the same two ids that equals compares, so events behave correctly as keys in hash
        // maps and sets.
        return Objects.hash(eventId, personId);
    }

    /**
     * What the node says about the event's app: activation flow, home blocks, contexts, bulk get.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class EventManifest implements Serializable {
        /**
         * The first four fields hold raw JSON trees as Jackson builds them (maps, lists or
         * scalars) and are passed on without being interpreted here.
         */
        @JsonProperty("activation_flow")
        private Object activationFlow;
        @JsonProperty("home_blocks_config")
        private Object homeBlocksConfig;
        @JsonProperty("context_settings")
        private Object contextSettings;
        @JsonProperty("context_activated_person_extensions")
        private Object contextActivatedPersonExtensions;
        /**
         * Read by ReplicationData to set the bulk_get flag on every replication of the event.
         */
        @JsonProperty("bulk_get_enabled")
        private boolean bulkGetEnabled;
        @JsonProperty("node_db_uuid")
        private String nodeDbUuid;

        public Object getActivationFlow() {
            return activationFlow;
        }

        public Object getHomeBlocksConfig() {
            return homeBlocksConfig;
        }

        public Object getContextSettings() {
            return contextSettings;
        }

        public Object getContextActivatedPersonExtensions() {
            return contextActivatedPersonExtensions;
        }

        public boolean isBulkGetEnabled() {
            return bulkGetEnabled;
        }

        public String getNodeDbUuid() {
            return nodeDbUuid;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof EventManifest)) return false;
            EventManifest that = (EventManifest) o;
            return bulkGetEnabled == that.bulkGetEnabled
                    && Objects.equals(activationFlow, that.activationFlow)
                    && Objects.equals(homeBlocksConfig, that.homeBlocksConfig)
                    && Objects.equals(contextSettings, that.contextSettings)
                    && Objects.equals(contextActivatedPersonExtensions, that.contextActivatedPersonExtensions)
                    && Objects.equals(nodeDbUuid, that.nodeDbUuid);
        }

        @Override
        public int hashCode() {
            return Objects.hash(activationFlow, homeBlocksConfig, contextSettings, contextActivatedPersonExtensions,
                    bulkGetEnabled, nodeDbUuid);
        }

        @Override
        public String toString() {
            // Prints only the flag and the database id, not the JSON trees.
            return "EventManifest{bulkGet=" + bulkGetEnabled + ", nodeDbUuid=" + nodeDbUuid + "}";
        }
    }
}
