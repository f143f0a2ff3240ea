/*
 * Contract the agenda pager uses to reach its host: load rows for a calendar day, map pages to
 * enabled days, choose empty-state content and read the last search or filter change time.
 */
package com.prirero.android.fragments.agenda;

import com.prirero.android.models.agenda.BaseAgendaRowInfo;
import com.prirero.android.models.ds.TypedSourceConsumer;
import com.prirero.android.models.navdoc.AgendaNavDoc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface AgendaProvider {

    /**
     * Results reach the consumer asynchronously through the loader.
     */
    void getAgendaRows(int day,
                       Map<String, Object> page,
                       TypedSourceConsumer<List<BaseAgendaRowInfo>> consumer);

    ArrayList<Integer> getCalendarIndices();

    AgendaNavDoc.EmptyStateData getEmptyStateData();

    long getLastNarrowingTimestamp();

    int getNumberOfDays();
}
