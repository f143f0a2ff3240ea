package com.prirero.android.lists;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.prirero.android.R;
import com.prirero.android.fragments.agenda.AgendaNavFragment;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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
        // Both day pages are loaded, each with its own day's sessions: six on Thursday, two on Friday.
        waitUntil(() -> rowCounts(pager).equals(List.of(6, 2)));
    }

    private static List<Integer> rowCounts(ViewPager pager) {
        List<Integer> counts = new ArrayList<>();
        for (int page = 0; page < pager.getChildCount(); page++) {
            RecyclerView list = pager.getChildAt(page).findViewById(R.id.list);
            if (list != null && list.getAdapter() != null) counts.add(list.getAdapter().getItemCount());
        }
        counts.sort(Collections.reverseOrder());
        return counts;
    }
}
