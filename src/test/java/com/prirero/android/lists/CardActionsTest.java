/*
 * Checks that a card's action element runs the app script named by its path with its params: the
 * script source is put into the script registry before the feed opens, and the toast it raises
 * shows that params.id reached it.
 */
package com.prirero.android.lists;

import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.prirero.android.R;
import com.prirero.android.fragments.BlocksListNavFragment;
import com.prirero.android.models.AppScripts;

import org.junit.Test;

import java.util.ArrayList;

/**
 * I3: a card's action runs its app script (the runscript action link) with its params.
 */
public class CardActionsTest extends EventScreenTest {

    @Test
    public void aCardActionRunsItsScript() throws Exception {
        // Registering the source under js/like lets the action's path resolve to it; the script
        // builds its toast text from params.id.
        AppScripts.INSTANCE.getSources().put("js/like", "event.ui.toast('liked ' + params.id)");
        putDocs("{'_id':'b1','fp_type':'card','type':'card','content':{'title':'First post'},"
                        + "'elements':[{'type':'actions','left_actions':[{'type':'label','label':'Like','path':'js/like','params':{'id':'b1'}}]}]}",
                "{'_id':'nav_feed','type':'blocks_list_nav','title':'Feed','ds':{'type':'couch','selector':{'fp_type':'card'}}}");
        BlocksListNavFragment feed = open("nav_feed", BlocksListNavFragment.class);
        RecyclerView cards = feed.getView().findViewById(R.id.list);
        waitUntil(() -> cards.getChildCount() == 1);

        ArrayList<View> like = new ArrayList<>();
        // findViewsWithText collects the views inside the only card whose text matches the
        // action's label.
        cards.getChildAt(0).findViewsWithText(like, "Like", View.FIND_VIEWS_WITH_TEXT);
        like.get(0).performClick();

        // A toast reading liked b1 shows that the script ran with the action's params.
        waitUntil(() -> "liked b1".equals(getTextOfLatestToast()));
    }
}
