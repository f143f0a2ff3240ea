/*
 * Checks the per-event lock of the sample event. Each test activates SAMPLE1 through the sync
 * screen, sets a PIN on the set-lock screen, and then pauses and resumes the activity to bring up
 * the show-lock screen. lockTheEvent() does these steps for every test except the first. Lock
 * screens are found by the tag "event_lock_fragment". menu() runs toolbar actions, enter() types
 * into fields, and error() reads the field's error after running the main looper. Reset data and
 * the attempt counter live in the ResetEventDataManager singleton.
 */
package com.prirero.android.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.prirero.android.DataTestSupport;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.R;
import com.prirero.android.api.DirectoryService;
import com.prirero.android.fragments.sync.SyncFragment;
import com.prirero.android.fragments.sync.data.SyncParams;
import com.prirero.android.lock.event.managers.ResetEventDataManager;
import com.prirero.android.lock.event.set.SetLockFragment;
import com.prirero.android.lock.event.show.ShowLockFragment;
import com.prirero.android.models.MeDoc;
import com.prirero.backend.BackEndStandIn;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

/**
 * The sample event's lock: a PIN is set once its home shows, and asked for when the app comes
 * back; a wrong PIN counts the attempts left. A forgotten PIN is set again from the reset link,
 * the events list leaves the lock, and a fingerprint unlocks. The test runs in a sandbox of its
 * own, away from other tests' event state.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.prirero.android.lock.event")
public class EventLockTest {

    /**
     * Started for each test. Its directory-service URL is handed to DirectoryService before the
     * activity is built.
     */
    private BackEndStandIn backEnd;
    /**
     * Each lifecycle step of the activity, including the leave-and-return, is driven through this
     * controller.
     */
    private ActivityController<PrireRoActivity> controller;

    @Before
    public void setUp() throws Exception {
        backEnd = BackEndStandIn.start();
        DirectoryService.setCustomDsUrl(backEnd.getDirectoryServiceUrl());
        controller = Robolectric.buildActivity(PrireRoActivity.class).setup();
        // Navigating before the nav graph has a current destination would fail, so setup waits for
        // one.
        DataTestSupport.waitUntil(() -> controller.get().getNavController().getCurrentDestination() != null);
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        backEnd.stop();
    }

    @Test
    public void aPinSetOnTheEventHomeIsAskedForWhenTheAppComesBack() throws Exception {
        controller.get().getNavController().navigate(SyncFragment.syncFragmentDirections(null, "SAMPLE1",
                SyncParams.INSTANCE.openedFromEventList(false).isAnInvitation(false), null));
        // The view must exist before enter() can find the fields.
        DataTestSupport.waitUntil(() -> lock() instanceof SetLockFragment && lock().getView() != null);

        enter(R.id.password, "12");
        enter(R.id.password_confirm, "12");
        lock().getView().findViewById(R.id.ok_button).performClick();
        // "12" is two characters, under the minimum of 4, so the PIN is refused and the set-lock
        // screen stays open.
        assertEquals("The code needs at least 4 characters", error(R.id.passwordTextInputLayout));

        enter(R.id.password, "1234");
        enter(R.id.password_confirm, "1234");
        lock().getView().findViewById(R.id.ok_button).performClick();
        // Once the PIN is accepted, the lock fragment is removed.
        DataTestSupport.waitUntil(() -> lock() == null);
        // The accepted PIN is stored in the cached me document, under the active event's lock
        // data.
        assertEquals("1234", MeDoc.getCachedMeDocument()
                .getLockData(PrireRoApplication.getInstance().getActiveEvent()).getLockPassword());

        // Going to the background and back is what brings up the show-lock screen.
        controller.pause().stop();
        controller.start().resume();
        DataTestSupport.waitUntil(() -> lock() instanceof ShowLockFragment && lock().getView() != null);

        enter(R.id.password, "0000");
        lock().getView().findViewById(R.id.ok_button).performClick();
        // One wrong PIN leaves 2 attempts, and the same count shows both in the message and in the
        // manager.
        assertEquals("Wrong code, 2 attempts left", error(R.id.passwordTextInputLayout));
        assertEquals(2, ResetEventDataManager.getInstance().getNumOfLeftAttempts());

        enter(R.id.password, "1234");
        lock().getView().findViewById(R.id.ok_button).performClick();
        DataTestSupport.waitUntil(() -> lock() == null);
        // A correct PIN sets the attempt counter to -1.
        assertEquals(-1, ResetEventDataManager.getInstance().getNumOfLeftAttempts());
        // Unlocking returns to the event home.
        assertEquals(R.id.fragment_home, controller.get().getNavController().getCurrentDestination().getId());
    }

    // Each test activates the event in a sandbox of its own (other instrumented packages).
    @Test
    @Config(instrumentedPackages = {"com.prirero.android.lock.event", "com.prirero.android.lock.data"})
    public void aForgottenCodeIsSetAgainFromTheResetLink() throws Exception {
        // The event must be locked for the show-lock toolbar and its forgotten-code action to
        // exist.
        lockTheEvent();
        menu(R.id.forgotten_password_menu);
        // The forgotten-code action is what stores the reset token read here.
        String token = ResetEventDataManager.getInstance().get().getResetToken();

        // Delivers the reset link to the running activity, as a tapped link would.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("prirero://reset_event_lock?token=" + token)));
        DataTestSupport.waitUntil(() -> lock() instanceof SetLockFragment);
        // Using the link clears the reset data.
        assertTrue(ResetEventDataManager.getInstance().isEmpty());
    }

    @Test
    @Config(instrumentedPackages = {"com.prirero.android.lock.event", "com.prirero.android.lock.utils"})
    public void theEventsListLeavesTheLockWhichAsksAgainWhenTheEventIsReopened() throws Exception {
        lockTheEvent();
        ((Toolbar) lock().getView().findViewById(R.id.header_layout)).showOverflowMenu();
        shadowOf(Looper.getMainLooper()).idle();
        menu(R.id.events_list_menu);
        // Leaving the lock has to remove the lock fragment and also reach the events list.
        DataTestSupport.waitUntil(() -> lock() == null
                && controller.get().getNavController().getCurrentDestination().getId() == R.id.fragment_event_list);
        // Neither the lock's window nor its menu's popup stays over the events list.
        assertEquals(Collections.singletonList(controller.get().getWindow().getDecorView()),
                WindowManagerGlobal.getInstance().getWindowViews());

        // Going back to the event from the events list brings the lock back, because the event is
        // still locked.
        controller.get().getNavController().popBackStack();
        DataTestSupport.waitUntil(() -> lock() instanceof ShowLockFragment);
    }

    @Test
    @Config(instrumentedPackages = {"com.prirero.android.lock.event", "com.prirero.android.lock.app"})
    public void aFingerprintUnlocksTheEvent() throws Exception {
        // The fingerprint shadow is set up before the lock is built: hardware present and one
        // fingerprint enrolled.
        ShadowFingerprintManager sensor = Shadow.extract(controller.get().getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        lockTheEvent();
        menu(R.id.fingerprint_menu);
        // Running the looper lets the fingerprint action start listening before the shadow reports
        // a match.
        shadowOf(Looper.getMainLooper()).idle();

        // Reports a match to the pending authentication callback, which unlocks the event.
        sensor.authenticationSucceeds();
        DataTestSupport.waitUntil(() -> lock() == null);
    }

    /**
     * Activates the sample event, sets the PIN 1234 and comes back to the app: the lock shows.
     */
    private void lockTheEvent() {
        controller.get().getNavController().navigate(SyncFragment.syncFragmentDirections(null, "SAMPLE1",
                SyncParams.INSTANCE.openedFromEventList(false).isAnInvitation(false), null));
        DataTestSupport.waitUntil(() -> lock() instanceof SetLockFragment && lock().getView() != null);
        enter(R.id.password, "1234");
        enter(R.id.password_confirm, "1234");
        lock().getView().findViewById(R.id.ok_button).performClick();
        DataTestSupport.waitUntil(() -> lock() == null);
        // The set PIN alone does not show the show-lock screen; only leaving and coming back does.
        controller.pause().stop();
        controller.start().resume();
        DataTestSupport.waitUntil(() -> lock() instanceof ShowLockFragment && lock().getView() != null);
    }

    /**
     * Runs a toolbar menu action by id without opening the overflow popup. It needs the lock's
     * view to exist.
     */
    private void menu(int itemId) {
        Toolbar toolbar = lock().getView().findViewById(R.id.header_layout);
        toolbar.getMenu().performIdentifierAction(itemId, 0);
    }

    /**
     * Returns the set-lock or show-lock fragment under the shared tag, or null when no lock is
     * shown.
     */
    private Fragment lock() {
        return controller.get().getSupportFragmentManager().findFragmentByTag("event_lock_fragment");
    }

    private void enter(int id, String text) {
        ((EditText) lock().getView().findViewById(id)).setText(text);
    }

    /**
     * Runs the main looper first, because the error may be set by a posted task. Returns null when
     * the field has no error.
     */
    private String error(int id) {
        shadowOf(Looper.getMainLooper()).idle();
        CharSequence error = ((TextInputLayout) lock().getView().findViewById(id)).getError();
        return error == null ? null : error.toString();
    }
}
