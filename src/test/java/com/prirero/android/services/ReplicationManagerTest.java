/*
 * Checks that the replication streams fill the sample event's local database. The event is
 * activated on the back end, a status listener is registered under the key "test", and replication
 * starts. Once the listener reports that every stream has finished, the database is checked for
 * the documents that should have been pulled and for one that should not. Teardown stops
 * replication and waits for the replicators to be removed before stopping the server.
 */
package com.prirero.android.services;

import static com.prirero.android.DataTestSupport.activate;
import static com.prirero.android.DataTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.prirero.android.api.DirectoryService;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.api.exceptions.DatabaseOperationException;
import com.prirero.android.listeners.ReplicatorsStatusListener;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.backend.BackEndStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/** B2: the replication streams fill the event's local database from its node. */
@RunWith(RobolectricTestRunner.class)
public class ReplicationManagerTest {

    private BackEndStandIn backEnd;

    @Before
    public void setUp() throws Exception {
        backEnd = BackEndStandIn.start();
        DirectoryService.setCustomDsUrl(backEnd.getDirectoryServiceUrl());
    }

    @After
    public void tearDown() throws Exception {
        // Replication runs against the server, so it has to stop before the server does. The wait
        // makes sure the next test starts with no replicators left.
        ReplicationManager.INSTANCE.stopReplication();
        waitUntil(() -> ReplicationManager.INSTANCE.getReplicators().isEmpty());
        // The listener is removed under the same key it was added with, so none are left on the
        // shared manager.
        ReplicationManager.INSTANCE.getReplicatorsStatus().removeListener("test");
        backEnd.stop();
    }

    @Test
    public void startReplicationPullsTheGlobalAndPersonalDocumentsAndTellsWhenDone() throws Exception {
        PrireRoEvent event = activate(backEnd, "SAMPLE1");
        AtomicBoolean finished = new AtomicBoolean();
        // The listener is registered before replication starts, so a fast finish is not missed.
        ReplicationManager.INSTANCE.getReplicatorsStatus().addListener("test", new ReplicatorsStatusListener() {
            @Override
            public void onAllReplicationsFinished() {
                finished.set(true);
            }
        });

        ReplicationManager.INSTANCE.startReplication();
        waitUntil(finished::get);

        PrireRoDatabase db = event.getEventDatabase();
        // The event records that its first replication is complete.
        assertTrue(event.isInitialReplicationCompleted());
        // A personal document pulled for this device's person.
        assertEquals("person_ada", db.get(Map.class, "person_ada").get("_id"));
        // get throws DatabaseOperationException for a missing document, so this line alone proves
        // that nav_spotman was pulled.
        db.get(Map.class, "nav_spotman");
        // The other person's document is not replicated to this device.
        assertThrows(DatabaseOperationException.class, () -> db.get(Map.class, "person_bob"));
    }
}
