package com.prirero.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.ContentScreenTest;
import com.prirero.android.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowListPopupWindow;

/** J3: a new message to a chosen recipient starts its own conversation. */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // windows are drawn and shown, as on a device
public class NewMessageNavFragmentTest extends ContentScreenTest {

    @Test
    public void aMessageToAChosenRecipientIsSentAndTheComposerCloses() {
        NewMessageNavFragment composer = open("prirero://openNav?_id=nav_new_message", NewMessageNavFragment.class);
        waitUntil(() -> composer.recipientAdapter.getCount() == 2);
        assertEquals("Bob Builder", composer.recipientAdapter.getItem(0).toString());

        // Typing part of a name drops the matching recipients down; the tapped row adds its recipient.
        AutoCompleteTextView to = view(composer, R.id.recipient_input);
        controller.windowFocusChanged(true); // as a device gives the shown window its focus
        to.requestFocus();
        to.setText("Bo");
        waitUntil(to::isPopupShowing);
        ListView dropDown = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        waitUntil(() -> shownText(dropDown, "Bob Builder") != null);
        View bob = (View) shownText(dropDown, "Bob Builder").getParent();
        dropDown.performItemClick(bob, dropDown.getPositionForView(bob), 0);
        ((EditText) view(composer, R.id.message_body)).setText("Welcome Bob");
        view(composer, R.id.send_button).performClick();

        JsonNode sent = backEndDocument(doc -> doc.path("body").asText().equals("Welcome Bob"));
        assertEquals("root", sent.path("previous_message_id").asText());
        assertEquals("Bob Builder", sent.path("recipients").path(0).asText());
        assertEquals("Ada Lovelace", sent.path("sender").asText());
        assertTrue(sent.path("fp_tenants").toString().contains("person_bob"));
        waitUntil(() -> !(currentFragment() instanceof NewMessageNavFragment));
    }
}
