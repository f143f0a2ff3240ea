/*
 * Checks that when an event's config document can no longer be parsed, the event leaves the Me
 * document, its initial load is marked as not done, and it stops being the active event. The test
 * registers an activated, fully loaded event and writes a config document. It then closes the
 * database, detaches it from the event and overwrites the config file on disk with broken JSON.
 * Asking the event for its database again reopens it, and the test polls until both changes show.
 */
package com.prirero.android.db;

import static com.prirero.android.DataTestSupport.waitUntil;
import static org.junit.Assert.assertFalse;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.models.ActivatedPerson;
import com.prirero.android.models.MeDoc;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.utils.ObjectMapperFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** B5: a mandatory document that can no longer be read removes the event for a fresh sync. */
@RunWith(RobolectricTestRunner.class)
public class PrireRoDbCorruptionHandlerTest {

    @Test
    public void anUnreadableConfigRemovesTheEventAndAsksForANewInitialLoad() throws Exception {
        Map<String, Object> fields = new HashMap<>();
        fields.put("event_id", "e1");
        fields.put("person_id", "p1");
        // The event starts fully loaded, so the later false value can only come from the
        // corruption handling.
        fields.put("initial_load_completed", true);
        PrireRoEvent event = ObjectMapperFactory.getObjectMapper().convertValue(fields, PrireRoEvent.class);
        event.setActivatedPerson(ActivatedPerson.newInstance(Collections.singletonMap("_id", "p1")));
        PrireRoApplication.getInstance().setActiveEvent(event);
        MeDoc meDoc = MeDoc.getMeDocSync();
        meDoc.putEvent(event);
        meDoc.save().blockingAwait();

        PrireRoDatabase db = event.getEventDatabase();
        db.create(Collections.singletonMap("_id", "config"));
        // The database is closed before its file is rewritten.
        db.getDatabase().close();
        // Dropping the held database makes the next getEventDatabase call open it again from disk.
        event.setDeviceDatabase(null);
        // The config document's file under docs/ in the database's directory is replaced by text
        // that is not valid JSON.
        Files.write(new File(db.getDatabase().getPath(), "docs/config.json").toPath(), "{broken".getBytes(StandardCharsets.UTF_8));

        // The return value is ignored; the call only triggers the reopen that meets the broken
        // document.
        event.getEventDatabase();
        // Both conditions are polled because the handling finishes after the call above returns.
        waitUntil(() -> !event.isInitialLoadCompleted()
                && !MeDoc.getCachedMeDocument().getEvents().containsValue(event));

        // The active event is now null or a different event; equals on this event is false either
        // way.
        assertFalse(event.equals(PrireRoApplication.getInstance().getActiveEvent()));
    }
}
