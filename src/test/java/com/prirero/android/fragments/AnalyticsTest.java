package com.prirero.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.R;
import com.prirero.android.eventlist.EventListFragment;
import com.prirero.android.fragments.sync.SyncFragment;
import com.prirero.android.fragments.sync.data.SyncParams;
import com.prirero.android.lists.EventScreenTest;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The analytics events of the sample event's screens reach the event's database. The test runs
 * in a sandbox of its own, away from other tests' event state.
 */
@Config(instrumentedPackages = "com.prirero.android.utils.analytics")
public class AnalyticsTest extends EventScreenTest {

    @Test
    public void activationLoginAndUsageEventsAreStoredInTheEventDatabase() {
        // An activation from the login screen stores its login once.
        List<Integer> destinations = new ArrayList<>();
        activity.getNavController().addOnDestinationChangedListener((controller, destination, arguments) ->
                destinations.add(destination.getId()));
        activity.getNavController().navigate(SyncFragment.syncFragmentDirections(null, "SAMPLE1",
                SyncParams.INSTANCE.openedFromEventList(true).isAnInvitation(false), null));
        waitUntil(() -> destinations.contains(R.id.fragment_sync) && !analyticEvents("login_evt").isEmpty()
                && activity.getNavController().getCurrentDestination().getId() == R.id.fragment_home);
        assertEquals(1, analyticEvents("login_evt").size());

        // The usage that started when the event loaded ends when the event list opens.
        activity.getNavController().navigate(EventListFragment.eventListDirection());

        waitUntil(() -> !analyticEvents("usage_evt").isEmpty());
        assertTrue(((Map) analyticEvents("usage_evt").get(0).get("properties")).get("duration") instanceof Number);
        assertEquals("person_ada", analyticEvents("process_activation_evt").get(0).get("fp_owner"));
    }

    private List<Map<String, Object>> analyticEvents(String name) {
        List<Map<String, Object>> events = new ArrayList<>();
        for (Map<String, Object> document : PrireRoApplication.getInstance().getActiveEvent().getEventDatabase().getAllDocuments()) {
            if ("analytic_event".equals(document.get("fp_type")) && name.equals(document.get("event"))) {
                events.add(document);
            }
        }
        return events;
    }
}
