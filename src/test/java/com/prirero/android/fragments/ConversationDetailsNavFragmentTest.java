/*
 * Opens a conversation nav screen, follows its only toolbar action to the details screen and
 * checks the rename flow there. The details show the current name and the participants, and their
 * save action stays hidden until the name field changes. Saving hides it again and leaves a
 * conversation_name document in the active event's database with the new name and the
 * conversation's id. The test waits on menu sizes because the toolbars fill their menus after the
 * fragments show.
 */
package com.prirero.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.prirero.android.ContentScreenTest;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.R;

import org.junit.Test;

import java.util.Map;

/** J2: the details of a conversation, renamed through the nav doc's script. */
public class ConversationDetailsNavFragmentTest extends ContentScreenTest {

    @Test
    public void renamingShowsSaveAndRunsTheRenameScript() {
        ConversationNavFragment conversation = open("prirero://openNav?_id=nav_conversation", ConversationNavFragment.class);
        // The conversation toolbar's menu fills later; exactly one item is expected, and its
        // action view opens the details.
        waitUntil(() -> conversation.toolbar.getMenu().size() == 1);
        conversation.toolbar.getMenu().getItem(0).getActionView().performClick();
        waitUntil(() -> currentFragment() instanceof ConversationDetailsNavFragment && currentFragment().getView() != null);
        ConversationDetailsNavFragment details = (ConversationDetailsNavFragment) currentFragment();
        waitUntil(() -> details.toolbar.getMenu().size() == 1);

        EditText name = view(details, R.id.chat_name);
        MenuItem save = details.toolbar.getMenu().getItem(0);
        assertEquals("Ada and Bob", name.getText().toString());
        assertTrue(((TextView) view(details, R.id.participants)).getText().toString().contains("Bob Builder"));
        // Save stays hidden while the name is unchanged.
        assertFalse(save.isVisible());

        name.setText("Team chat");
        // Editing the text shows save at once, without any wait.
        assertTrue(save.isVisible());
        save.getActionView().performClick();

        // Save hides again once the rename has gone through, which the database check below
        // confirms.
        waitUntil(() -> !save.isVisible());
        // findFirst().get() fails the test with NoSuchElementException if no conversation_name
        // document was written.
        Map<String, Object> renamed = PrireRoApplication.getInstance().getActiveEvent().getEventDatabase().getAllDocuments()
                .stream().filter(doc -> "conversation_name".equals(doc.get("fp_type"))).findFirst().get();
        assertEquals("Team chat", renamed.get("chat_name"));
        assertEquals("conv_ada_bob", renamed.get("conversation_id"));
    }
}
