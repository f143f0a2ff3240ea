/*
 * Checks the app-wide lock that a brand's settings turn on. An app-lock setting is loaded into the
 * back end before the activity is built. Activating the sample event then asks for a new code.
 * Leaving and coming back asks for that code. A forgotten-code action stores a reset token, and a
 * link carrying it brings back the set-lock screen. The lock screens are found by the fragment tag
 * "app_lock_fragment", and the activity controller drives each lifecycle step.
 */
package com.prirero.android.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.textfield.TextInputLayout;
import com.prirero.android.DataTestSupport;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.R;
import com.prirero.android.api.DirectoryService;
import com.prirero.android.fragments.sync.SyncFragment;
import com.prirero.android.fragments.sync.data.SyncParams;
import com.prirero.android.lock.app.managers.AppLockManager;
import com.prirero.android.lock.app.managers.ResetAppDataManager;
import com.prirero.android.lock.app.set.SetLockFragment;
import com.prirero.android.lock.app.show.ShowLockFragment;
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
 * The app lock of a brand that has one: a code is set before the event starts, asked for when the
 * app comes back, and set again from a reset link. The test runs in a sandbox of its own, as the
 * loaded app lock settings last for the process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.prirero.android.lock.app")
public class AppLockTest {

    /**
     * Back end started fresh for each test; its directory-service URL is handed to
     * DirectoryService before the activity starts.
     */
    private BackEndStandIn backEnd;
    /**
     * Drives the activity through its lifecycle. Pausing and stopping, then starting and resuming,
     * acts as the app leaving and coming back.
     */
    private ActivityController<PrireRoActivity> controller;

    @Before
    public void setUp() throws Exception {
        backEnd = BackEndStandIn.start();
        // The lock must be on the back end before the activity is set up, as the activity reads
        // the lock settings during startup. The minimum length of 4 is why "4321" is accepted.
        backEnd.setAppLock(new ObjectMapper().readTree(
                "{\"enabled\": true, \"type\": \"pin\", \"min_length\": 4, \"title\": \"app_lock.label.title\"}"));
        DirectoryService.setCustomDsUrl(backEnd.getDirectoryServiceUrl());
        controller = Robolectric.buildActivity(PrireRoActivity.class).setup();
        // Any lock check made before the settings arrive would see the lock as off.
        DataTestSupport.waitUntil(() -> AppLockManager.getInstance().isLockEnabled());
    }

    @After
    public void tearDown() throws Exception {
        // The activity is torn down before the back end stops, so it stops making calls to the
        // back end while it is shut.
        controller.pause().stop().destroy();
        backEnd.stop();
    }

    @Test
    public void aCodeSetBeforeTheEventStartsIsAskedForAndCanBeResetByLink() {
        // Activating SAMPLE1 through the sync screen is what leads to the set-lock screen.
        controller.get().getNavController().navigate(SyncFragment.syncFragmentDirections(null, "SAMPLE1",
                SyncParams.INSTANCE.openedFromEventList(false).isAnInvitation(false), null));
        // The view must exist before enter() looks up its fields, or the lookups would fail on
        // null.
        DataTestSupport.waitUntil(() -> lock() instanceof SetLockFragment && lock().getView() != null);
        enter(R.id.password, "4321");
        enter(R.id.password_confirm, "4321");
        lock().getView().findViewById(R.id.ok_button).performClick();
        // Once the code is set, navigation goes on to the event home.
        DataTestSupport.waitUntil(() -> controller.get().getNavController().getCurrentDestination().getId() == R.id.fragment_home);

        // Coming back from the background is what brings up the show-lock screen.
        controller.pause().stop();
        controller.start().resume();
        DataTestSupport.waitUntil(() -> lock() instanceof ShowLockFragment && lock().getView() != null);
        enter(R.id.password, "1111");
        lock().getView().findViewById(R.id.ok_button).performClick();
        // The error on the input layout may be posted to the main looper, so the looper is run
        // before the error is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Wrong code", String.valueOf(((TextInputLayout) lock().getView().findViewById(R.id.passwordTextInputLayout)).getError()));

        // The forgotten code keeps a reset token; the link that carries it opens the set-lock screen.
        Toolbar toolbar = lock().getView().findViewById(R.id.header_layout);
        // Running the menu action directly means the overflow menu never has to be opened.
        toolbar.getMenu().performIdentifierAction(R.id.forgotten_password_menu, 0);
        String token = ResetAppDataManager.getInstance().getResetAppCodeInfo().getResetToken();
        // Delivers the reset link to the running activity, as a tapped link would.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("prirero://reset_app_lock?token=" + token)));
        DataTestSupport.waitUntil(() -> lock() instanceof SetLockFragment);
        // Using the link consumes the stored reset data.
        assertTrue(ResetAppDataManager.getInstance().isEmpty());
        // The lock dialog that was shown is gone, so the set-lock screen is the one seen.
        assertTrue(controller.get().getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof ShowLockFragment));
    }

    /**
     * Returns the set-lock or show-lock fragment, whichever is shown under the shared tag, or null
     * when neither is.
     */
    private Fragment lock() {
        return controller.get().getSupportFragmentManager().findFragmentByTag("app_lock_fragment");
    }

    /**
     * Needs the lock fragment and its view to exist. Callers wait for both first.
     */
    private void enter(int id, String text) {
        ((EditText) lock().getView().findViewById(id)).setText(text);
    }
}
