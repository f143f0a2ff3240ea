package com.prirero.android;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.api.DirectoryService;
import com.prirero.android.api.PrireRoUri;
import com.prirero.android.listeners.ReplicatorsStatusListener;
import com.prirero.android.models.ActivatedPerson;
import com.prirero.android.models.AppScripts;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.services.ReplicationManager;
import com.prirero.android.utils.RenderValues;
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
import java.util.function.Predicate;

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
        // The last test's replicators may report a finish first; the documents used below tell.
        waitUntil(() -> event.getEventDatabase().getAllDocuments().stream().map(doc -> doc.get("_id"))
                .filter(id -> "person_ada".equals(id) || "appscripts".equals(id)).count() == 2);
        // As the sync screen does once the event's documents are in.
        event.setActivatedPerson(ActivatedPerson.newInstance(event.getEventDatabase().get(Map.class, "person_ada")));
        AppScripts.INSTANCE.setSources(event.getEventDatabase().get(Map.class, "appscripts"));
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
        controller.pause().stop().destroy();
        ReplicationManager.INSTANCE.stopReplication();
        waitUntil(() -> ReplicationManager.INSTANCE.getReplicators().isEmpty());
        ReplicationManager.INSTANCE.getReplicatorsStatus().removeListener("content_test");
        backEnd.stop();
    }

    /** Runs the action URI as the current screen does, and waits for the screen of the given type. */
    protected <F extends Fragment> F open(String actionUri, Class<F> screen) {
        PrireRoUri.parse(actionUri).getFunction().execute(currentFragment());
        waitUntil(() -> screen.isInstance(currentFragment()) && currentFragment().getView() != null);
        return screen.cast(currentFragment());
    }

    /** The stand-in's copy of the document that the app sent, once it is there. */
    protected JsonNode backEndDocument(Predicate<JsonNode> sent) {
        waitUntil(() -> backEnd.getDocuments().stream().anyMatch(sent));
        return backEnd.getDocuments().stream().filter(sent).findFirst().get();
    }

    /** The first shown text view under the view whose text holds the given text, or null. */
    protected static TextView shownText(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = shownText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected Fragment currentFragment() {
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host == null ? null : host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    protected static <V extends View> V view(Fragment fragment, int id) {
        return fragment.requireView().findViewById(id);
    }

    protected static void waitUntil(BooleanSupplier condition) {
        DataTestSupport.waitUntil(condition);
    }
}
