/*
 * Checks the sessions list that groups sessions under their slots, and its search. Two slot
 * documents and a nav document are stored, the nav screen is opened, and the expandable list's
 * groups and children are counted before and after a query. Storing, opening, waiting and menu
 * access come from EventScreenTest.
 */
package com.prirero.android.lists;

import static org.junit.Assert.assertEquals;

import android.widget.ExpandableListView;

import androidx.appcompat.widget.SearchView;

import com.prirero.android.R;
import com.prirero.android.fragments.SessionsListFragment;
import com.prirero.android.fragments.SessionsNavFragment;

import org.junit.Test;

/**
 * H5: the sessions list shows master slots with their sessions; a search keeps the slots holding a
 * matching session.
 */
public class SessionsNavTest extends EventScreenTest {

    @Test
    public void searchKeepsTheSlotOfAMatchingSession() throws Exception {
        // The nav document's data source selects documents with fp_type slot, sorted by title.
        // That gives Lunch as group 0 and Morning as group 1. The nav document has no fp_type, so
        // it is not listed.
        putDocs("{'_id':'s1','fp_type':'slot','title':'Morning','session_type':'master',"
                        + "'sessions':[{'title':'Keynote'},{'title':'Workshop'}]}",
                "{'_id':'s2','fp_type':'slot','title':'Lunch'}",
                "{'_id':'nav_sessions','type':'sessionslist_nav','title':'Sessions','searchable':true,"
                        + "'ds':{'type':'couch','selector':{'fp_type':'slot'},'sort_by':'title'},"
                        + "'render_info':{'title':'{{title}}'}}");
        SessionsNavFragment sessions = open("nav_sessions", SessionsNavFragment.class);
        // The list fragment reaches the child container only after the nav fragment has set itself
        // up, so looking it up at once could return another fragment or null.
        waitUntil(() -> sessions.getChildFragmentManager().findFragmentById(R.id.sessions_container) instanceof SessionsListFragment);
        ExpandableListView list = sessions.getChildFragmentManager().findFragmentById(R.id.sessions_container)
                .getView().findViewById(R.id.list);
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        // Group 1 is Morning, whose sessions array holds Keynote and Workshop.
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(1));

        // The search item exists only once the options menu has been built, so the test waits for
        // it before setting the query.
        waitUntil(() -> menu(sessions).findItem(R.id.menu_search) != null);
        ((SearchView) menu(sessions).findItem(R.id.menu_search).getActionView()).setQuery("keyn", true);

        // "keyn" matches only Keynote, so only Morning stays, now as group 0. Lunch has no
        // sessions and goes, and Workshop is filtered out, leaving one child.
        waitUntil(() -> list.getExpandableListAdapter().getGroupCount() == 1);
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
    }
}
