/*
 * Checks that the home screen's Hello toolbar item runs an app script whose alert greets the user
 * and names the event. The test waits for the item, invokes it through MenuItemImpl as a menu tap
 * would, then waits for the alert_dialog fragment and reads its message. navBarItem returns null
 * while the home screen or its toolbar isn't ready, so it can be polled.
 */
package com.prirero.android.fragments;

import static org.junit.Assert.assertEquals;

import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.fragment.app.DialogFragment;

import com.prirero.android.lists.EventScreenTest;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * The sample event's home: its nav-bar action runs an app script that shows an alert. The test
 * runs in a sandbox of its own, away from other tests' event state.
 */
@Config(instrumentedPackages = "com.prirero.android.appscripts")
public class EventScriptsTest extends EventScreenTest {

    @Test
    public void theHomeNavBarActionRunsItsScriptWhichShowsAnAlert() {
        waitUntil(() -> navBarItem("Hello") != null);

        ((MenuItemImpl) navBarItem("Hello")).invoke();

        // Both the fragment and its dialog are polled for, since the dialog exists only after the
        // fragment is shown.
        waitUntil(() -> alert() != null && alert().getDialog() != null);
        TextView message = alert().getDialog().findViewById(android.R.id.message);
        assertEquals("Hello Ada, from sample-event", message.getText().toString());
    }

    private MenuItem navBarItem(String title) {
        CoreFragment home = (CoreFragment) current();
        if (home == null || home.toolbar == null) {
            return null;
        }
        for (int i = 0; i < home.toolbar.getMenu().size(); i++) {
            // contentEquals compares the string with the CharSequence title character by
            // character, whatever the title's class.
            if (title.contentEquals(home.toolbar.getMenu().getItem(i).getTitle())) {
                return home.toolbar.getMenu().getItem(i);
            }
        }
        return null;
    }

    private DialogFragment alert() {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("alert_dialog");
    }
}
