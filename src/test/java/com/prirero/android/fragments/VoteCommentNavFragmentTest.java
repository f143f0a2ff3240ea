/*
 * Opens the vote-and-comment screen from its deep link, taps the first vote option and checks the
 * vote document the back end receives. It then switches to the comment view through the toolbar
 * menu, posts a comment and checks that document too. Each step waits on the screen's state
 * through the inherited helpers before acting.
 */
package com.prirero.android.fragments;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.LinearLayout;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.ContentScreenTest;
import com.prirero.android.R;

import org.junit.Test;

/** J4: a vote cast and a comment posted on an interactive session reach the node. */
public class VoteCommentNavFragmentTest extends ContentScreenTest {

    @Test
    public void aVoteAndACommentArePostedToTheNode() {
        VoteCommentNavFragment screen = open("prirero://openNav?_id=nav_votecomment", VoteCommentNavFragment.class);
        // The vote fragment is attached later, so the test waits for both the field and its
        // inflated view before looking up the option buttons.
        waitUntil(() -> screen.voteFragment != null && screen.voteFragment.getView() != null);

        LinearLayout options = view(screen.voteFragment, R.id.vote_button_container);
        assertEquals("Yes", ((android.widget.Button) options.getChildAt(0)).getText().toString());
        options.getChildAt(0).performClick();
        // The vote is matched by its type alone, because it carries no text to match on.
        JsonNode vote = backEndDocument(doc -> "vote".equals(doc.path("fp_type").asText()));
        assertEquals("interactive_1", vote.path("interactivesessionid").asText());
        // The first option shown is "Yes", and tapping it is expected to send a cast value of 1.
        assertEquals(1, vote.path("castvalue").asInt());

        // The toolbar menu is inflated after the screen opens, so the test waits for the item
        // before performing its action.
        waitUntil(() -> screen.toolbar.getMenu().findItem(R.id.menu_switch_vote_comment) != null);
        screen.toolbar.getMenu().performIdentifierAction(R.id.menu_switch_vote_comment, 0);
        waitUntil(() -> screen.commentFragment.getView() != null && screen.commentFragment.getView().isShown());
        EditText comment = view(screen.commentFragment, R.id.question_edit);
        comment.setText("Great talk");
        view(screen.commentFragment, R.id.send_question).performClick();

        JsonNode question = backEndDocument(doc -> "Great talk".equals(doc.path("comment").asText()));
        assertEquals("question", question.path("fp_type").asText());
        assertEquals("interactive_1", question.path("interactivesessionid").asText());
        // The input is expected to be emptied after the post is sent, so the test ends only once
        // the screen has cleared it.
        waitUntil(() -> comment.getText().length() == 0);
    }
}
