/*
 * Each test starts a new BackEndStandIn, points the app's directory service at it, builds
 * PrireRoActivity and waits until the splash screen is left. After the test the activity and the
 * back end are torn down. Tests act as a user or the app would: through the nav controller, action
 * URIs run by NavEventsUtils, a dialog or HUD fragment shown directly, or simulated two-finger
 * taps. They then poll destination() with waitUntil until the expected screen is current.
 */
package com.prirero.android;

import static com.prirero.android.DataTestSupport.idle;
import static com.prirero.android.DataTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.fragment.DialogFragmentNavigator;
import androidx.navigation.fragment.FragmentNavigator;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.prirero.android.api.DirectoryService;
import com.prirero.android.fragments.AlertDialogFragment;
import com.prirero.android.fragments.LoadingFragment;
import com.prirero.android.helpers.NavEventsUtils;
import com.prirero.android.helpers.UrlCacher;
import com.prirero.android.models.navdoc.NavDoc;
import com.prirero.android.navigation.NavigationUtils;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.backend.BackEndStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The shell's jobs from a fresh install: start routing, nav screens by nav string, action URIs,
 * the alert dialog, the download HUD and the hidden diagnostics screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    private BackEndStandIn backEnd;
    private ActivityController<PrireRoActivity> controller;
    private PrireRoActivity activity;

    @Before
    public void setUp() throws Exception {
        backEnd = BackEndStandIn.start();
        DirectoryService.setCustomDsUrl(backEnd.getDirectoryServiceUrl());
        controller = Robolectric.buildActivity(PrireRoActivity.class).setup();
        activity = controller.get();
        // The splash routes on by itself. A null destination reads as 0 and also ends this wait.
        waitUntil(() -> destination() != R.id.fragment_splash);
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        backEnd.stop();
    }

    @Test
    public void aFreshInstallStartsOnTheActivationLandingPage() {
        assertEquals(R.id.fragment_landing, destination());
    }

    @Test
    public void eachNavStringOpensItsFragmentAndAnUnknownOneTheBlankScreen() {
        NavController navController = activity.getNavController();
        // Each enum value names a graph action; its destination's class name must equal
        // getFragmentName, and the enum name labels a failed assertion.
        for (NavDirectionsType type : NavDirectionsType.values()) {
            NavDestination target = navController.getGraph().findNode(
                    navController.getGraph().getAction(type.getFragmentDestination()).getDestinationId());
            // A destination here is either a fragment or a dialog fragment; any other kind fails
            // the cast.
            String className = target instanceof FragmentNavigator.Destination ? ((FragmentNavigator.Destination) target).getClassName()
                    : ((DialogFragmentNavigator.Destination) target).getClassName();
            assertEquals(type.name(), type.getFragmentName(), className);
        }

        // An unknown nav type must end on the blank screen and record a non-fatal exception with
        // Crashlytics, both checked below.
        navController.navigate(NavigationUtils.navDocDirections(navDoc("no_such_nav")));
        idle();

        assertEquals(R.id.fragment_blank, destination());
        assertTrue(FirebaseCrashlytics.getInstance().getRecordedExceptions().size() > 0);
    }

    @Test
    public void actionUrisOpenAndCloseScreens() {
        NavEventsUtils.runActions(Collections.singletonList("prirero://openNav?type=no_such_nav&title=Blank"));
        waitUntil(() -> destination() == R.id.fragment_blank);

        // closeLastNav pops the blank screen, and its Success event then opens the events list
        // over the landing page, which the back-stack check confirms.
        NavEventsUtils.runActions(Collections.singletonList(
                "prirero://closeLastNav?{\"on\":[{\"type\":\"Success\",\"target\":\"prirero://openEventsList\"}]}"));

        waitUntil(() -> destination() == R.id.fragment_event_list);
        assertEquals(R.id.fragment_landing, activity.getNavController().getPreviousBackStackEntry().getDestination().getId());
    }

    @Test
    public void theAlertDialogRunsTheTargetOfTheTappedButton() {
        AlertDialogFragment alert = new AlertDialogFragment();
        alert.setTitle("Leave?");
        // The first button becomes the negative one ("No") and the second the positive one, whose
        // target opens the blank screen when tapped below.
        alert.setButtons(Arrays.asList(button("No", "prirero://showNav"), button("Yes", "prirero://openNav?type=no_such_nav")));
        alert.show(activity.getSupportFragmentManager(), "alert");
        idle();

        AlertDialog dialog = (AlertDialog) alert.getDialog();
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitUntil(() -> destination() == R.id.fragment_blank);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theDownloadHudShowsProgressAndCancels() {
        LoadingFragment hud = new LoadingFragment();
        hud.setArguments(LoadingFragment.loadingArgs(false, "Downloading"));
        hud.show(activity.getSupportFragmentManager(), "loading_fragment");
        idle();
        // Registers the HUD as the status receiver for this URL; nothing is fetched, and the test
        // feeds byte counts by hand.
        UrlCacher.LoadingStatusDispatcher<UrlCacher.LoadingStatusReceiver> dispatcher =
                UrlCacher.getCacheTaskTracker().getLoadingDispatcher("http://localhost/file.pdf", hud);

        // 1024 * 1024 of 4 * 1024 * 1024 bytes loaded; the progress text must contain "1.0".
        dispatcher.onBytesLoaded(1024 * 1024, 4 * 1024 * 1024);
        idle();
        TextView progress = hud.requireView().findViewById(R.id.progress_text);
        assertTrue(progress.getText().toString(), progress.getText().toString().contains("1.0"));

        // Cancel must both flag the dispatcher and remove the HUD, as the two assertions check.
        hud.requireView().findViewById(R.id.cancel_button).performClick();
        idle();

        assertTrue(dispatcher.isCancellationRequested());
        assertFalse(hud.isAdded());
    }

    @Test
    public void threeTwoFingerTapsAndThePasswordOpenTheDiagnostics() {
        // Three two-finger taps bring up the diagnostics sign-in, read back as the latest dialog.
        for (int i = 0; i < 3; i++) {
            StartApp.twoFingerTap(activity);
        }
        Dialog signIn = ShadowDialog.getLatestDialog();
        assertNotNull(signIn);
        ((EditText) signIn.findViewById(R.id.diagnostic_password_input)).setText(activity.getString(R.string.diagnostic_password));
        ((AlertDialog) signIn).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The password typed above comes from the app's string resources. Idling after the
        // positive button lets the diagnostics fragment commit before the visibility check.
        idle();

        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("diagnostics").isVisible());
    }

    private static NavDoc navDoc(String type) {
        Map<String, Object> doc = new HashMap<>();
        doc.put("type", type);
        // Jackson converts the map into a NavDoc that has only its type set.
        return ObjectMapperFactory.getObjectMapper().convertValue(doc, NavDoc.class);
    }

    private static Map<String, Object> button(String title, String target) {
        Map<String, Object> button = new HashMap<>();
        button.put("title", title);
        button.put("target", target);
        return button;
    }

    private int destination() {
        NavDestination destination = activity.getNavController().getCurrentDestination();
        // 0 means no destination yet and matches no resource id.
        return destination == null ? 0 : destination.getId();
    }
}
