/*
 * Holds the filters screen's ExpandableListView and loading ProgressBar, each looked up once from
 * the root, and passes the adapter, click listeners and checked-id queries on to the list. It
 * keeps no state of its own; callers own the adapter and decide when the spinner shows.
 */
package com.prirero.android.ui.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;

import com.prirero.android.R;
import com.prirero.android.ui.elements.FilterExpandableAdapter;

/**
 * The filters screen: an expandable list of filters and their choices, and a spinner shown while
 * the choices are saved.
 */
public class FilterFragmentView {

    private final ExpandableListView filtersList;
    private final ProgressBar spinner;

    public FilterFragmentView(ViewGroup root) {
        filtersList = root.findViewById(R.id.filters_list);
        spinner = root.findViewById(R.id.loading_progressBar);
    }

    public void showSpinner() {
        // Toggled between VISIBLE and GONE, so a hidden spinner takes no space.
        spinner.setVisibility(View.VISIBLE);
    }

    public void hideSpinner() {
        spinner.setVisibility(View.GONE);
    }

    public void setAdapter(FilterExpandableAdapter adapter) {
        filtersList.setAdapter(adapter);
    }

    public void setOnChildClickListener(ExpandableListView.OnChildClickListener listener) {
        filtersList.setOnChildClickListener(listener);
    }

    public void setOnGroupClickListener(ExpandableListView.OnGroupClickListener listener) {
        filtersList.setOnGroupClickListener(listener);
    }

    public long[] getCheckedItemIds() {
        // The list reports checked ids only when it has a choice mode and the adapter has stable
        // ids; otherwise the array is empty.
        return filtersList.getCheckedItemIds();
    }

    public ExpandableListView getExpandableListView() {
        // Gives callers the list itself for calls not wrapped here.
        return filtersList;
    }
}
