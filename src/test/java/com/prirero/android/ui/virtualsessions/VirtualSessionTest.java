/*
 * Checks the live session screen against the back end's live stream live_1. openSession() opens
 * the web socket, opens the session through a picture-in-picture link, and waits for the player to
 * play and for the socket to register the interactions signal. The tests then ask a question,
 * clap, answer polls, rebuild the tab pages, and go to fullscreen and into picture-in-picture.
 * Several tests send the app to the background and back, so their steps must still work
 * afterwards.
 */
package com.prirero.android.ui.virtualsessions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.WindowManager;

import androidx.viewpager.widget.ViewPager;

import com.prirero.android.ContentScreenTest;
import com.prirero.android.R;
import com.prirero.android.ui.layouts.PollingButton;
import com.prirero.android.ui.player.PlayerFragment;
import com.prirero.android.ui.virtualsessions.model.VirtualSession;
import com.prirero.android.ui.virtualsessions.viewers.ViewersFragment;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.websockets.WebSocketManager;
import com.prirero.player.controller.PrireRoPlayerController;
import com.prirero.player.view.PrireRoPlayerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** M1-M7: the live session screen against the back-end stand-in's live stream live_1. */
public class VirtualSessionTest extends ContentScreenTest {

    /**
     * Returns only once playback has started and the interactions signal has exactly one
     * registration, so the tests can count on server-side signals reaching the screen.
     */
    private VirtualSessionNavFragment openSession() {
        // As the sync screen does once the event is loaded.
        WebSocketManager.getInstance().openIfEnabled();
        // The link carries the session id and a 16 by 9 size.
        VirtualSessionNavFragment session = open("prirero://pictureInPicture?{\"id\":\"live_1\",\"width\":16,\"height\":9}",
                VirtualSessionNavFragment.class);
        PrireRoPlayerView player = view(session, R.id.player_view);
        // The controller is attached asynchronously, so the test waits for it to exist and to be
        // playing.
        waitUntil(() -> player.getController() != null && player.getController().isPlaying());
        // The viewers come with the node's interactions signal, once the socket listens for it.
        waitUntil(() -> backEnd.getSignals().registered("liveStream/live_1/interactions") == 1);
        return session;
    }

    @Test
    public void pictureInPictureWithAnIdAloneOpensTheSession() {
        // Without width and height the link still opens the session and shows the player.
        VirtualSessionNavFragment session = open("prirero://pictureInPicture?{\"id\":\"live_1\"}", VirtualSessionNavFragment.class);
        assertTrue(view(session, R.id.player_view).isShown());
    }

    @Test
    public void theLiveStreamPlaysAndAnAskedQuestionIsListed() {
        VirtualSessionNavFragment session = openSession();
        PrireRoPlayerController controller = ((PrireRoPlayerView) view(session, R.id.player_view)).getController();
        // The stream URL comes from the live stream's document on the back end.
        assertEquals("https://media.example/live/live_1.m3u8", controller.getUri());
        assertTrue(controller.isLive());
        assertTrue(view(session, R.id.tab_layout).isShown());
        // Start-watching counts this viewer.
        waitUntil(() -> "1".equals(((android.widget.TextView) view(session, R.id.who_is_watching_tv)).getText().toString()));

        android.widget.EditText input = view(session, R.id.text_input);
        input.setText("When is the break?");
        view(session, R.id.button_send_question).performClick();

        // The node signals new questions; the Q&A tab refetches them.
        waitUntil(() -> shownText(session.requireView(), "When is the break?") != null);
        // Sending the question clears the input.
        assertEquals("", input.getText().toString());
    }

    @Test
    public void clapsReachTheNodeAndTheViewersTabListsTheWatcher() {
        VirtualSessionNavFragment session = openSession();
        // The claps reach the node also after the app was away.
        controller.pause().stop();
        controller.start().resume();
        android.view.ViewGroup clapping = view(session, R.id.clapping_view);
        // Clicking the clapping view's second child twice must add two claps on the node.
        View clap = clapping.getChildAt(1);
        clap.performClick();
        clap.performClick();
        waitUntil(() -> backEnd.getLiveStreams().claps("live_1") == 2);

        com.google.android.material.tabs.TabLayout tabs = view(session, R.id.tab_layout);
        tabs.getTabAt(tabs.getTabCount() - 1).select(); // viewers, the last tab
        waitUntil(() -> shownText(session.requireView(), "Ada Lovelace") != null);
    }

    @Test
    public void aPollStartedByTheNodeTakesAVoteAndShowsTheResults() throws Exception {
        VirtualSessionNavFragment session = openSession();
        // The poll signal has to be registered before the poll starts, or the start would not
        // reach the app.
        waitUntil(() -> backEnd.getSignals().registered("live_1/poll/executed") == 1);
        backEnd.getLiveStreams().startPoll("live_1");

        // The poll is shown in a dialog, so its content is searched in the dialog's window.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        View monday = shownText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Monday");
        assertNotNull(monday);
        // The answer text sits two levels below its PollingButton.
        PollingButton answer = (PollingButton) monday.getParent().getParent();
        answer.performClick();

        // The vote's results come back as a signal: one vote of one, so 100%.
        waitUntil(() -> shownText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "100%") != null);
        // After one vote the answer is disabled.
        assertFalse(answer.isEnabled());

        // A new poll execution takes the place of the earlier one's answers.
        backEnd.getSignals().signal(ObjectMapperFactory.getObjectMapper().readTree("{\"type\":\"live_1/poll/executed\","
                + "\"pollExecution\":{\"_id\":\"exec_2\",\"poll_id\":\"poll_2\",\"parent_doc_id\":\"live_1\","
                + "\"question\":\"Which room?\",\"answers\":[{\"id\":\"room_a\",\"text\":\"Room A\"}]}}"));
        // exec_2's answer replaces the earlier poll's answers in the same dialog.
        waitUntil(() -> shownText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Room A") != null);
        assertNull(shownText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Monday"));

        backEnd.getLiveStreams().closePoll("live_1");
        // Closing the poll on the node hides the dialog.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aRefetchedSessionWithoutQnaShowsTheViewersOnItsOnlyPage() {
        VirtualSessionNavFragment session = openSession();
        // A session with no Q&A fields but with who_is_watching set. setupWith rebuilds the pages
        // from it, so the viewers page is the only one left and must be resumed.
        VirtualSession withoutQna = ObjectMapperFactory.getObjectMapper().convertValue(
                Map.of("_id", "live_1", "is_live", true, "who_is_watching", true), VirtualSession.class);

        ((VirtualSessionFragmentAdapter) ((ViewPager) view(session, R.id.view_pager)).getAdapter()).setupWith(null, withoutQna);

        waitUntil(() -> session.getChildFragmentManager().getFragments().stream()
                .anyMatch(page -> page instanceof ViewersFragment && page.isResumed()));
    }

    @Test
    public void theFullscreenPlayerGoesBackToTheSessionAndLeavingItKeepsPlayingInPictureInPicture() {
        VirtualSessionNavFragment session = openSession();
        // Its fullscreen button works also after the app was away.
        controller.pause().stop();
        controller.start().resume();
        view(session, R.id.controls_fullscreen_button).performClick();
        waitUntil(() -> currentFragment() instanceof PlayerFragment && currentFragment().getView() != null);
        // The fullscreen flag is read from the window's attributes.
        int fullscreen = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        assertTrue((activity.getWindow().getAttributes().flags & fullscreen) != 0);
        // After the app was away the player is back on its controller, in fullscreen.
        controller.pause().stop();
        controller.start().resume();
        // After the app comes back, the fullscreen player still has its controller and the window
        // keeps the flag.
        assertNotNull(((PrireRoPlayerView) view(currentFragment(), R.id.player_view)).getController());
        assertTrue((activity.getWindow().getAttributes().flags & fullscreen) != 0);

        activity.onBackPressed();
        // Back leaves fullscreen for the session screen and clears the flag.
        waitUntil(() -> currentFragment() instanceof VirtualSessionNavFragment
                && (activity.getWindow().getAttributes().flags & fullscreen) == 0);

        // Leaving the session while it plays opens the picture-in-picture window.
        activity.onBackPressed();
        // The picture-in-picture window is added to the activity's container with the tag live_1,
        // and the main player keeps playing.
        waitUntil(() -> activity.findViewById(R.id.activity_container).findViewWithTag("live_1") != null);
        assertTrue(PrireRoPlayerController.main(activity).isPlaying());
    }
}
