/*
 * Checks that a blocks list screen, loaded from a card selector, picks up a broadcast notice and
 * inserts the block it carries. The nav doc's reload_triggers name the notice, and the notice goes
 * out as a local broadcast whose action is the in-app notification prefix plus that name, with a
 * data map naming the target nav and the block. One intent and one map are sent twice: first with
 * no add_to, where the new card is expected at position 0, then with add_to set to bottom while a
 * search has narrowed the list to one card.
 */
package com.prirero.android.lists;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.appcompat.widget.SearchView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.R;
import com.prirero.android.appreload.intents.InAppNotificationIntent;
import com.prirero.android.fragments.BlocksListNavFragment;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

/**
 * I1: the blocks list shows its cards and a "blocks:insert" notice adds a card on top, or one at
 * the bottom of a search result.
 */
public class BlocksListNavTest extends EventScreenTest {

    @Test
    public void cardsShowAndANoticeInsertsOneOnTop() throws Exception {
        // The searchable flag gives the toolbar the search item used later, and the reload trigger
        // ties this list to the blocks:insert notice.
        putDocs("{'_id':'b1','fp_type':'card','type':'card','content':{'title':'First post'}}",
                "{'_id':'nav_feed','type':'blocks_list_nav','title':'Feed','searchable':true,"
                        + "'ds':{'type':'couch','selector':{'fp_type':'card'},'reload_triggers':{'notices':['blocks:insert']}}}");
        BlocksListNavFragment feed = open("nav_feed", BlocksListNavFragment.class);
        RecyclerView cards = feed.getView().findViewById(R.id.list);
        waitUntil(() -> cards.getAdapter().getItemCount() == 1);

        // A mutable HashMap wraps the immutable Map.of so that add_to and a new block can be put
        // into it for the second notice.
        HashMap<String, Object> data = new HashMap<>(Map.of("target", "nav_feed",
                "block", Map.of("_id", "b2", "type", "card", "content", Map.of("title", "Breaking"))));
        Intent notice = new Intent(InAppNotificationIntent.ACTION_PREFIX + "blocks:insert").putExtra("data", data);
        LocalBroadcastManager.getInstance(PrireRoApplication.getInstance()).sendBroadcast(notice);

        waitUntil(() -> cards.getAdapter().getItemCount() == 2);
        // Waiting on the child count as well as the adapter count makes sure the new row is laid
        // out before its texts are read.
        waitUntil(() -> cards.getChildCount() == 2);
        // The first laid-out card is the inserted one, so a notice with no add_to puts its card on
        // top.
        assertEquals("Breaking", texts(cards.getChildAt(0)).get(0));

        // one at the bottom while a shorter search result is shown
        ((SearchView) menu(feed).findItem(R.id.menu_search).getActionView()).setQuery("b1", true);
        // The query b1 leaves one of the two cards, so the bottom insert should bring the count to
        // two, not three.
        waitUntil(() -> cards.getAdapter().getItemCount() == 1);
        data.put("add_to", "bottom");
        data.put("block", Map.of("_id", "b3", "type", "card", "content", Map.of("title", "Third")));
        // putExtra replaces the data extra on the same intent, which now carries add_to and the
        // third block.
        LocalBroadcastManager.getInstance(PrireRoApplication.getInstance()).sendBroadcast(notice.putExtra("data", data));

        waitUntil(() -> cards.getAdapter().getItemCount() == 2);
    }
}
