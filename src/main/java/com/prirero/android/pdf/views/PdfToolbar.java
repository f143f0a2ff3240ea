package com.prirero.android.pdf.views;

import android.view.LayoutInflater;
import android.view.View;

/**
 * The action-bar buttons of a PDF screen. Every button starts hidden; the screen shows those its
 * nav doc enables.
 */
public interface PdfToolbar {

    View getView(LayoutInflater inflater);

    void showEdit();

    void hideEdit();

    void showGrid();

    void hideGrid();

    void showQnA();

    void hideQnA();

    void showSearch();

    void hideSearch();

    void showSharing();

    void hideSharing();

    void showVoting();

    void hideVoting();

    interface PdfToolbarCallback {
        void onEditClicked();

        void onGridClicked();

        void onQnAClicked();

        void onSearchClicked();

        void onShareClicked();

        void onVotingClicked();
    }
}
