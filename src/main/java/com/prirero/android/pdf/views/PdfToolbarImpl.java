/*
 * getView inflates the pdf_toolbar layout, keeps a reference to each of its six buttons and routes
 * each click to the matching callback method. The show and hide methods then change the visibility
 * of those stored buttons. Before getView runs the fields are null, so show and hide have no
 * effect. A later getView call rebinds every field to the newly inflated view.
 */
package com.prirero.android.pdf.views;

import android.view.LayoutInflater;
import android.view.View;

import com.prirero.android.R;

/**
 * PdfToolbar drawn from the pdf_toolbar layout; each button reports its click to the callback.
 */
public class PdfToolbarImpl implements PdfToolbar {

    private final PdfToolbarCallback callback;
    /**
     * All null until getView has run.
     */
    private View edit, grid, qna, search, share, voting;

    public PdfToolbarImpl(PdfToolbarCallback callback) {
        this.callback = callback;
    }

    @Override
    public View getView(LayoutInflater inflater) {
        // Inflated without a parent; the caller decides where the returned view is attached.
        final View view = inflater.inflate(R.layout.pdf_toolbar, null);
        edit = bind(view, R.id.pdf_toolbar_edit, v -> callback.onEditClicked());
        grid = bind(view, R.id.pdf_toolbar_grid, v -> callback.onGridClicked());
        qna = bind(view, R.id.pdf_toolbar_qna, v -> callback.onQnAClicked());
        search = bind(view, R.id.pdf_toolbar_search, v -> callback.onSearchClicked());
        share = bind(view, R.id.pdf_toolbar_share, v -> callback.onShareClicked());
        voting = bind(view, R.id.pdf_toolbar_voting, v -> callback.onVotingClicked());
        return view;
    }

    private static View bind(View toolbar, int id, View.OnClickListener listener) {
        // Each id must exist in the layout, because the result is used without a null check.
        final View button = toolbar.findViewById(id);
        button.setOnClickListener(listener);
        return button;
    }

    private static void setShown(View button, boolean shown) {
        // GONE rather than INVISIBLE, so hidden buttons take no space and the remaining ones close
        // up. The null check makes calls before getView harmless.
        if (button != null) button.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showEdit() {
        setShown(edit, true);
    }

    @Override
    public void hideEdit() {
        setShown(edit, false);
    }

    @Override
    public void showGrid() {
        setShown(grid, true);
    }

    @Override
    public void hideGrid() {
        setShown(grid, false);
    }

    @Override
    public void showQnA() {
        setShown(qna, true);
    }

    @Override
    public void hideQnA() {
        setShown(qna, false);
    }

    @Override
    public void showSearch() {
        setShown(search, true);
    }

    @Override
    public void hideSearch() {
        setShown(search, false);
    }

    @Override
    public void showSharing() {
        setShown(share, true);
    }

    @Override
    public void hideSharing() {
        setShown(share, false);
    }

    @Override
    public void showVoting() {
        setShown(voting, true);
    }

    @Override
    public void hideVoting() {
        setShown(voting, false);
    }
}
