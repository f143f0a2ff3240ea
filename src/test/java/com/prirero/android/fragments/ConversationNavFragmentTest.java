package com.prirero.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.prirero.android.ContentScreenTest;
import com.prirero.android.R;

import org.junit.Test;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

/** J1: a conversation shows its messages and sends one, pushed upstream to the node. */
public class ConversationNavFragmentTest extends ContentScreenTest {

    @Test
    public void aSentMessageReplacesItsSendingRowAndReachesTheNode() throws Exception {
        createDocument("{\"_id\":\"test_message_1\",\"fp_type\":\"mail\",\"conversation_id\":\"test_conv\","
                + "\"fp_owner\":\"person_bob\",\"sender\":\"Bob\",\"body\":\"Hello Ada\",\"timestamp\":1700000000}");
        createDocument("{\"_id\":\"test_conversation\",\"type\":\"conversation_nav\",\"chat_name\":\"Ada and Bob\","
                + "\"ds\":{\"type\":\"couch\",\"selector\":{\"fp_type\":\"mail\",\"conversation_id\":\"test_conv\"},"
                + "\"sort_by\":\"timestamp\",\"params\":{\"conversation_id\":\"test_conv\","
                + "\"participants\":{\"person_ada\":\"Ada\",\"person_bob\":\"Bob\"}}}}");

        ConversationNavFragment conversation = open("prirero://openNav?_id=test_conversation", ConversationNavFragment.class);
        RecyclerView list = view(conversation, R.id.conversation_list);
        waitUntil(() -> list.getAdapter().getItemCount() == 1);

        EditText input = view(conversation, R.id.message_input);
        input.setText("Hi Bob");
        view(conversation, R.id.send_button).performClick();

        waitUntil(() -> list.getAdapter().getItemCount() == 2 && !conversation.adapter.getLastItem().sending);
        assertEquals("Hi Bob", conversation.adapter.getLastItem().body);
        assertEquals("", input.getText().toString());

        RecordedRequest push;
        do {
            push = backEnd.getServer().takeRequest(30, TimeUnit.SECONDS);
        } while (!push.getPath().contains("_bulk_docs"));
        String pushed = push.getBody().readUtf8();
        assertTrue(pushed, pushed.contains("\"body\":\"Hi Bob\"") && pushed.contains("\"previous_message_id\":\"test_message_1\""));
    }
}
