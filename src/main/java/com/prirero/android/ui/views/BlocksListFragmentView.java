/*
 * Wraps a list screen's views: a RecyclerView, a swipe-to-refresh layout and an app bar, all
 * looked up once by BlocksListViewHolder. The fragment drives it: it supplies the adapter, which
 * is handed the fragment through setEndlessScroll before being attached, and a pull to refresh
 * calls the fragment's refreshPage. saveScroll and loadScroll keep one layout-manager state so a
 * position can be brought back after the list changes.
 */
package com.prirero.android.ui.views;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.prirero.android.R;
import com.prirero.android.adapters.recyclerviews.BlocksListRecyclerAdapter;
import com.prirero.android.fragments.BlocksListNavFragment;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.navdoc.BlocksListNavDoc;

/**
 * The blocks list: cards under a collapsing app bar, with pull to refresh and a "new content"
 * button floating over the list.
 */
public class BlocksListFragmentView extends NavFragmentView<BlocksListNavDoc, BlocksListNavFragment> {

    private final BlocksListViewHolder viewHolder;
    private Parcelable savedScroll;

    public BlocksListFragmentView(BlocksListNavFragment fragment, BlocksListNavDoc navDoc, ViewGroup containerView) {
        super(fragment, navDoc, containerView);
        viewHolder = new BlocksListViewHolder(containerView);
        // The layout manager is set once here, so later setAdapter calls reuse the same manager
        // and the scroll state it saves.
        viewHolder.recyclerView.setLayoutManager(new LinearLayoutManager(containerView.getContext()));
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return viewHolder.swipeRefreshLayout;
    }

    public void invalidateAdapterDecorations() {
        viewHolder.recyclerView.invalidateItemDecorations();
    }

    public void setAppBarExpanded(boolean expanded) {
        // false applies the change without animation.
        viewHolder.appBarLayout.setExpanded(expanded, false);
    }

    public void setAdapter(BlocksListRecyclerAdapter adapter) {
        // The adapter gets the fragment before it is attached to the list.
        adapter.setEndlessScroll(getNavFragment());
        viewHolder.recyclerView.setAdapter(adapter);
    }

    public void setAppBarOffsetListener(AppBarLayout.OnOffsetChangedListener listener) {
        viewHolder.appBarLayout.addOnOffsetChangedListener(listener);
    }

    /** Remembers the scroll position of the unsearched list. */
    public void saveScroll() {
        // Only one state is kept: a later save overwrites it, and loadScroll does not clear it, so
        // loading twice restores the same position twice.
        if (viewHolder.recyclerView.getLayoutManager() != null) {
            savedScroll = viewHolder.recyclerView.getLayoutManager().onSaveInstanceState();
        }
    }

    public void loadScroll() {
        if (savedScroll != null && viewHolder.recyclerView.getLayoutManager() != null) {
            viewHolder.recyclerView.getLayoutManager().onRestoreInstanceState(savedScroll);
        }
    }

    @Override
    public void setupViews() {
        // The listener looks up the fragment each time a refresh is pulled.
        viewHolder.swipeRefreshLayout.setOnRefreshListener(() -> getNavFragment().refreshPage());
    }

    @Override
    public void themeViews() {
        super.themeViews();
        themeToolBar();
        viewHolder.swipeRefreshLayout.setColorSchemeColors(Themer.getColorPrimary());
        Themer.themeRecyclerView("list", viewHolder.recyclerView, getNavThemeDirectives(), true);
    }

    @Override
    public BlocksListViewHolder getViewHolder() {
        return viewHolder;
    }

    /**
     * The refresh layout and app bar are package-private, while the list and the new-content text
     * view are public.
     */
    public static class BlocksListViewHolder extends NavFragmentViewHolder {
        public final RecyclerView recyclerView;
        public final TextView newBlocksTextView;
        final SwipeRefreshLayout swipeRefreshLayout;
        final AppBarLayout appBarLayout;

        BlocksListViewHolder(View view) {
            super(view);
            recyclerView = view.findViewById(R.id.list);
            newBlocksTextView = view.findViewById(R.id.new_blocks);
            swipeRefreshLayout = view.findViewById(R.id.swipe_refresh);
            appBarLayout = view.findViewById(R.id.app_bar);
        }
    }
}
