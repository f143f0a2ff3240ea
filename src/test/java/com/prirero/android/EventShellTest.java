/*
 * One test method drives the shell through the home toolbar's title, its menu action and the alert
 * that action shows, and then the three-item bottom bar. After that it calls the private steps in
 * order: badge defaults, one-time replication, home-config reload and logout. Logout comes last
 * because it leaves the event that the earlier steps use. Each step waits on the nav controller's
 * current destination, read by destination().
 */
package com.prirero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Color;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.navigation.NavDestination;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.prirero.android.bottombar.BottomNavigationNavFragment;
import com.prirero.android.helpers.NavEventsUtils;
import com.prirero.android.lists.EventScreenTest;
import com.prirero.android.models.ConfigDocument;
import com.prirero.android.utils.HomeReloadReceiver;
import com.prirero.android.utils.ObjectMapperFactory;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The shell's jobs inside the sample event (activated with SAMPLE1): the home nav screen with its
 * title and nav-bar action (an app script showing an alert), and the bottom tab bar with its tabs
 * and "More", a one-time replication with its loading HUD, and a home-configuration reload. One
 * activation serves them all.
 */
public class EventShellTest extends EventScreenTest {

    @Test
    public void theHomeShowsItsTitleAndNavBarActionAndTheTabBarOpensItsTabs() {
        // The bottom bar fragment is added asynchronously once the home loads; waiting for its tag
        // makes the toolbar and the tabs ready to read.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("bottom_navigation") != null);
        Toolbar toolbar = activity.findViewById(R.id.fragment_toolbar_id);
        assertEquals("Sample Event", toolbar.getTitle().toString());
        Menu menu = toolbar.getMenu();
        // Menu items can arrive after the title is set, so the test waits for at least one item
        // before reading the first.
        waitUntil(() -> menu.size() > 0);
        assertEquals("Hello", menu.getItem(0).getTitle().toString());

        // Performs the item as a tap would; only the start of the alert's message, "Hello ", is
        // fixed.
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);

        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && message(ShadowDialog.getLatestDialog()).startsWith("Hello "));
        ShadowDialog.getLatestDialog().dismiss();

        BottomNavigationView tabs = activity.findViewById(R.id.bottom_navigation);
        // The third slot holds the More entry, titled from the app's string resources.
        waitUntil(() -> tabs.getMenu().size() == 3);
        assertEquals("Home", tabs.getMenu().getItem(0).getTitle().toString());
        assertEquals("Agenda", tabs.getMenu().getItem(1).getTitle().toString());
        assertEquals(activity.getString(R.string.general_more), tabs.getMenu().getItem(2).getTitle().toString());

        aBadgeWithoutThemeColorsIsRedWithWhiteText(tabs);
        // Selecting More navigates to fragment_bottom_2 and keeps the home on the back stack, as
        // the next assertion checks.
        tabs.setSelectedItemId(tabs.getMenu().getItem(2).getItemId());

        waitUntil(() -> destination() == R.id.fragment_bottom_2);
        assertTrue(activity.getNavController().getBackStackEntry(R.id.fragment_home) != null);

        oneTimeReplicationShowsTheLoadingHudThenRunsItsSuccessEvents();
        aHomeConfigReloadGoesThroughTheSyncScreenBackToTheHome();
        logoutLeavesForTheLandingPageWithoutTheTabBar();
    }

    /**
     * The app's singletons outlive a test in this JVM, so these run after the test above on its
     * activation rather than as tests of their own.
     */
    /** A bar whose theme has given no badge colors (its themeViews not run) shows the defaults. */
    private static void aBadgeWithoutThemeColorsIsRedWithWhiteText(BottomNavigationView tabs) {
        // A fresh fragment given only the bar, so no theme colours were set; a badge count of 2
        // must then fall back to red with white text.
        BottomNavigationNavFragment bar = new BottomNavigationNavFragment();
        bar.setBottomNavigationView(tabs);
        int agenda = tabs.getMenu().getItem(1).getItemId();
        bar.showBadge(agenda, 2);
        assertEquals(Color.RED, tabs.getBadge(agenda).getBackgroundColor());
        assertEquals(Color.WHITE, tabs.getBadge(agenda).getBadgeTextColor());
    }

    private void oneTimeReplicationShowsTheLoadingHudThenRunsItsSuccessEvents() {
        // The JSON after '?' asks to replicate only session_1 under the title Updating. Its
        // Success event opens a nav type that matches no screen, which lands on the blank screen.
        NavEventsUtils.runActions(Collections.singletonList("prirero://oneTimeReplication?{\"document_ids\":[\"session_1\"],"
                + "\"loading_title\":\"Updating\",\"on\":[{\"type\":\"Success\",\"target\":\"prirero://openNav?type=no_such_nav\"}]}"));

        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("loading_fragment") != null);
        waitUntil(() -> destination() == R.id.fragment_blank);
        // When the blank screen is current the HUD must already be gone, so the success target
        // runs only after the HUD is removed.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("loading_fragment"));
    }

    private void aHomeConfigReloadGoesThroughTheSyncScreenBackToTheHome() {
        Map<String, Object> ds = new HashMap<>();
        ds.put("type", "couch");
        ds.put("selector", Collections.singletonMap("_id", "nav_home1"));
        Map<String, Object> homeConfig = new HashMap<>();
        homeConfig.put("enabled", true);
        homeConfig.put("ds", ds);
        // Gives the event a home_config whose couch data source selects nav_home1, so the reload
        // has a home document to load.
        PrireRoApplication.getInstance().getActiveEvent().setConfigDoc(ObjectMapperFactory.getObjectMapper()
                .convertValue(Collections.singletonMap("home_config", homeConfig), ConfigDocument.class));

        new HomeReloadReceiver().reloadHome();

        // Checked without waiting: reloadHome moves to the sync screen at once, and that screen
        // returns to the home later.
        assertEquals(R.id.fragment_sync, destination());
        waitUntil(() -> destination() == R.id.fragment_home);
    }

    private void logoutLeavesForTheLandingPageWithoutTheTabBar() {
        NavEventsUtils.runActions(Collections.singletonList("prirero://logout"));

        waitUntil(() -> destination() == R.id.fragment_landing);
        // Runs the pending main-looper work so that the bar fragment's removal is committed before
        // the tag lookup.
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("bottom_navigation"));
    }

    private static String message(Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        // With no message view this returns an empty string, so startsWith fails and waitUntil
        // keeps polling instead of throwing.
        return message == null ? "" : message.getText().toString();
    }

    private int destination() {
        NavDestination destination = activity.getNavController().getCurrentDestination();
        // 0 means no destination yet and matches no resource id.
        return destination == null ? 0 : destination.getId();
    }
}
