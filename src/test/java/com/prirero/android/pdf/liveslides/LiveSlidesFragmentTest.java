/*
 * Checks the live-slides screen as it follows a state document on the back end. liveState()
 * rewrites that document, and the screen reacts to each write. The page is followed first. Then
 * the edit view is opened and closed with back. Then voting mode switches to the vote screen, and
 * slides mode returns to the slides on the new page.
 */
package com.prirero.android.pdf.liveslides;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.prirero.android.ContentScreenTest;
import com.prirero.android.R;
import com.prirero.android.fragments.VoteCommentNavFragment;
import com.prirero.android.utils.ObjectMapperFactory;

import org.junit.Test;

/**
 * K2: a live-slides document follows the page the node reports, annotates, and opens the vote
 * the node starts until the vote ends.
 */
public class LiveSlidesFragmentTest extends ContentScreenTest {

    /**
     * Writes the liveslides_1 state. Page is zero-based: page 2 shows "page 3 of 5", and page 3
     * gives getPageIndex() == 3. The mode decides between showing the slides and showing the vote
     * named by vote_session.
     */
    private void liveState(String mode, int page) {
        ObjectNode state = ObjectMapperFactory.getObjectMapper().createObjectNode()
                .put("_id", "liveslides_1").put("fp_type", "liveslides").put("mode", mode).put("page", page)
                .put("pages", 5).put("vote_session", "interactive_live");
        backEnd.putDocument(state);
    }

    @Test
    public void theDocumentFollowsTheLivePageAndTheLiveVote() {
        liveState("slides", 2);
        LiveSlidesFragment slides = open("prirero://openNav?_id=nav_liveslides", LiveSlidesFragment.class);
        waitUntil(() -> shownText(slides.requireView(), "page 3 of 5") != null);
        // A live document shows the voting button and hides the page grid.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pdf_toolbar_voting).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pdf_toolbar_grid).getVisibility());

        liveState("slides", 3);
        // A second write moves the screen without any input from the user.
        waitUntil(() -> slides.getPageIndex() == 3);

        activity.findViewById(R.id.pdf_toolbar_edit).performClick();
        assertTrue(slides.isEditViewVisible());
        activity.getOnBackPressedDispatcher().onBackPressed();
        // Back first closes the edit view and stays on the slides, instead of leaving the
        // fragment.
        assertTrue(!slides.isEditViewVisible() && currentFragment() == slides);

        liveState("voting", 3);
        // Voting mode opens the vote screen, which is awaited until it shows the question.
        waitUntil(() -> currentFragment() instanceof VoteCommentNavFragment
                && currentFragment().getView() != null && shownText(currentFragment().getView(), "Which slide") != null);
        assertNotNull(shownText(currentFragment().getView(), "Slide 2"));

        liveState("slides", 4);
        // Slides mode returns from the vote to the same slides fragment, on page index 4.
        waitUntil(() -> currentFragment() == slides && slides.getPageIndex() == 4);
    }
}
