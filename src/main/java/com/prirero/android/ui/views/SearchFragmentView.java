/*
 * Shows the search results in a RecyclerView whose adapter is built from a nav doc, and a tap on a
 * row hands that row's raw data to the nav fragment to run its events. getAdapter returns null
 * until the fragment calls setAdapter. The view holder finds the list and exposes the base
 * holder's loading bar.
 */
package com.prirero.android.ui.views;

import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirero.android.R;
import com.prirero.android.adapters.recyclerviews.FilterableListRecyclerAdapter;
import com.prirero.android.fragments.SearchNavFragment;
import com.prirero.android.models.navdoc.RenderableNavDoc;
import com.prirero.android.ui.inflaters.rowinfo.BaseRowInfo;

/**
 * The search screen: the rows found, drawn with the nav doc's row templates; a tap runs the nav
 * doc's events with the row's values.
 */
public class SearchFragmentView extends NavFragmentView<RenderableNavDoc, SearchNavFragment> {

    private final SearchViewHolder viewHolder;
    private FilterableListRecyclerAdapter<BaseRowInfo> adapter;

    public SearchFragmentView(SearchNavFragment fragment, RenderableNavDoc navDoc, View containerView) {
        super(fragment, navDoc, containerView);
        viewHolder = new SearchViewHolder(containerView);
    }

    /**
     * Builds a new adapter on each call and wires the list to it with a vertical linear layout and
     * with divider lines that match that layout's orientation.
     */
    public void setAdapter(RenderableNavDoc navDoc) {
        adapter = new FilterableListRecyclerAdapter<>(navDoc);
        // getNavFragment is called inside the listener, so it runs only when a row is tapped.
        adapter.setOnItemClickListener(row -> getNavFragment().executeEvents(row.rawData));
        LinearLayoutManager layoutManager = new LinearLayoutManager(viewHolder.recyclerView.getContext());
        viewHolder.recyclerView.setLayoutManager(layoutManager);
        viewHolder.recyclerView.addItemDecoration(new DividerItemDecoration(viewHolder.recyclerView.getContext(), layoutManager.getOrientation()));
        viewHolder.recyclerView.setAdapter(adapter);
    }

    public FilterableListRecyclerAdapter<BaseRowInfo> getAdapter() {
        return adapter;
    }

    @Override
    public void setupViews() {
        themeViews();
    }

    @Override
    public SearchViewHolder getViewHolder() {
        return viewHolder;
    }

    public static class SearchViewHolder extends NavFragmentViewHolder {
        final RecyclerView recyclerView;

        SearchViewHolder(View view) {
            super(view);
            recyclerView = view.findViewById(R.id.list);
        }

        /**
         * Hands out the base holder's loading bar, so callers outside the package can show or hide
         * it.
         */
        public ProgressBar getSpinner() {
            return loadingProgressBar;
        }
    }
}
