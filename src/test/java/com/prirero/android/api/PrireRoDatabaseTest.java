/*
 * Checks that an event's documents, its device settings and the Me document survive after the
 * objects that wrote them are dropped. The test builds an event from a field map and makes it
 * active. It writes a note into the event's database, registers the event in the Me document and
 * saves it, stores a setting, then clears the active event. Reading the event back from the Me
 * document by event and person id must yield the note, the setting, and a
 * DatabaseOperationException for an unknown id.
 */
package com.prirero.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.exceptions.DatabaseOperationException;
import com.prirero.android.models.MeDoc;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.utils.ObjectMapperFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** B1: an event's local database, its device settings and the Me document. */
@RunWith(RobolectricTestRunner.class)
public class PrireRoDatabaseTest {

    @Test
    public void documentsAndTheMeDocumentOutliveTheirObjects() throws Exception {
        Map<String, Object> fields = new HashMap<>();
        fields.put("event_id", "e1");
        fields.put("person_id", "p1");
        // The mapper turns the map into an event with ids e1 and p1; those same ids find it again
        // at the end.
        PrireRoEvent event = ObjectMapperFactory.getObjectMapper().convertValue(fields, PrireRoEvent.class);
        PrireRoApplication.getInstance().setActiveEvent(event);

        Map<String, Object> note = new HashMap<>();
        note.put("text", "hello");
        // create returns the new document's id, kept so the note can be read back through the
        // reread event.
        String id = event.getEventDatabase().create(note);
        MeDoc meDoc = MeDoc.getMeDocSync();
        meDoc.putEvent(event);
        // blockingAwait waits for the save, so the Me document holds the event before the active
        // event is cleared.
        meDoc.save().blockingAwait();
        event.getEventSettingsDb().put("filters", "day 1");
        // After this, the checks reach the data only through the event that the Me document
        // returns.
        PrireRoApplication.getInstance().setActiveEvent(null);

        PrireRoEvent reread = MeDoc.getMeDocSync().getEvent("e1", "p1");
        assertEquals("hello", reread.getEventDatabase().get(Map.class, id).get("text"));
        assertEquals("day 1", reread.getEventSettingsDb().get("filters", String.class));
        // An id that was never created makes get throw instead of returning null.
        assertThrows(DatabaseOperationException.class, () -> reread.getEventDatabase().get(Map.class, "missing"));
    }
}
