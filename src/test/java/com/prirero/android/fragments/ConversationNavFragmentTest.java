package com.prirero.android.fragments;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.ContentScreenTest;
import com.prirero.android.R;

import org.junit.Test;

/** J1: a conversation shows its messages and sends one, pushed upstream to the node. */
public class ConversationNavFragmentTest extends ContentScreenTest {

    @Test
    public void aSentMessageReplacesItsSendingRowAndReachesTheNode() {
        ConversationNavFragment conversation = open("prirero://openNav?_id=nav_conversation", ConversationNavFragment.class);
        // One existing message is awaited before sending, so a later count of two means exactly
        // one was added.
        waitUntil(() -> conversation.adapter.getItemCount() == 1);

        EditText input = view(conversation, R.id.message_input);
        input.setText("Hi Bob");
        view(conversation, R.id.send_button).performClick();

        // The new last item starts as a sending row; the test waits until it is replaced by one no
        // longer sending.
        waitUntil(() -> conversation.adapter.getItemCount() == 2 && !conversation.adapter.getLastItem().sending);
        assertEquals("Hi Bob", conversation.adapter.getLastItem().body);
        assertEquals("", input.getText().toString());
        // The document the node received is found by its body text.
        JsonNode sent = backEndDocument(doc -> doc.path("body").asText().equals("Hi Bob"));
        assertEquals("message_1", sent.path("previous_message_id").asText());
        assertEquals("mail", sent.path("fp_type").asText());
        assertEquals("Bob Builder", sent.path("recipients").path(0).asText());
    }
}
