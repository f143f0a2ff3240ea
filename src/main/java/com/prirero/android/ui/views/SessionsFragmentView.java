/*
 * The sessions screen view does no filtering itself. filter sends the filters document in a local
 * broadcast on FILTER_RECEIVER, so only receivers in this process get it. The view adds no views
 * of its own and uses the plain base view holder and the base theming.
 */
package com.prirero.android.ui.views;

import android.content.Intent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.fragments.SessionsListFragment;
import com.prirero.android.fragments.SessionsNavFragment;
import com.prirero.android.models.FiltersDocument;
import com.prirero.android.models.navdoc.SessionsNavDoc;

/**
 * The sessions screen around its sessions list; filtering is handed to the list by broadcast.
 */
public class SessionsFragmentView extends FilterableFragmentView<SessionsNavDoc, SessionsNavFragment> {

    private final NavFragmentViewHolder viewHolder;

    public SessionsFragmentView(SessionsNavFragment fragment, SessionsNavDoc navDoc, View containerView) {
        super(fragment, navDoc, containerView);
        viewHolder = new NavFragmentViewHolder(containerView);
    }

    @Override
    public void filter(FiltersDocument filtersDocument) {
        // Sends through the application instance, so sending works whether or not the fragment is
        // still attached. The document travels under the extra key "filter", and a receiver must
        // read it back with the same key.
        LocalBroadcastManager.getInstance(PrireRoApplication.getInstance()).sendBroadcast(
                new Intent(SessionsListFragment.FILTER_RECEIVER).putExtra("filter", filtersDocument));
    }

    @Override
    public void setupViews() {
        themeViews();
    }

    @Override
    public NavFragmentViewHolder getViewHolder() {
        return viewHolder;
    }
}
