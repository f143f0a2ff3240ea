/*
 * Checks that a blocks screen renders form documents as blocks in the order of their order field,
 * then drives the select block: a click opens a bottom sheet dialog listing the block's items, and
 * picking one writes its title into the block and its id into the block's input value. The meeting
 * block is checked only for its title and location texts.
 */
package com.prirero.android.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.prirero.android.R;
import com.prirero.android.fragments.BlocksNavFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * I2: the blocks screen builds its form blocks; a choice picked in the select block's list becomes
 * the block's input value, and the meeting block shows its meeting.
 */
public class BlocksNavTest extends EventScreenTest {

    @Test
    public void aPickedChoiceBecomesTheBlockInput() throws Exception {
        // sort_by order puts the select block first and the meeting block second, which the child
        // indexes below rely on.
        putDocs("{'_id':'f1','fp_type':'form','order':1,'type':'select','input_key':'room','content':{'placeholder':'Pick a room',"
                        + "'list_title':'Rooms','items':[{'id':'r1','title':'Room 1'},{'id':'r2','title':'Room 2'}]}}",
                "{'_id':'f2','fp_type':'form','order':2,'type':'meeting','content':{'title':'Project sync','location':'Room 2','status':'yes'}}",
                "{'_id':'nav_form','type':'blocks_nav','title':'Book',"
                        + "'ds':{'type':'couch','selector':{'fp_type':'form'},'sort_by':'order'}}");
        BlocksNavFragment form = open("nav_form", BlocksNavFragment.class);
        ViewGroup blocks = form.getView().findViewById(R.id.blocks_container);
        waitUntil(() -> blocks.getChildCount() == 2);
        // Before any pick, the select block shows only its placeholder text.
        assertEquals("[Pick a room]", texts(blocks.getChildAt(0)).toString());
        assertTrue(texts(blocks.getChildAt(1)).containsAll(java.util.List.of("Project sync", "Room 2")));

        blocks.getChildAt(0).performClick();
        // ShadowDialog returns the most recently created dialog; waiting until it is a showing
        // BottomSheetDialog means the item list exists.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog && ShadowDialog.getLatestDialog().isShowing());
        RecyclerView items = ShadowDialog.getLatestDialog().findViewById(R.id.selectableBlockListRecyclerView);
        waitUntil(() -> items.getChildCount() == 2);
        // The item at index 1 is Room 2, whose id is r2.
        items.getChildAt(1).performClick();

        assertEquals("[Room 2]", texts(blocks.getChildAt(0)).toString());
        // blockCreators index 0 belongs to the first block, the select one, so its input value is
        // the picked item's id.
        assertEquals("r2", form.blockCreators.get(0).getBlockInputValue());
    }
}
