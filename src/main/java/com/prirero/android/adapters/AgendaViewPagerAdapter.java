package com.prirero.android.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.prirero.android.fragments.agenda.AgendaDayFragment;
import com.prirero.android.fragments.agenda.AgendaProvider;

/**
 * One page per enabled agenda day. Page i shows calendar day calendarIndices[i]. Pages are
 * rebuilt after each change (narrowing by search or filters, or new days).
 */
public class AgendaViewPagerAdapter extends FragmentStatePagerAdapter {

    private final AgendaProvider agendaProvider;

    public AgendaViewPagerAdapter(FragmentManager fragmentManager, AgendaProvider agendaProvider) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.agendaProvider = agendaProvider;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return AgendaDayFragment.newInstance(agendaProvider.getCalendarIndices().get(position));
    }

    @Override
    public int getCount() {
        return agendaProvider.getNumberOfDays();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    /** The days are known (again): the pages are rebuilt. */
    public void onNavReady() {
        notifyDataSetChanged();
    }
}
