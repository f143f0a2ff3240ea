package com.prirero.android.ui.views;

import android.view.View;

import com.prirero.android.fragments.FilterableNavFragment;
import com.prirero.android.models.FiltersDocument;
import com.prirero.android.models.navdoc.SearchableAndFilterableNavDoc;

/**
 * The view of a screen whose rows can be narrowed by a filters document.
 */
public abstract class FilterableFragmentView<ND extends SearchableAndFilterableNavDoc, F extends FilterableNavFragment>
        extends NavFragmentView<ND, F> {

    protected FilterableFragmentView(F fragment, ND navDoc, View containerView) {
        super(fragment, navDoc, containerView);
    }

    /** Shows only the rows that pass the document's selected choices. */
    public abstract void filter(FiltersDocument filtersDocument);
}
