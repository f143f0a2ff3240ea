package com.prirero.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.prirero.android.api.DirectoryService;
import com.prirero.android.api.PrireRoUri;
import com.prirero.android.listeners.ReplicatorsStatusListener;
import com.prirero.android.models.ActivatedPerson;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.services.ReplicationManager;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.backend.BackEndStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * Base of the content screens' tests: the app started, the sample event activated against the
 * back-end stand-in and replicating; the screen under test is opened by an openNav action.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ContentScreenTest {

    protected BackEndStandIn backEnd;
    protected ActivityController<PrireRoActivity> controller;
    protected PrireRoActivity activity;

    @Before
    public void startEvent() throws Exception {
        backEnd = BackEndStandIn.start();
        DirectoryService.setCustomDsUrl(backEnd.getDirectoryServiceUrl());
        controller = Robolectric.buildActivity(PrireRoActivity.class).setup();
        activity = controller.get();
        waitUntil(() -> currentFragment() != null);
        PrireRoEvent event = DataTestSupport.activate(backEnd, "SAMPLE1");
        startReplication();
        // As the sync screen does once the event's documents are in.
        event.setActivatedPerson(ActivatedPerson.newInstance(event.getEventDatabase().get(Map.class, "person_ada")));
        RenderValues.addGlobalMappings();
    }

    private static void startReplication() {
        AtomicBoolean finished = new AtomicBoolean();
        ReplicationManager.INSTANCE.getReplicatorsStatus().addListener("content_test", new ReplicatorsStatusListener() {
            @Override
            public void onAllReplicationsFinished() {
                finished.set(true);
            }
        });
        ReplicationManager.INSTANCE.startReplication();
        waitUntil(finished::get);
    }

    @After
    public void stopEvent() throws Exception {
        ReplicationManager.INSTANCE.stopReplication();
        waitUntil(() -> ReplicationManager.INSTANCE.getReplicators().isEmpty());
        ReplicationManager.INSTANCE.getReplicatorsStatus().removeListener("content_test");
        controller.pause().stop().destroy();
        backEnd.stop();
    }

    /** Stores a document of the test in the event's local database. */
    protected static void createDocument(String json) throws Exception {
        PrireRoApplication.getInstance().getActiveEvent().getEventDatabase()
                .create(ObjectMapperFactory.getObjectMapper().readValue(json, Map.class));
    }

    /** Runs the action URI as the current screen does, and waits for the screen of the given type. */
    protected <F extends Fragment> F open(String actionUri, Class<F> screen) {
        PrireRoUri.parse(actionUri).getFunction().execute(currentFragment());
        waitUntil(() -> screen.isInstance(currentFragment()) && currentFragment().getView() != null);
        return screen.cast(currentFragment());
    }

    protected Fragment currentFragment() {
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host == null ? null : host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    protected static <V extends View> V view(Fragment fragment, int id) {
        return fragment.requireView().findViewById(id);
    }

    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
