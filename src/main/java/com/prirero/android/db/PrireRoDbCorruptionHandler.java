/*
 * Reacts to a reported SQLite corruption of an event database. onCorruption logs and reports it,
 * then maps the database name to an event, checking the active event first and then the cached
 * MeDoc events; if none matches, it closes the database. For a matched event it tests the
 * database: it counts the corruption, writes a probe document and reads every mandatory doc. Any
 * exception from that test closes the database and runs RemoveEventAndClearUiTask, whose success
 * callback calls restoreEvent. A static per-name counter caps how many corruptions one database
 * may pass.
 */
package com.prirero.android.db;

import android.util.Log;

import androidx.annotation.Nullable;
import androidx.navigation.NavController;

import com.annimon.stream.Stream;
import com.couchbase.lite.spotme.DbCorruptionHandler;
import com.couchbase.lite.support.FileDirUtils;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.api.PrireRoDocument;
import com.prirero.android.fragments.sync.SyncFragment;
import com.prirero.android.models.MeDoc;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.navigation.NavigationUtils;
import com.prirero.android.reporting.ReportingUtils;
import com.prirero.android.prirero.android.metadata.DocsId;
import com.prirero.android.tasks.RemoveEventTask;
import com.prirero.android.utils.PrireRoLog;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

import org.joda.time.DateTime;

/**
 * Handles SQLite corruption of event databases: verifies the database and,
 * if it is unusable, removes and reactivates the event.
 */
public class PrireRoDbCorruptionHandler implements DbCorruptionHandler<SQLiteDatabase> {
    private static final String TAG = "PrireRoDbCorruptionHandler";
    private static final int MAX_ALLOWED_CORRUPTIONS = 3;
    /**
     * Shared by all handler instances because it is static; the shown code only raises a count and
     * never clears it.
     */
    private static final HashMap<String, Integer> occurredCorruptions = new HashMap<>();

    @Override
    public void onCorruption(SQLiteDatabase database) {
        String dbPath = database.getPath();
        String dbName = FileDirUtils.getDatabaseNameFromPath(dbPath);

        // Reporting comes before the event lookup, so databases matching no event are still
        // reported; previous_corruptions is read before this occurrence is counted.
        logAndReportCorruption(dbName, database.isOpen());

        PrireRoEvent corruptedEvent = getCorruptedEvent(dbName);

        if (corruptedEvent == null) {
            PrireRoLog.e(TAG, "No matching event found for corrupted db. Silently closing " + dbName);
            closeDb(database);
            return;
        }

        // If verification returns normally, the database stays open and nothing more happens. Only
        // a thrown exception, including the too-many-corruptions RuntimeException, leads to
        // closing and removal.
        try {
            verifyCorruption(corruptedEvent);
        } catch (Exception e) {
            PrireRoLog.e(TAG, "Failed to read/write from corrupted DB. Reactivating event now.", e);
            closeDb(database);

            // The database is already closed when the task runs; the Boolean passed to onSuccess
            // tells restoreEvent whether to open sync.
            new RemoveEventTask.RemoveEventAndClearUiTask() {
                @Override
                protected void onSuccess(Boolean isActiveEvent) {
                    super.onSuccess(isActiveEvent);
                    restoreEvent(corruptedEvent, isActiveEvent);
                }
            }.safelyExecute(corruptedEvent);
        }
    }

    private void restoreEvent(PrireRoEvent corruptedEvent, Boolean isActiveEvent) {
        corruptedEvent.setInitialLoadCompleted(false);

        MeDoc.getAndSaveAsync();

        // Sync is opened only when isActiveEvent is true and a NavController exists.
        if (isActiveEvent) {
            NavController navController = NavigationUtils.retrieveNavController();
            if (navController != null) {
                navController.navigate(SyncFragment.syncFragmentDirections(corruptedEvent, null, null, null));
            }
        }
    }

    /**
     * Finds the event whose local database has the given name.
     *
     * @param dbName name of the corrupted database
     * @return {@link PrireRoEvent} if the corrupted db was found
     * @throws IllegalStateException
     */
    @Nullable
    public PrireRoEvent getCorruptedEvent(String dbName) throws IllegalStateException {
        PrireRoEvent activeEvent = PrireRoApplication.getInstance().getActiveEvent();

        if (dbName.equals(PrireRoApi.getEventLocalDatabaseName(activeEvent))) {
            return activeEvent;
        }

        // Events are compared by the name PrireRoApi derives for their local database; the first
        // match in the cached map's iteration order wins, and null is returned when nothing
        // matches.
        return Stream.of(MeDoc.getCachedMeDocument().getEvents().values())
                .filter(event -> dbName.equals(PrireRoApi.getEventLocalDatabaseName(event)))
                .findFirst()
                .orElse(null);
    }

    /**
     * Checks whether the event's database can still be written to and its mandatory docs read.
     *
     * @param corruptedEvent whose database is checked
     * @throws IOException,RuntimeException
     */
    private void verifyCorruption(PrireRoEvent corruptedEvent) throws IOException, RuntimeException {
        PrireRoDatabase db = getDeviceDatabase(corruptedEvent);
        String dbName = db.getDatabaseName();

        // Counting happens before any database access, so even a database that passes the probes
        // uses up one of its allowed corruptions.
        verifyCorruptionsNumber(dbName);

        PrireRoDocument testDoc = new PrireRoDocument();
        // The ID joins the activated person's ID and the current epoch milliseconds, e.g.
        // db_corrupted_p1_12345 for person p1 at millisecond 12345, so repeated probes create
        // distinct documents.
        testDoc.setId("db_corrupted_" + corruptedEvent.getActivatedPerson().getId() + "_" + DateTime.now().getMillis());
        db.create(testDoc);
        PrireRoLog.i(TAG, "SUCCESSFUL write to corrupted DB: " + dbName + ", doc _id: " + testDoc.getId());

        for (String mandatoryDocsId : DocsId.getMandatoryDocs(corruptedEvent)) {
            PrireRoLog.d(TAG, "Checking mandatory doc: " + mandatoryDocsId);
            // The result is discarded; the call only matters because a failed read throws, and
            // that exception marks the database as unusable.
            db.get(Map.class, mandatoryDocsId);
        }
        PrireRoLog.e(TAG, "SUCCESSFULLY read from mandatory docs from DB.");
    }

    /**
     * Counts the corruptions of a database and fails once there were too many.
     *
     * @param dbName name of the corrupted database
     * @throws RuntimeException if the database was corrupted more than the allowed number of times
     */
    private static synchronized void verifyCorruptionsNumber(String dbName) throws RuntimeException {
        // Synchronized so the read, increment and store on the shared map happen as one step for
        // callers of this method. Example: for one name the stored counts become 1, 2 and 3 on the
        // first three calls; on the fourth, 3 + 1 = 4 exceeds MAX_ALLOWED_CORRUPTIONS, so it
        // throws and stores nothing.
        int previouslyOccurred = getPreviouslyOccurredCorruptions(dbName);
        int corrupted = previouslyOccurred + 1;

        if (corrupted > MAX_ALLOWED_CORRUPTIONS) {
            throw new RuntimeException(dbName + " is constantly corrupted");
        } else {
            setPreviouslyOccurredCorruptions(dbName, corrupted);
        }
    }

    private static int getPreviouslyOccurredCorruptions(String dbName) {
        return occurredCorruptions.containsKey(dbName) ? occurredCorruptions.get(dbName) : 0;
    }

    private static Integer setPreviouslyOccurredCorruptions(String dbName, int corruptions) {
        return occurredCorruptions.put(dbName, corruptions);
    }

    private void logAndReportCorruption(String dbName, boolean isOpen) {
        Map<String, Object> reportParams = new HashMap<>();

        reportParams.put("db_name", dbName);
        reportParams.put("db_open", isOpen);
        reportParams.put("previous_corruptions", getPreviouslyOccurredCorruptions(dbName));

        Log.e(TAG, "DB is corrupted: " + reportParams);

        ReportingUtils.logHandledException(
                new IllegalStateException("DB is corrupted"),
                Collections.unmodifiableMap(reportParams)
        );
    }

    private void closeDb(SQLiteDatabase database) {
        // An already closed database is skipped, and a failure while closing is only logged, so
        // handling continues either way.
        if (database.isOpen()) {
            try {
                database.close();
            } catch (Exception e) {
                PrireRoLog.e(TAG, "Unable to close corrupted database. Ignoring.", e);
            }
        }
    }

    private PrireRoDatabase getDeviceDatabase(PrireRoEvent corruptedEvent) {
        return corruptedEvent.getDeviceDatabase();
    }
}
