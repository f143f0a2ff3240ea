package com.prirero.android.adapters.recyclerviews;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prirero.android.R;
import com.prirero.android.models.navdoc.DecoratedNavDoc;
import com.prirero.android.ui.inflaters.rowinfo.BaseRowInfo;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import ca.barrenechea.widget.recyclerview.decoration.StickyHeaderAdapter;

/**
 * Rows of an indexed or grouped list: each row's section gives its sticky header, and the list
 * can be narrowed to one section (the header chips).
 */
public class GroupedListRecyclerAdapter extends FilterableListRecyclerAdapter<BaseRowInfo>
        implements StickyHeaderAdapter<GroupedListRecyclerAdapter.HeaderViewHolder> {

    private String headerFilter;

    public GroupedListRecyclerAdapter(DecoratedNavDoc navDoc) {
        super(navDoc);
    }

    /** The sections of all rows, in the order they first appear. */
    public Set<String> getSections() {
        Set<String> sections = new LinkedHashSet<>();
        for (BaseRowInfo row : initialValues) {
            if (row.section != null) {
                sections.add(row.section);
            }
        }
        return sections;
    }

    public void filterByHeader(String header) {
        headerFilter = header;
        applyFilters();
    }

    public void resetFilterByHeader() {
        headerFilter = null;
        applyFilters();
    }

    @Override
    protected boolean matches(BaseRowInfo row) {
        return super.matches(row) && (headerFilter == null || headerFilter.equals(row.section));
    }

    @Override
    public long getHeaderId(int position) {
        String section = items.get(position).section;
        return section == null ? -1 : new ArrayList<>(getSections()).indexOf(section);
    }

    @Override
    public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        return new HeaderViewHolder((TextView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_list_nav_group, parent, false));
    }

    @Override
    public void onBindHeaderViewHolder(HeaderViewHolder viewholder, int position) {
        viewholder.title.setText(items.get(position).section);
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        HeaderViewHolder(TextView title) {
            super(title);
            this.title = title;
        }
    }
}
