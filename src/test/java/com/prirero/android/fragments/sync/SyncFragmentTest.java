/*
 * Exercises the sync screen by navigating to it with a pending event or an activation code,
 * against a local back end whose directory URL is set before the activity starts. The tests drive
 * the main looper through waitUntil, which runs queued tasks one at a time until a condition
 * holds. They then check the blocker dialog, error dialogs, the snackbar, the active event, the
 * navigation destination and the request paths the server recorded. The last test fills the shared
 * thread pool to check that a serial task the pool rejects restarts the event and lets later
 * serial tasks run.
 */
package com.prirero.android.fragments.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;

import com.prirero.android.DataTestSupport;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.R;
import com.prirero.android.api.DirectoryService;
import com.prirero.android.concurrent.ThreadManager;
import com.prirero.android.dialogs.BlockerDialog;
import com.prirero.android.fragments.sync.data.SyncParams;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.backend.BackEndStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.RecordedRequest;

/**
 * The sync screen against the back-end stand-in: activation by code up to the event's home,
 * resuming a known event, and the errors that send the user back.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncFragmentTest {

    /**
     * Each test starts its own server here, and tearDown stops it.
     */
    private BackEndStandIn backEnd;
    private PrireRoActivity activity;

    @Before
    public void setUp() throws Exception {
        backEnd = BackEndStandIn.start();
        // This is set before the activity is built, so that the activity's first directory lookups
        // already go to the local server.
        DirectoryService.setCustomDsUrl(backEnd.getDirectoryServiceUrl());
        activity = Robolectric.buildActivity(PrireRoActivity.class).setup().get();
        // setup() can return before the navigation graph has a destination, and the tests read its
        // id, which would fail on null.
        waitUntil(() -> navController().getCurrentDestination() != null);
    }

    @After
    public void tearDown() throws Exception {
        backEnd.stop();
    }

    @Test
    public void activationByCodeAgreesToBlockersAndOpensTheEventHome() {
        sync(null, "sample2");

        // The blocker dialog is a child of the sync fragment, looked up by its tag, and its
        // positive button agrees to the blockers.
        waitUntil(() -> blockerDialog() != null);
        ((AlertDialog) blockerDialog().getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitUntil(() -> navController().getCurrentDestination().getId() == R.id.fragment_home);
        PrireRoEvent event = PrireRoApplication.getInstance().getActiveEvent();
        assertEquals("person_bob", event.getPersonId());
        assertTrue(event.isKickbacksLoaded());
        assertTrue(event.isInitialLoadCompleted());
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("bottom_navigation") != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.watermark).getVisibility());
    }

    @Test
    public void aKnownEventResumesWithoutANewActivation() throws Exception {
        // A first activation reaches the home screen, so that an active event exists to resume.
        sync(null, "SAMPLE1");
        waitUntil(() -> navController().getCurrentDestination().getId() == R.id.fragment_home);
        PrireRoEvent event = PrireRoApplication.getInstance().getActiveEvent();
        // This discards the first activation's requests, so the final check sees only those sent
        // while resuming.
        drainRequests();
        List<Integer> destinations = new ArrayList<>();
        // The listener records every destination, because the sync screen can be passed through
        // too quickly for a poll to see it.
        navController().addOnDestinationChangedListener((controller, destination, arguments) ->
                destinations.add(destination.getId()));

        sync(event, null);
        waitUntil(() -> destinations.contains(R.id.fragment_sync)
                && navController().getCurrentDestination().getId() == R.id.fragment_home);

        assertEquals(event, PrireRoApplication.getInstance().getActiveEvent());
        // The check runs on the joined path text, so any recorded path containing "/activate"
        // fails it.
        assertFalse(drainRequests().contains("/activate"));
    }

    @Test
    public void anUnknownCodeShowsTheNodeLookupErrorAndGoesBack() {
        // The destination is read before the sync, so the test can check that the user ends up
        // back where they started.
        int previousDestination = navController().getCurrentDestination().getId();

        sync(null, "WRONG1");

        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Only the code in parentheses at the end of the message is checked, not its wording.
        assertTrue(dialogMessage(ShadowDialog.getLatestDialog()).endsWith("(1105)"));
        assertEquals(previousDestination, navController().getCurrentDestination().getId());
        assertNull(PrireRoApplication.getInstance().getActiveEvent());
    }

    @Test
    public void aCodeTooShortIsRefusedBeforeAnyRequest() throws Exception {
        // Requests sent while the activity started are drained, so the check below covers only
        // those that follow the sync.
        drainRequests();

        sync(null, "AB12");

        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(dialogMessage(ShadowDialog.getLatestDialog()).endsWith("(1100)"));
        assertFalse(drainRequests().contains("/nodes"));
    }

    @Test
    public void aRefusedActivationShowsTheNodeError() {
        sync(null, "SAMPLE3");

        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(dialogMessage(ShadowDialog.getLatestDialog()).endsWith("(1175)"));
        assertNull(PrireRoApplication.getInstance().getActiveEvent());
    }

    @Test
    public void offlineTheActivationAsksForAConnection() {
        // A null active network makes the device look offline to the app.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        sync(null, "SAMPLE1");

        waitUntil(() -> snackbarText() != null);
        assertEquals(activity.getString(R.string.instantiation_connect_to_finish_activation), snackbarText());
    }

    @Test
    public void aFullAppPoolRestartsTheEventOnTheMainThreadAndSerialTasksGoOn() throws Exception {
        DataTestSupport.activate(backEnd, "SAMPLE1");
        // The cast gives access to the pool's sizes and queue, which the loop below reads.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) ThreadManager.getThreadPoolExecutor();
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger sleeping = new AtomicInteger();
        // Each sleeper counts itself and then holds its thread until released, or for up to 60
        // seconds.
        Runnable sleeper = () -> {
            sleeping.incrementAndGet();
            try {
                release.await(60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // the restart ends it
            }
        };
        try {
            // Full: every thread runs a sleeper and the queue is full. A thread still ending earlier
            // work takes a queued sleeper later, so the queue is topped up until both hold.
            long end = System.currentTimeMillis() + 60_000;
            while (sleeping.get() < pool.getMaximumPoolSize() || pool.getQueue().remainingCapacity() > 0) {
                // For example, with four threads and a queue of two, sleepers are added until four
                // are running and two are queued. If a thread that was still busy then takes a
                // queued sleeper, the queue has room again and one more is added.
                if (pool.getQueue().remainingCapacity() > 0 || pool.getPoolSize() < pool.getMaximumPoolSize()) {
                    pool.execute(sleeper);
                } else if (System.currentTimeMillis() > end) {
                    fail("The pool's threads never all ran a sleeper");
                } else {
                    Thread.sleep(10);
                }
            }
            // A background thread's serial task is the one the full pool rejects.
            AtomicReference<Throwable> failure = new AtomicReference<>();
            // The serial task is submitted from a thread other than main while the pool is full.
            // Any exception it throws is caught by the handler and asserted on in the test thread.
            Thread background = new Thread(() -> ThreadManager.getSerialExecutor().execute(() -> { }));
            background.setUncaughtExceptionHandler((thread, e) -> failure.set(e));
            background.start();
            background.join();
            assertNull(failure.get());
            // After the restart, ThreadManager hands out a new pool.
            assertNotSame(pool, ThreadManager.getThreadPoolExecutor());

            CountDownLatch ran = new CountDownLatch(1);
            // This shows that serial tasks still run on the new pool.
            ThreadManager.getSerialExecutor().execute(ran::countDown);
            assertTrue(ran.await(10, TimeUnit.SECONDS));
            // The restart is expected to bring the user back to the sync screen.
            waitUntil(() -> navController().getCurrentDestination().getId() == R.id.fragment_sync);
        } finally {
            // Releasing in finally frees the old pool's threads even when an assertion above
            // fails.
            release.countDown();
        }
    }

    private String snackbarText() {
        TextView text = activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        // This returns null while the snackbar is absent or hidden, so it can be polled.
        return text == null || !text.isShown() ? null : text.getText().toString();
    }

    private void sync(PrireRoEvent pendingEvent, String code) {
        // Either the pending event or the code is null, depending on the case tested, and the
        // screen is opened as neither an invitation nor from the event list.
        navController().navigate(SyncFragment.syncFragmentDirections(pendingEvent, code,
                SyncParams.INSTANCE.openedFromEventList(false).isAnInvitation(false), null));
        // Running the queued main-looper tasks lets the navigation take effect before the test
        // goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The paths of the requests received since the last call. */
    private String drainRequests() throws InterruptedException {
        StringBuilder paths = new StringBuilder();
        RecordedRequest request;
        // With a zero timeout, takeRequest returns null at once when no request is queued, which
        // ends the loop without blocking.
        while ((request = backEnd.getServer().takeRequest(0, TimeUnit.SECONDS)) != null) {
            paths.append(request.getPath()).append('\n');
        }
        return paths.toString();
    }

    private NavController navController() {
        return activity.getNavController();
    }

    private BlockerDialog blockerDialog() {
        Fragment host = activity.getSupportFragmentManager().getPrimaryNavigationFragment();
        // The activity's primary navigation fragment is the nav host, and that host's primary
        // child is the current destination, the sync screen.
        Fragment sync = host == null ? null : host.getChildFragmentManager().getPrimaryNavigationFragment();
        return sync == null ? null
                : (BlockerDialog) sync.getChildFragmentManager().findFragmentByTag("activation_blocker_dialog");
    }

    private static String dialogMessage(Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        // A missing message view fails here with an assertion rather than a NullPointerException.
        assertNotNull(message);
        return message.getText().toString();
    }

    private static void waitUntil(BooleanSupplier condition) {
        // Each wait gives up after 60 seconds.
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out");
            }
            // One task at a time, so that a state that a later task ends is seen too.
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
                continue;
            }
            // When the looper is idle, the short sleep gives background threads time to post more
            // work.
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
