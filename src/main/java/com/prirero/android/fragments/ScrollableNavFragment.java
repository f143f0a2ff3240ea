package com.prirero.android.fragments;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.prirero.android.models.navdoc.NavDoc;
import com.prirero.android.ui.views.NavFragmentView;

/**
 * A nav fragment whose content is a scrolling list.
 */
public abstract class ScrollableNavFragment<ND extends NavDoc, V extends NavFragmentView> extends NavFragment<ND, V> {

    @NonNull
    protected abstract RecyclerView getRecyclerView();
}
