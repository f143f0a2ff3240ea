package com.prirero.android.fragments;

import static org.junit.Assert.assertEquals;

import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.prirero.android.DataTestSupport;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.R;
import com.prirero.android.api.DirectoryService;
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

/**
 * The sample event's home: its nav-bar action runs an app script that shows an alert. The test
 * runs in a sandbox of its own, away from other tests' event state.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.prirero.android.appscripts")
public class EventScriptsTest {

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
    public void theHomeNavBarActionRunsItsScriptWhichShowsAnAlert() {
        DataTestSupport.waitUntil(() -> navBarItem("Hello") != null);

        ((MenuItemImpl) navBarItem("Hello")).invoke();

        DataTestSupport.waitUntil(() -> alert() != null && alert().getDialog() != null);
        TextView message = alert().getDialog().findViewById(android.R.id.message);
        assertEquals("Hello Ada, from sample-event", message.getText().toString());
    }

    private Fragment home() {
        if (controller.get().getNavController().getCurrentDestination().getId() != R.id.fragment_home) {
            return null;
        }
        Fragment host = controller.get().getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private MenuItem navBarItem(String title) {
        CoreFragment home = (CoreFragment) home();
        if (home == null || home.toolbar == null) {
            return null;
        }
        for (int i = 0; i < home.toolbar.getMenu().size(); i++) {
            if (title.contentEquals(home.toolbar.getMenu().getItem(i).getTitle())) {
                return home.toolbar.getMenu().getItem(i);
            }
        }
        return null;
    }

    private DialogFragment alert() {
        return (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("alert_dialog");
    }
}
