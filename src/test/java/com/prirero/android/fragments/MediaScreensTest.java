package com.prirero.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.R;
import com.prirero.android.api.DirectoryService;
import com.prirero.android.fragments.sync.SyncFragment;
import com.prirero.android.fragments.sync.data.SyncParams;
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

import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

/**
 * The media, web, VR, scan, QR scanner, camera and note screens of the sample event, each opened
 * from its nav doc as the app opens any screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaScreensTest {

    private BackEndStandIn backEnd;
    private ActivityController<PrireRoActivity> controller;
    private PrireRoActivity activity;

    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        backEnd = BackEndStandIn.start();
        DirectoryService.setCustomDsUrl(backEnd.getDirectoryServiceUrl());
        controller = Robolectric.buildActivity(PrireRoActivity.class).setup();
        activity = controller.get();
        waitUntil(() -> activity.getNavController().getCurrentDestination() != null);
        activity.getNavController().navigate(SyncFragment.syncFragmentDirections(null, "SAMPLE1",
                SyncParams.INSTANCE.openedFromEventList(false).isAnInvitation(false), null));
        waitUntil(() -> PrireRoApplication.getInstance().getActiveEvent() != null
                && PrireRoApplication.getInstance().getActiveEvent().isInitialLoadCompleted());
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("DEST " + activity.getNavController().getCurrentDestination());
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        backEnd.stop();
    }

    @Test
    public void mediaNavChecksTheVideoThenPlaysItsLocalCopy() throws Exception {
        MockWebServer media = new MockWebServer();
        media.enqueue(new MockResponse().setResponseCode(200));
        media.enqueue(new MockResponse().setBody(new Buffer().write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'})));
        media.start();
        try {
            MediaNavFragment fragment = open("{\"_id\":\"nav_media\",\"type\":\"media_nav\",\"title\":\"Keynote\","
                    + "\"media_url\":\"" + media.url("/keynote.mp4") + "\"}");
            assertEquals("Keynote", ((TextView) fragment.getView().findViewById(R.id.media_title)).getText().toString());

            fragment.getView().findViewById(R.id.icon_play).performClick();

            waitUntil(() -> fragment.getChildFragmentManager().findFragmentById(R.id.media_player_container_view) != null
                    && findVideoView(fragment.getView()) != null
                    && shadowOf(findVideoView(fragment.getView())).getVideoURIString() != null);
            assertEquals("HEAD", media.takeRequest().getMethod());
            assertTrue(shadowOf(findVideoView(fragment.getView())).getVideoURIString().startsWith("file:"));
        } finally {
            media.shutdown();
        }
    }

    @SuppressWarnings("unchecked")
    private <F extends Fragment> F open(String navDocJson) throws Exception {
        NavDoc navDoc = ObjectMapperFactory.getObjectMapper().readValue(navDocJson, NavDoc.class);
        activity.getNavController().navigate(NavigationUtils.navDocDirections(navDoc));
        shadowOf(Looper.getMainLooper()).idle();
        Fragment host = activity.getSupportFragmentManager().getPrimaryNavigationFragment();
        return (F) host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private static VideoView findVideoView(View view) {
        if (view instanceof VideoView) return (VideoView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                VideoView found = findVideoView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void waitUntil(BooleanSupplier condition) {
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
