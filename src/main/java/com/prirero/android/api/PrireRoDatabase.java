package com.prirero.android.api;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirero.android.api.exceptions.DatabaseOperationException;
import com.prirero.android.utils.ObjectMapperFactory;

import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import timber.log.Timber;

/**
 * An event's local database: documents read into models with Jackson, created, and all read
 * for the data sources. Backed by a Couchbase Lite database opened through the device server.
 */
public class PrireRoDatabase {

    private static final TypeReference<Map<String, Object>> MAP_TYPE = new TypeReference<Map<String, Object>>() {
    };

    private final Database database;
    private final String host;

    public PrireRoDatabase(Database database, String host) {
        this.database = database;
        this.host = host;
    }

    public static String generateDocumentId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public String getDatabaseName() {
        return database.getName();
    }

    public Database getDatabase() {
        return database;
    }

    /**
     * Reads a document into the given type.
     *
     * @throws DatabaseOperationException if it does not exist or does not map onto the type
     */
    public <T> T get(Class<T> type, String id) throws DatabaseOperationException {
        Map<String, Object> properties = id == null ? null : database.getDocumentProperties(id);
        if (properties == null) {
            throw new DatabaseOperationException("Document not found: " + id + " in " + getDatabaseName());
        }
        try {
            return ObjectMapperFactory.getObjectMapper().convertValue(properties, type);
        } catch (IllegalArgumentException e) {
            throw new DatabaseOperationException("Unable to read document " + id + " as " + type.getSimpleName(), e);
        }
    }

    public <T> Single<T> getR(Class<T> type, String id) {
        return Single.fromCallable(() -> get(type, id));
    }

    /** All documents of the database, as maps. */
    public List<Map<String, Object>> getAllDocuments() {
        return database.getAllDocuments();
    }

    /**
     * Saves a new document (or a new revision when it carries the current _rev).
     *
     * @return the document's id
     */
    public String create(Object document) throws IOException {
        ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();
        Map<String, Object> properties = mapper.convertValue(document, MAP_TYPE);
        if (properties.get("_id") == null) {
            properties.put("_id", generateDocumentId());
        }
        try {
            database.putDocument(properties);
        } catch (CouchbaseLiteException e) {
            throw new DatabaseOperationException("Unable to create document " + properties.get("_id"), e);
        }
        if (document instanceof PrireRoDocument) {
            ((PrireRoDocument) document).setId((String) properties.get("_id"));
        }
        return (String) properties.get("_id");
    }

    public void createAsync(Object document) {
        Completable.fromCallable(() -> create(document))
                .subscribeOn(Schedulers.io())
                .subscribe(() -> {
                }, Timber::e);
    }

    public void delete(String id) throws DatabaseOperationException {
        try {
            database.deleteDocument(id);
        } catch (CouchbaseLiteException e) {
            throw new DatabaseOperationException("Unable to delete document " + id, e);
        }
    }

    public UrlBuilder getUrlBuilder() {
        return new UrlBuilder();
    }

    /**
     * Builds the URL of the database on the device server, e.g. "http://127.0.0.1:54236/event_ab".
     */
    public class UrlBuilder {
        public String toUrlString() throws CharacterCodingException {
            return "http://" + host + "/" + getDatabaseName();
        }
    }
}
