/*
 * Checks a grouped list nav with header_filter on: rows sorted by country sit under section
 * headers built from the section template, a chip row lists all plus each section, a chip narrows
 * the list to its section, and a row tap runs the nav's Tap event with its target filled from the
 * row's nav value.
 */
package com.prirero.android.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.prirero.android.R;
import com.prirero.android.fragments.ListNavFragment;
import com.prirero.android.helpers.TrHelper;

import org.junit.Test;

/**
 * H2: a grouped list nav shows its rows under sticky headers with header chips; a chip narrows the
 * list to its section and a row tap runs the nav's events with the row's values.
 */
public class ListNavTest extends EventScreenTest {

    @Test
    public void groupedRowsNarrowByChipAndOpenOnTap() throws Exception {
        // Each speaker's nav field names nav_sp2, which the Tap target's template fills in.
        putDocs("{'_id':'sp1','fp_type':'speaker','name':'Ada','country':'UK','nav':'nav_sp2'}",
                "{'_id':'sp2','fp_type':'speaker','name':'Bob','country':'US','nav':'nav_sp2'}",
                "{'_id':'sp3','fp_type':'speaker','name':'Cy','country':'UK','nav':'nav_sp2'}",
                "{'_id':'nav_speakers','type':'list_nav','title':'Speakers','decoration':'grouped','header_filter':true,"
                        + "'ds':{'type':'couch','selector':{'fp_type':'speaker'},'sort_by':'country'},"
                        + "'render_info':{'title':'{{name}}','section':'{{country}}'},"
                        + "'on':[{'type':'Tap','target':'prirero://openNav?{\\'_id\\':\\'{{nav}}\\'}'}]}",
                "{'_id':'nav_sp2','type':'list_nav','title':'Second','ds':{'type':'couch','selector':{'fp_type':'none'}}}");

        ListNavFragment list = open("nav_speakers", ListNavFragment.class);
        RecyclerView rows = list.getView().findViewById(R.id.list);
        waitUntil(() -> rows.getAdapter().getItemCount() == 3);
        View chips = list.getView().findViewById(R.id.header_filter_layout);
        assertEquals(View.VISIBLE, list.getView().findViewById(R.id.header_filters_container).getVisibility());
        // The first chip label comes from the filters.all translation key; sections follow in sort
        // order.
        assertEquals("[" + TrHelper.getInstance().find("filters.all") + ", UK, US]", texts(chips).toString());

        ((ViewGroup) chips).getChildAt(2).performClick();
        idle();
        // Only one speaker is from the US, so the list drops to a single row.
        assertEquals(1, rows.getAdapter().getItemCount());
        assertTrue(texts(rows).contains("Bob"));

        rows.getChildAt(0).performClick();
        // Any change of screen is awaited first, then the new screen's nav id is checked.
        waitUntil(() -> current() != list);
        assertEquals("nav_sp2", ((ListNavFragment) current()).getNavDoc().getId());
    }
}
