package com.prirero.android.lists;

import androidx.viewpager.widget.ViewPager;

import com.prirero.android.R;
import com.prirero.android.fragments.agenda.AgendaNavFragment;

import org.junit.Test;

/**
 * The sample event's agenda (its Agenda tab) has a calendar: it pages its two days.
 */
public class SampleAgendaTest extends EventScreenTest {

    @Test
    public void theAgendaTabPagesTheSampleDays() {
        AgendaNavFragment agenda = open("nav_agenda", AgendaNavFragment.class);
        ViewPager pager = agenda.getView().findViewById(R.id.sessions_pager);
        waitUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
    }
}
