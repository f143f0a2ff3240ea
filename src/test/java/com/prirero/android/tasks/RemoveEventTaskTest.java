/*
 * Checks that removing the active event revokes it at the node and removes it from the device. The
 * event is saved into the me document first. RemoveEventTask then runs, and the test waits until
 * the cached me document no longer holds the event and the removal has finished. Finally it looks
 * for the revoke request in the server log and rereads the me document.
 */
package com.prirero.android.tasks;

import static com.prirero.android.DataTestSupport.activate;
import static com.prirero.android.DataTestSupport.waitForRemovalEnd;
import static com.prirero.android.DataTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.DirectoryService;
import com.prirero.android.models.MeDoc;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.backend.BackEndStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

/** B4: removing the active event revokes it at the node and forgets it on the device. */
@RunWith(RobolectricTestRunner.class)
public class RemoveEventTaskTest {

    private BackEndStandIn backEnd;

    @Before
    public void setUp() throws Exception {
        backEnd = BackEndStandIn.start();
        DirectoryService.setCustomDsUrl(backEnd.getDirectoryServiceUrl());
    }

    @After
    public void tearDown() throws Exception {
        backEnd.stop();
    }

    @Test
    public void theActiveEventIsRevokedAndLeavesTheMeDocument() throws Exception {
        PrireRoEvent event = activate(backEnd, "SAMPLE1");
        MeDoc meDoc = MeDoc.getMeDocSync();
        meDoc.putEvent(event);
        // The save is awaited, so the event is stored before the task looks for it.
        meDoc.save().blockingAwait();

        new RemoveEventTask().safelyExecute(event);
        // The cached document changes before the removal has finished, so the test waits for the
        // end of the removal as well.
        waitUntil(() -> !MeDoc.getCachedMeDocument().getEvents().containsValue(event));
        waitForRemovalEnd();

        assertEquals(null, PrireRoApplication.getInstance().getActiveEvent());
        RecordedRequest revoke;
        // Skips any other requests until the revoke call. Each take waits up to 5 seconds.
        do {
            revoke = backEnd.getServer().takeRequest(5, TimeUnit.SECONDS);
        } while (revoke != null && !revoke.getPath().endsWith("/revoke-activation"));
        // The revoke request carries the event's server auth key.
        assertEquals(event.getServerAuthKey(), revoke.getHeader("X-Auth-Key"));
        // Reading the me document again shows that the removal was saved, not only applied to the
        // cache.
        assertTrue(MeDoc.getMeDocSync().getEvents().isEmpty());
    }
}
