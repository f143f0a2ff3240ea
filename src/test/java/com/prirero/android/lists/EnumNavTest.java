/*
 * Checks a menu screen built from an enum nav doc: the header and the element not flagged
 * in_nav_bar are shown in the content view, the element flagged in_nav_bar is left out, and
 * tapping the shown element runs its Tap event, which opens the list nav stored alongside.
 */
package com.prirero.android.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.prirero.android.R;
import com.prirero.android.fragments.EnumNavFragment;
import com.prirero.android.fragments.ListNavFragment;

import org.junit.Test;

/**
 * H1: the enum (menu) screen lists its headers and the elements not in the navigation bar; a tap
 * on an element runs its events.
 */
public class EnumNavTest extends EventScreenTest {

    @Test
    public void menuShowsHeadersAndElementsAndOpensATappedOne() throws Exception {
        putDocs("{'_id':'nav_next','type':'list_nav','title':'Next','ds':{'type':'couch','selector':{'fp_type':'none'}}}",
                "{'_id':'nav_menu','type':'enum_nav','title':'Menu',"
                        + "'headers':[{'_id':'menu_header','render_info':{'title':'Welcome'}}],"
                        + "'elements':[{'_id':'menu_tab','in_nav_bar':true,'render_info':{'title':'In the bar'}},"
                        + "{'_id':'menu_next','render_info':{'title':'Next screen'},"
                        + "'on':[{'type':'Tap','target':'prirero://openNav?{\\'_id\\':\\'nav_next\\'}'}]}]}");

        EnumNavFragment menu = open("nav_menu", EnumNavFragment.class);
        ViewGroup content = menu.getView().findViewById(R.id.content);
        // Two children: the header and the single element kept off the navigation bar.
        assertEquals(2, content.getChildCount());
        assertTrue(texts(content).containsAll(java.util.List.of("Welcome", "Next screen")));
        assertFalse(texts(content).contains("In the bar"));

        // The header sits at index 0, so index 1 is the Next screen element carrying the Tap
        // event.
        content.getChildAt(1).performClick();
        waitUntil(() -> current() instanceof ListNavFragment);
        assertEquals("nav_next", ((ListNavFragment) current()).getNavDoc().getId());
    }
}
