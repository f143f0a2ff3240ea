package com.prirero.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.prirero.android.DataTestSupport;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.R;
import com.prirero.android.api.DirectoryService;
import com.prirero.android.eventlist.EventListFragment;
import com.prirero.android.fragments.sync.SyncFragment;
import com.prirero.android.fragments.sync.data.SyncParams;
import com.prirero.backend.BackEndStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Map;

/**
 * The analytics events of the sample event's screens reach the event's database. The test runs
 * in a sandbox of its own, away from other tests' event state.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.prirero.android.utils.analytics")
public class AnalyticsTest {

    private BackEndStandIn backEnd;
    private ActivityController<PrireRoActivity> controller;

    @Before
    public void setUp() throws Exception {
        backEnd = BackEndStandIn.start();
        DirectoryService.setCustomDsUrl(backEnd.getDirectoryServiceUrl());
        controller = Robolectric.buildActivity(PrireRoActivity.class).setup();
        DataTestSupport.waitUntil(() -> controller.get().getNavController().getCurrentDestination() != null);
        controller.get().getNavController().navigate(SyncFragment.syncFragmentDirections(null, "SAMPLE1",
                SyncParams.INSTANCE.openedFromEventList(false).isAnInvitation(false), null));
        DataTestSupport.waitUntil(() -> home() != null && home().getView() != null);
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        backEnd.stop();
    }

    @Test
    public void activationAndUsageEventsAreStoredInTheEventDatabase() {
        // The usage that started when the event loaded ends when the event list opens.
        controller.get().getNavController().navigate(EventListFragment.eventListDirection());

        DataTestSupport.waitUntil(() -> analyticEvent("usage_evt") != null);
        assertTrue(((Map) analyticEvent("usage_evt").get("properties")).get("duration") instanceof Number);
        assertEquals("person_ada", analyticEvent("process_activation_evt").get("fp_owner"));
    }

    private Fragment home() {
        if (controller.get().getNavController().getCurrentDestination().getId() != R.id.fragment_home) {
            return null;
        }
        Fragment host = controller.get().getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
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
