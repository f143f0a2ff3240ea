package com.prirero.android.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.prirero.android.R;
import com.prirero.android.fragments.agenda.AgendaFiltersFragment;
import com.prirero.android.fragments.agenda.AgendaNavFragment;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * I4: the agenda pages its enabled days under the day strip; picking a day turns the pager, and a
 * filter applied on the filters screen shows the applied-filters chip, which a clear all takes away
 * even when options are toggled after it and not applied; a closed filters screen leaves no
 * listener of its tag categories in the window. An agenda with no rows shows its empty
 * state.
 */
public class AgendaNavTest extends EventScreenTest {

    @Test
    public void dayStripTurnsThePagerAndAFilterShowsTheChip() throws Exception {
        putDocs("{'_id':'cal','fp_type':'calendar','days':[{'date':17,'day_of_week':'Thu','page':{'day':17}},"
                        + "{'date':18,'day_of_week':'Fri','enabled':false},{'date':19,'day_of_week':'Sat','page':{'day':19}}]}",
                "{'_id':'f_track','fp_type':'agenda_filter','field':'track','label':'Track','options':[{'value':'dev','label':'Developers'}]}",
                "{'_id':'f_room','fp_type':'agenda_filter','field':'room','label':'Room','mode':'Tags','options':[{'value':'a','label':'Hall A'}]}",
                "{'_id':'f_level','fp_type':'agenda_filter','field':'level','label':'Level','mode':'Tags','options':[{'value':'b','label':'Beginner'}]}",
                "{'_id':'a1','fp_type':'agenda_row','row_type':'session','title':'Keynote','start':1797498000,'end':1797501600}",
                "{'_id':'nav_agenda2','type':'agenda_nav','title':'Agenda','list_id':'main',"
                        + "'ds':{'type':'couch','selector':{'fp_type':'agenda_row'}},"
                        + "'calendar_ds':{'type':'couch','selector':{'fp_type':'calendar'}},"
                        + "'filters_ds':{'type':'couch','selector':{'fp_type':'agenda_filter'}}}");
        AgendaNavFragment agenda = open("nav_agenda2", AgendaNavFragment.class);
        ViewPager pager = agenda.getView().findViewById(R.id.sessions_pager);
        waitUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
        waitUntil(() -> texts(pager).contains("Keynote"));

        agenda.onDayPicked(2); // the strip's third day; the second is disabled
        idle();
        assertEquals(1, pager.getCurrentItem());

        menu(agenda).performIdentifierAction(R.id.menu_filtering_trigger, 0);
        waitUntil(() -> current() instanceof AgendaFiltersFragment && current().getView() != null);
        ViewGroup options = current().getView().findViewById(R.id.options);
        options.getChildAt(0).performClick();
        current().getView().findViewById(R.id.agenda_filters_apply).performClick();

        waitUntil(() -> current() instanceof AgendaNavFragment && current().getView() != null);
        waitUntil(() -> current().getView().findViewById(R.id.appliedFiltersChip).getVisibility() == View.VISIBLE);

        // options toggled after a clear all and left unapplied do not filter the agenda
        menu(current()).performIdentifierAction(R.id.menu_filtering_trigger, 0);
        waitUntil(() -> current() instanceof AgendaFiltersFragment && current().getView() != null);
        current().getView().findViewById(R.id.agenda_filters_clear_all).performClick();
        ((ViewGroup) current().getView().findViewById(R.id.options)).getChildAt(0).performClick();
        activity.getOnBackPressedDispatcher().onBackPressed();
        waitUntil(() -> current() instanceof AgendaNavFragment && current().getView() != null
                && current().getView().findViewById(R.id.appliedFiltersChip).getVisibility() != View.VISIBLE);
        // the closed filters screens' tag categories leave no layout listener in the window
        Object windowListeners = ReflectionHelpers.getField(
                activity.getWindow().getDecorView().getViewTreeObserver(), "mOnGlobalLayoutListeners");
        List<?> listeners = ReflectionHelpers.getField(windowListeners, "mData");
        assertTrue(listeners.stream().noneMatch(l -> l.getClass().getName().contains("AgendaFiltersFragment")));

        // an agenda with no rows shows its empty state, its icon left empty
        putDocs("{'_id':'nav_agenda_empty','type':'agenda_nav','title':'Empty','list_id':'empty',"
                + "'ds':{'type':'couch','selector':{'fp_type':'nothing'}},"
                + "'calendar_ds':{'type':'couch','selector':{'fp_type':'calendar'}},"
                + "'filters_ds':{'type':'couch','selector':{'fp_type':'nothing'}},"
                + "'no_content':{'icon':'','label':'Nothing yet'}}");
        AgendaNavFragment empty = open("nav_agenda_empty", AgendaNavFragment.class);
        waitUntil(() -> texts(empty.getView()).contains("Nothing yet"));
    }
}
