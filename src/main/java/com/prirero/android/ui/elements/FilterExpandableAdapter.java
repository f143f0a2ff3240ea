/*
 * Adapts a filter list to an expandable list: each filter is a group and each choice name a
 * checkable child. The checked state lives in a private list of child positions per group,
 * index-aligned with the filters. setClicked toggles one position and clear empties them all, both
 * refreshing the list. getCheckedPositions hands out a deep copy, so callers cannot change the
 * adapter's state.
 */
package com.prirero.android.ui.elements;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.prirero.android.R;
import com.prirero.android.models.Filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters as groups and their choices as checkable children. The checked positions are kept per
 * filter, in the form a filters document stores them.
 */
public class FilterExpandableAdapter extends BaseExpandableListAdapter {

    private final Context context;
    private final List<Filter> filters;
    /**
     * One list per filter, built in the constructor and never resized, so a group index past the
     * original filter count would throw here.
     */
    private final ArrayList<ArrayList<Integer>> checkedPositions = new ArrayList<>();

    public FilterExpandableAdapter(Context context, List<Filter> filters, ArrayList<ArrayList<Integer>> checked) {
        this.context = context;
        this.filters = filters;
        for (int i = 0; i < filters.size(); i++) {
            // Each given list is copied, and a missing, short or null entry yields an empty list:
            // e.g. three filters with checked [[0,2]] give [[0,2],[],[]].
            checkedPositions.add(checked != null && i < checked.size() && checked.get(i) != null
                    ? new ArrayList<>(checked.get(i)) : new ArrayList<>());
        }
    }

    /** Unchecks every choice. */
    public void clear() {
        for (List<Integer> positions : checkedPositions) {
            positions.clear();
        }
        notifyDataSetChanged();
    }

    public ArrayList<ArrayList<Integer>> getCheckedPositions() {
        ArrayList<ArrayList<Integer>> copy = new ArrayList<>();
        for (ArrayList<Integer> positions : checkedPositions) {
            copy.add(new ArrayList<>(positions));
        }
        return copy;
    }

    /** Toggles a choice. */
    public void setClicked(int groupPosition, int childPosition) {
        List<Integer> positions = checkedPositions.get(groupPosition);
        // Integer.valueOf makes remove look up the value rather than the index. remove returns
        // false when the position was unchecked, and the position is then added instead.
        if (!positions.remove(Integer.valueOf(childPosition))) {
            // Newly checked positions go at the end, so the stored order is the order of checking,
            // not the order of the choices.
            positions.add(childPosition);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return filters.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return filters.get(groupPosition).getChoicesName().size();
    }

    @Override
    public Filter getGroup(int groupPosition) {
        return filters.get(groupPosition);
    }

    @Override
    public String getChild(int groupPosition, int childPosition) {
        return filters.get(groupPosition).getChoicesName().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they stay stable only while filters and choices keep their
        // order.
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.row_filter_group, parent, false));
        view.setText(getGroup(groupPosition).getTitle());
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        CheckedTextView view = (CheckedTextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.row_filter_choice, parent, false));
        view.setText(getChild(groupPosition, childPosition));
        view.setChecked(checkedPositions.get(groupPosition).contains(childPosition));
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
