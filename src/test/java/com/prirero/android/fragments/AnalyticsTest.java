package com.prirero.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.eventlist.EventListFragment;
import com.prirero.android.lists.EventScreenTest;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Map;

/**
 * The analytics events of the sample event's screens reach the event's database. The test runs
 * in a sandbox of its own, away from other tests' event state.
 */
@Config(instrumentedPackages = "com.prirero.android.utils.analytics")
public class AnalyticsTest extends EventScreenTest {

    @Test
    public void activationAndUsageEventsAreStoredInTheEventDatabase() {
        // The usage that started when the event loaded ends when the event list opens.
        activity.getNavController().navigate(EventListFragment.eventListDirection());

        waitUntil(() -> analyticEvent("usage_evt") != null);
        assertTrue(((Map) analyticEvent("usage_evt").get("properties")).get("duration") instanceof Number);
        assertEquals("person_ada", analyticEvent("process_activation_evt").get("fp_owner"));
    }

    private Map analyticEvent(String name) {
        for (Map<String, Object> document : PrireRoApplication.getInstance().getActiveEvent().getEventDatabase().getAllDocuments()) {
            if ("analytic_event".equals(document.get("fp_type")) && name.equals(document.get("event"))) {
                return document;
            }
        }
        return null;
    }
}
