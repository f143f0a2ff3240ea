package com.prirero.android.lists;

import static org.junit.Assert.assertEquals;

import androidx.viewpager.widget.ViewPager;

import com.prirero.android.R;
import com.prirero.android.fragments.agenda.AgendaNavFragment;

import org.junit.Test;

import java.util.Collections;

/**
 * The sample event's agenda (its Agenda tab) has a calendar: it pages its two days, each with its
 * own sessions from the node.
 */
public class SampleAgendaTest extends EventScreenTest {

    @Test
    public void theAgendaTabPagesTheSampleDays() {
        AgendaNavFragment agenda = open("nav_agenda", AgendaNavFragment.class);
        ViewPager pager = agenda.getView().findViewById(R.id.sessions_pager);
        waitUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
        // Both day pages are loaded: each lists only its own day's sessions.
        waitUntil(() -> texts(pager).contains("Opening keynote") && texts(pager).contains("Closing"));
        assertEquals(1, Collections.frequency(texts(pager), "Opening keynote"));
        assertEquals(1, Collections.frequency(texts(pager), "Closing"));
    }
}
