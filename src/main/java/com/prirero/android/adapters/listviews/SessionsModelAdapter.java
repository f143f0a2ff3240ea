/*
 * allRows holds every row for each filter run, while groups and children hold what is shown, with
 * children[i] being the session list of groups[i]. Callers set the filters document, search text
 * and template on getFilter() and then call filter(). performFiltering builds new group and child
 * lists on the filter's worker thread, and publishResults swaps both in on the UI thread,
 * refreshes the list and tells the listener whether nothing passed the filters, nothing matched
 * the search, or some rows remain. Group and child views both use row_list_item and differ only in
 * start padding.
 */
package com.prirero.android.adapters.listviews;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.prirero.android.R;
import com.prirero.android.adapters.recyclerviews.FilterableListRecyclerAdapter;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.models.FiltersDocument;
import com.prirero.android.models.navdoc.SessionsNavDoc;
import com.prirero.android.ui.inflaters.rowinfo.BaseRowInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Expandable list of sessions: groups are the rows, children the sessions of master rows. Its
 * filter narrows both by the filters document and the search text; a master row stays while one
 * of its sessions matches.
 */
public class SessionsModelAdapter extends BaseExpandableListAdapter {

    private final FilteringFinishedListener listener;
    private final Activity activity;
    private final SessionsNavDoc navDoc;
    /**
     * A copy of the given rows that is never changed afterwards; every filter run starts from it
     * rather than from the last result.
     */
    private final List<BaseRowInfo> allRows;
    private List<BaseRowInfo> groups;
    /**
     * Replaced only together with groups, so index i in both lists always belongs to the same row.
     */
    private List<List<BaseRowInfo>> children;
    private final SessionsFilter filter = new SessionsFilter();

    public SessionsModelAdapter(FilteringFinishedListener listener, Activity activity, SessionsNavDoc navDoc, List<BaseRowInfo> rows) {
        this.listener = listener;
        this.activity = activity;
        this.navDoc = navDoc;
        this.allRows = new ArrayList<>(rows);
        this.groups = new ArrayList<>(rows);
        this.children = new ArrayList<>();
        for (BaseRowInfo row : rows) {
            // Every row needs a non-null children list, because getChildrenCount and
            // performFiltering use it without a check.
            children.add(row.children);
        }
    }

    public SessionsFilter getFilter() {
        return filter;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return children.get(groupPosition).size();
    }

    @Override
    public BaseRowInfo getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public BaseRowInfo getChild(int groupPosition, int childPosition) {
        return children.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, in line with hasStableIds returning false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private View bindRow(BaseRowInfo row, View convertView, ViewGroup parent, int indent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(activity).inflate(R.layout.row_list_item, parent, false);
        // The start padding is set on every bind, including on a recycled view, so an indent never
        // carries over; top, end and bottom padding are kept.
        view.setPaddingRelative(indent, view.getPaddingTop(), view.getPaddingEnd(), view.getPaddingBottom());
        new FilterableListRecyclerAdapter.RowViewHolder(view).bind(row);
        return view;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // The start padding leaves room for the list's group indicator.
        return bindRow(getGroup(groupPosition), convertView, parent,
                (int) (32 * activity.getResources().getDisplayMetrics().density));
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Children sit further in than groups: at density 2, that is 96 px against 64 px.
        return bindRow(getChild(groupPosition, childPosition), convertView, parent,
                (int) (48 * activity.getResources().getDisplayMetrics().density));
    }

    /**
     * Filters with the stored filters document, search text and search template; the constraint
     * given to filter() is not read.
     */
    public class SessionsFilter extends android.widget.Filter {

        /**
         * A null filters document applies no filtering, and a null or empty search text applies no
         * search.
         */
        private FiltersDocument selectedFilters;
        private String searchText;
        private String searchTemplate;

        public void setSelectedFilters(FiltersDocument selectedFilters) {
            this.selectedFilters = selectedFilters;
        }

        public void setSearchText(String searchText) {
            this.searchText = searchText;
        }

        public void setSearchTemplate(String searchTemplate) {
            this.searchTemplate = searchTemplate;
        }

        private boolean matchesFilters(BaseRowInfo row) {
            return selectedFilters == null || selectedFilters.matches(navDoc, row.rawData);
        }

        private boolean matchesSearch(BaseRowInfo row) {
            if (TextUtils.isEmpty(searchText)) {
                return true;
            }
            // Both sides are lowercased in the default locale and the search text is trimmed, so
            // the search " Key " matches a row text of Keynote.
            String text = searchTemplate != null ? MustacheHelper.execute(searchTemplate, row.rawData) : row.searchText;
            return text != null && text.toLowerCase(Locale.getDefault()).contains(searchText.trim().toLowerCase(Locale.getDefault()));
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<BaseRowInfo> resultGroups = new ArrayList<>();
            List<List<BaseRowInfo>> resultChildren = new ArrayList<>();
            // Tracks the filters alone, without the search, so that an empty result can tell which
            // of the two removed everything.
            boolean anyPassesFilters = false;
            for (BaseRowInfo row : allRows) {
                List<BaseRowInfo> matchingChildren = new ArrayList<>();
                for (BaseRowInfo child : row.children) {
                    anyPassesFilters |= matchesFilters(child);
                    if (matchesFilters(child) && matchesSearch(child)) {
                        matchingChildren.add(child);
                    }
                }
                anyPassesFilters |= matchesFilters(row);
                // A group stays when any of its sessions matches, or when the row itself passes
                // both the filters and the search.
                if (!matchingChildren.isEmpty() || (matchesFilters(row) && matchesSearch(row))) {
                    resultGroups.add(row);
                    // A row kept for its own match but with no matching session shows all of its
                    // sessions, not none.
                    resultChildren.add(matchingChildren.isEmpty() ? row.children : matchingChildren);
                }
            }
            FilteringFinishedListener.FilterResult result = FilteringFinishedListener.FilterResult.SOME_MATCH;
            // If three rows pass the filters but none matches the search, the result is
            // NOTHING_MATCH_SEARCH; with no rows at all, the result stays SOME_MATCH.
            if (resultGroups.isEmpty() && !allRows.isEmpty()) {
                result = anyPassesFilters ? FilteringFinishedListener.FilterResult.NOTHING_MATCH_SEARCH
                        : FilteringFinishedListener.FilterResult.NOTHING_MATCH_FILTERS;
            }
            FilterResults results = new FilterResults();
            // publishResults unpacks the three values in this order.
            results.values = new Object[]{resultGroups, resultChildren, result};
            results.count = resultGroups.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            Object[] values = (Object[]) results.values;
            groups = (List<BaseRowInfo>) values[0];
            children = (List<List<BaseRowInfo>>) values[1];
            notifyDataSetChanged();
            // The listener may be null; the lists are still swapped and refreshed.
            if (listener != null) {
                listener.onFilteringFinished((FilteringFinishedListener.FilterResult) values[2]);
            }
        }
    }
}
