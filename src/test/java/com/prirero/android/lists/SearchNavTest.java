/*
 * Checks a search screen: submitting a query in its toolbar SearchView makes it load its speaker
 * data source with that text, and only the matching row is listed, rendered through its name
 * template.
 */
package com.prirero.android.lists;

import static org.junit.Assert.assertEquals;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.prirero.android.R;
import com.prirero.android.fragments.SearchNavFragment;

import org.junit.Test;

/**
 * H4: the search screen loads its data source with the submitted text and lists the rows found.
 */
public class SearchNavTest extends EventScreenTest {

    @Test
    public void aSubmittedSearchListsTheMatchingRows() throws Exception {
        putDocs("{'_id':'sp1','fp_type':'speaker','name':'Ada'}",
                "{'_id':'sp2','fp_type':'speaker','name':'Bob'}",
                "{'_id':'nav_search','type':'search_nav','title':'Search',"
                        + "'ds':{'type':'couch','selector':{'fp_type':'speaker'}},'render_info':{'title':'{{name}}'}}");
        SearchNavFragment search = open("nav_search", SearchNavFragment.class);

        // The search item is waited for before use, since the screen can show before its toolbar
        // menu is filled.
        waitUntil(() -> menu(search).findItem(R.id.menu_search) != null);
        ((SearchView) menu(search).findItem(R.id.menu_search).getActionView()).setQuery("bob", true);

        RecyclerView rows = search.getView().findViewById(R.id.list);
        // The lower-case query is expected to find the capitalised name; waiting for any row first
        // keeps the exact count check off an unfinished load.
        waitUntil(() -> rows.getAdapter().getItemCount() > 0);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("[Bob]", texts(rows).toString());
    }
}
