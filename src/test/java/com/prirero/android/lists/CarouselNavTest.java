/*
 * Checks a carousel screen that pages slide documents sorted by order and whose last page, when
 * its image is tapped, runs the nav's LastPageTap event. That event's target is an openNav link to
 * the list nav stored alongside, so the test passes once that list screen becomes current.
 */
package com.prirero.android.lists;

import static org.junit.Assert.assertEquals;

import androidx.viewpager.widget.ViewPager;

import com.prirero.android.R;
import com.prirero.android.fragments.CarouselNavFragment;
import com.prirero.android.fragments.CarouselPageFragment;
import com.prirero.android.fragments.ListNavFragment;

import org.junit.Test;

/**
 * H6: the carousel pages its slides with their captions; tapping the last page's image runs the
 * LastPageTap events.
 */
public class CarouselNavTest extends EventScreenTest {

    @Test
    public void theLastPagesImageRunsLastPageTap() throws Exception {
        // The first doc is the list the LastPageTap target opens; its selector matches no rows.
        putDocs("{'_id':'nav_next','type':'list_nav','title':'Next','ds':{'type':'couch','selector':{'fp_type':'none'}}}",
                "{'_id':'slide1','fp_type':'slide','order':1,'title':'Welcome','caption_bottom':'Swipe','img':'http://localhost/1.png'}",
                "{'_id':'slide2','fp_type':'slide','order':2,'title':'Enjoy','img':'http://localhost/2.png'}",
                "{'_id':'nav_intro','type':'carousel_nav','title':'Intro','ds':{'type':'couch','selector':{'fp_type':'slide'},'sort_by':'order'},"
                        + "'on':[{'type':'LastPageTap','target':'prirero://openNav?{\\'_id\\':\\'nav_next\\'}'}]}");
        CarouselNavFragment carousel = open("nav_intro", CarouselNavFragment.class);
        ViewPager pager = carousel.getView().findViewById(R.id.pager);
        waitUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
        // Only the first slide has a bottom caption, so its page shows the title followed by the
        // caption.
        assertEquals("[Welcome, Swipe]", texts(pager.getChildAt(0)).toString());

        // Turning the page without smooth scroll and then idling lets the pager create and lay out
        // the second page's fragment.
        pager.setCurrentItem(1, false);
        idle();
        // The last page is picked out by its title text among the carousel's child fragments, not
        // by position.
        CarouselPageFragment last = (CarouselPageFragment) carousel.getChildFragmentManager().getFragments().stream()
                .filter(page -> texts(page.getView()).contains("Enjoy")).findFirst().get();
        last.getView().findViewById(R.id.image).performClick();
        waitUntil(() -> current() instanceof ListNavFragment);
        assertEquals("nav_next", ((ListNavFragment) current()).getNavDoc().getId());
    }
}
