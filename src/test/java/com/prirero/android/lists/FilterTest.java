package com.prirero.android.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ExpandableListView;

import androidx.recyclerview.widget.RecyclerView;

import com.prirero.android.R;
import com.prirero.android.fragments.FilterFragment;
import com.prirero.android.fragments.ListNavFragment;

import org.junit.Test;

/**
 * H3: the filter icon opens the filters screen with the choices built from all rows; a checked
 * choice saved with Done narrows the list. The icon of a list with no rows opens them as well.
 */
public class FilterTest extends EventScreenTest {

    @Test
    public void aChoiceSavedWithDoneNarrowsTheList() throws Exception {
        putDocs("{'_id':'sp1','fp_type':'speaker','name':'Ada','country':'UK'}",
                "{'_id':'sp2','fp_type':'speaker','name':'Bob','country':'US'}",
                "{'_id':'sp3','fp_type':'speaker','name':'Cy','country':'UK'}",
                "{'_id':'nav_speakers','type':'list_nav','title':'Speakers',"
                        + "'ds':{'type':'couch','selector':{'fp_type':'speaker'},'sort_by':'name'},"
                        + "'render_info':{'title':'{{name}}'},"
                        + "'filter_settings':[{'title':'Country','choice':'{{country}}'}]}");
        ListNavFragment list = open("nav_speakers", ListNavFragment.class);
        waitUntil(() -> ((RecyclerView) list.getView().findViewById(R.id.list)).getAdapter().getItemCount() == 3);

        menu(list).performIdentifierAction(R.id.menu_filtering_trigger, 0);
        waitUntil(() -> current() instanceof FilterFragment && current().getView() != null);
        FilterFragment filters = (FilterFragment) current();
        ExpandableListView choices = filters.getView().findViewById(R.id.filters_list);
        assertEquals(2, choices.getExpandableListAdapter().getChildrenCount(0));
        choices.performItemClick(null, 2, 1); // group 0 at 0, "UK" at 1, "US" at 2
        menu(filters).performIdentifierAction(R.id.menu_done, 0);

        waitUntil(() -> current() instanceof ListNavFragment && current().getView() != null);
        RecyclerView rows = current().getView().findViewById(R.id.list);
        waitUntil(() -> rows.getAdapter().getItemCount() == 1);
        assertTrue(texts(rows).contains("Bob"));

        // the icon of a list with no rows, whose filters were never built, opens them too
        putDocs("{'_id':'nav_none','type':'list_nav','title':'None',"
                + "'ds':{'type':'couch','selector':{'fp_type':'nothing'}},"
                + "'render_info':{'title':'{{name}}'},"
                + "'filter_settings':[{'title':'Country','choice':'{{country}}'}]}");
        ListNavFragment none = open("nav_none", ListNavFragment.class);
        menu(none).performIdentifierAction(R.id.menu_filtering_trigger, 0);
        waitUntil(() -> current() instanceof FilterFragment && current().getView() != null);
    }
}
