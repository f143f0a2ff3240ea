package com.prirero.android.models;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.lock.data.LockData;
import com.prirero.android.tasks.LocalDbTask;
import com.prirero.android.utils.ObjectMapperFactory;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import timber.log.Timber;

/**
 * The Me document: what this device knows of its user, kept in the app's files (me.json): the
 * activated events (by "{eventId}_{personId}"), the sign-in accounts and the event lock codes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MeDoc {

    private static final String FILE_NAME = "me.json";
    private static MeDoc cachedMeDocument;
    // The application whose files the cached document was read from.
    private static PrireRoApplication cachedFor;

    @JsonProperty("events")
    private Map<String, PrireRoEvent> events = new LinkedHashMap<>();
    @JsonProperty("accounts")
    private Map<String, AccountType> accounts = new LinkedHashMap<>();
    @JsonProperty("locks")
    private Map<String, LockData> locks = new LinkedHashMap<>();

    /** The Me document, read on a worker. */
    public static Single<MeDoc> get() {
        return Single.fromCallable(MeDoc::getMeDocSync).subscribeOn(Schedulers.io());
    }

    /**
     * Reads the Me document again, records the active event in it and saves it, in the background.
     * The read and the write hold one lock, so a save that comes meanwhile (an event's removal) is
     * not undone by an older copy.
     */
    public static void getAndSaveAsync() {
        Completable.fromAction(() -> {
            synchronized (MeDoc.class) {
                MeDoc meDoc = getMeDocSync();
                PrireRoEvent activeEvent = PrireRoApplication.getInstance().getActiveEvent();
                if (activeEvent != null) {
                    meDoc.putEvent(activeEvent);
                }
                meDoc.write();
            }
        }).subscribeOn(Schedulers.io()).subscribe(() -> {
        }, Timber::e);
    }

    /**
     * The Me document as last read or saved; read now if it never was.
     *
     * @throws LocalDbTask.LocalDbException if it can't be read
     */
    public static MeDoc getCachedMeDocument() throws LocalDbTask.LocalDbException {
        synchronized (MeDoc.class) {
            if (cachedMeDocument != null && cachedFor == PrireRoApplication.getInstance()) {
                return cachedMeDocument;
            }
        }
        return getMeDocSync();
    }

    public static synchronized MeDoc getMeDocSync() throws LocalDbTask.LocalDbException {
        File file = file();
        MeDoc meDoc = new MeDoc();
        if (file.exists()) {
            try {
                meDoc = ObjectMapperFactory.getObjectMapper().readValue(file, MeDoc.class);
            } catch (IOException e) {
                throw new LocalDbTask.LocalDbException(1400, "general.operation_failed", e);
            }
        }
        // Events that are already loaded (the active one) are kept as they are.
        PrireRoEvent activeEvent = PrireRoApplication.getInstance().getActiveEvent();
        if (activeEvent != null && meDoc.events.containsKey(key(activeEvent))) {
            meDoc.events.put(key(activeEvent), activeEvent);
        }
        cachedMeDocument = meDoc;
        cachedFor = PrireRoApplication.getInstance();
        return meDoc;
    }

    public Completable save() {
        return Completable.fromAction(this::write).subscribeOn(Schedulers.io());
    }

    private void write() throws IOException {
        synchronized (MeDoc.class) {
            ObjectMapperFactory.getObjectMapper().writeValue(file(), this);
            cachedMeDocument = this;
            cachedFor = PrireRoApplication.getInstance();
        }
    }

    private static File file() {
        return new File(PrireRoApplication.getInstance().getFilesDir(), FILE_NAME);
    }

    private static String key(PrireRoEvent event) {
        return PrireRoApi.getEventLocalDatabaseKey(event);
    }

    /** Name of the event's own cache directory. */
    public static String getEventUniqueCacheDirName(PrireRoEvent event) {
        return PrireRoApi.getEventLocalDatabaseName(event);
    }

    public Map<String, PrireRoEvent> getEvents() {
        return events;
    }

    public void putEvent(PrireRoEvent event) {
        events.put(key(event), event);
    }

    public void removeEvent(PrireRoEvent event) {
        events.remove(key(event));
        locks.remove(key(event));
    }

    /** The event activated with this code, if any. */
    @Nullable
    public PrireRoEvent getEvent(String activationCode) {
        for (PrireRoEvent event : events.values()) {
            if (activationCode != null && activationCode.equalsIgnoreCase(event.getActcode())) {
                return event;
            }
        }
        return null;
    }

    @Nullable
    public PrireRoEvent getEvent(String eventId, String personId) {
        for (PrireRoEvent event : events.values()) {
            if (event.getEventId() != null && event.getEventId().equals(eventId)
                    && (personId == null || personId.equals(event.getPersonId()))) {
                return event;
            }
        }
        return null;
    }

    @JsonIgnore
    public boolean hasEventsOrAccounts() {
        return !events.isEmpty() || !accounts.isEmpty();
    }

    public Map<String, AccountType> getAccounts() {
        return accounts;
    }

    /** Adds (or renews) the email account and saves the document. */
    public Completable storeEmailAccount(String email, String token) {
        AccountType account = new AccountType();
        account.id = email;
        account.type = AccountType.Type.Email;
        account.token = token;
        accounts.put(email, account);
        return save();
    }

    @Nullable
    public LockData getLockData(PrireRoEvent event) {
        return event == null ? null : locks.get(key(event));
    }

    public void setLockData(PrireRoEvent event, @Nullable LockData lockData) {
        if (event == null) {
            return;
        }
        if (lockData == null) {
            locks.remove(key(event));
        } else {
            locks.put(key(event), lockData);
        }
    }

    /** A sign-in account of the user. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AccountType {
        public enum Type {
            Email, Invitation
        }

        @JsonProperty("id")
        public String id;
        @JsonProperty("expired")
        public boolean expired;
        @JsonProperty("type")
        private Type type = Type.Email;
        @JsonProperty("token")
        private String token;

        public Type getType() {
            return type;
        }

        public String getToken() {
            return token;
        }
    }
}
