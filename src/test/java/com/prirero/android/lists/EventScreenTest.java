/*
 * Base for the screen tests: before each test it starts a BackEndStandIn, points the directory
 * service at it, builds the activity and navigates to the sync screen with the SAMPLE1 code,
 * waiting until the home screen shows; after each test it pauses and stops the activity and stops
 * the back end. Subclasses then store documents with putDocs, open a nav with open, and read the
 * screen through current, menu and texts. idle and waitUntil hand off to DataTestSupport, so every
 * wait here follows its timing rules.
 */
package com.prirero.android.lists;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prirero.android.DataTestSupport;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.R;
import com.prirero.android.api.DirectoryService;
import com.prirero.android.fragments.NavFragment;
import com.prirero.android.fragments.sync.SyncFragment;
import com.prirero.android.fragments.sync.data.SyncParams;
import com.prirero.android.helpers.NavEventsUtils;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.backend.BackEndStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Activates the sample event (code SAMPLE1) against the back-end stand-in; a test then stores its
 * nav doc and rows in the event's database and opens the nav as the app does (openNav).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EventScreenTest {

    protected BackEndStandIn backEnd;
    protected ActivityController<PrireRoActivity> controller;
    protected PrireRoActivity activity;

    @Before
    public void startEvent() throws Exception {
        backEnd = BackEndStandIn.start();
        DirectoryService.setCustomDsUrl(backEnd.getDirectoryServiceUrl());
        controller = Robolectric.buildActivity(PrireRoActivity.class).setup();
        activity = controller.get();
        // navigate needs a current destination, so the graph has to be set up before the sync
        // screen is opened.
        waitUntil(() -> activity.getNavController().getCurrentDestination() != null);
        // Reaching fragment_home after sync means the event is active, which putDocs relies on to
        // find the event database.
        activity.getNavController().navigate(SyncFragment.syncFragmentDirections(null, "SAMPLE1",
                SyncParams.INSTANCE.openedFromEventList(false).isAnInvitation(false), null));
        waitUntil(() -> activity.getNavController().getCurrentDestination().getId() == R.id.fragment_home);
    }

    @After
    public void stopEvent() throws Exception {
        controller.pause().stop();
        backEnd.stop();
    }

    /** Stores documents (JSON, single quotes allowed) in the active event's database. */
    protected static void putDocs(String... jsons) throws Exception {
        for (String json : jsons) {
            // Every single quote becomes a double quote before parsing, so a value cannot itself
            // contain a single quote; the parsed map is created in the active event's database.
            Map<?, ?> doc = ObjectMapperFactory.getObjectMapper().readValue(json.replace('\'', '"'), Map.class);
            PrireRoApplication.getInstance().getActiveEvent().getEventDatabase().create(doc);
        }
    }

    /** Opens the nav doc and returns its screen once it is shown. */
    @SuppressWarnings("unchecked")
    protected <F extends NavFragment<?, ?>> F open(String navId, Class<F> type) {
        // The map has the shape of an openNav event, a method name plus params holding the nav id,
        // and runs through NavEventsUtils as a tapped event would.
        HashMap<String, Object> action = new HashMap<>();
        action.put("method", "openNav");
        action.put("params", new HashMap<>(Map.of("_id", navId)));
        NavEventsUtils.runEvent(action);
        // Checking the nav id as well as the type keeps an earlier screen of the same type from
        // being returned.
        waitUntil(() -> type.isInstance(current()) && current().getView() != null
                && navId.equals(((NavFragment<?, ?>) current()).getNavDoc().getId()));
        // The unchecked cast is backed by the isInstance test in the wait above.
        return (F) current();
    }

    /** The menu of the screen's toolbar. */
    protected static android.view.Menu menu(Fragment screen) {
        return ((androidx.appcompat.widget.Toolbar) screen.getView().findViewById(R.id.fragment_toolbar_id)).getMenu();
    }

    protected Fragment current() {
        // The shown screen is the primary navigation fragment of the nav host's child manager;
        // this returns null while the host is not attached.
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host == null ? null : host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** The texts of the shown text views under the view. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A hidden view yields nothing, and its children are never visited, so texts under a gone
        // container are left out.
        if (view.getVisibility() != View.VISIBLE) return texts;
        // Empty text views are skipped, so an empty label adds no blank entry.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            // Children are walked depth-first in order: a group holding a title view then a
            // caption view yields [title, caption].
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    protected static void idle() {
        DataTestSupport.idle();
    }

    protected static void waitUntil(BooleanSupplier condition) {
        DataTestSupport.waitUntil(condition);
    }
}
