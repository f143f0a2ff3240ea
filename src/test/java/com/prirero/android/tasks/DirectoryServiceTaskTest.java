/*
 * Checks the directory-service task. The sample event's node URL is changed to a wrong value, and
 * the task restores it from the directory service. The activation is then revoked at the node, and
 * a second run of the task drops the active event and waits for the removal to finish.
 */
package com.prirero.android.tasks;

import static com.prirero.android.DataTestSupport.activate;
import static com.prirero.android.DataTestSupport.waitForRemovalEnd;
import static com.prirero.android.DataTestSupport.waitUntil;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.DirectoryService;
import com.prirero.android.api.RemoteUrlLoader;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.services.ReplicationManager;
import com.prirero.backend.BackEndStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.concurrent.Executors;

/** B3: the directory-service inquirer follows a node move and drops a revoked event. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryServiceTaskTest {

    private BackEndStandIn backEnd;

    @Before
    public void setUp() throws Exception {
        backEnd = BackEndStandIn.start();
        DirectoryService.setCustomDsUrl(backEnd.getDirectoryServiceUrl());
    }

    @After
    public void tearDown() throws Exception {
        // Activation may have started replication, so it is stopped before the server goes away.
        ReplicationManager.INSTANCE.stopReplication();
        backEnd.stop();
    }

    @Test
    public void theEventMovesToTheNodeOfTheDirectoryServiceAndGoesWhenRevoked() throws Exception {
        PrireRoEvent event = activate(backEnd, "SAMPLE1");
        String node = event.getNodeUrl();
        // Changing the node URL gives the task something to correct, so the wait below proves the
        // task read the directory service.
        event.setNodeUrl(node + "-old");

        // Its own thread: the app's pool may still be busy with an earlier test's tasks.
        new DirectoryServiceTask().executeOnExecutor(Executors.newSingleThreadExecutor());
        waitUntil(() -> node.equals(event.getNodeUrl()));

        // Revokes the activation at the node with the event's own server auth headers, as the
        // device would send them.
        new RemoteUrlLoader(node + "/sample-event/revoke-activation", NetworkHelper.getServerAuthHeaders(event))
                .post(new HashMap<>());
        new DirectoryServiceTask().executeOnExecutor(Executors.newSingleThreadExecutor());
        // Once the revocation is seen, the event stops being the active event.
        waitUntil(() -> PrireRoApplication.getInstance().getActiveEvent() == null);
        // Removal continues after the active event is cleared, so the test waits for it to end
        // before teardown.
        waitForRemovalEnd();
    }
}
