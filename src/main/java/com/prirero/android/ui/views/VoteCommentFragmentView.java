/*
 * Hosts a vote fragment and a comment fragment as child fragments in two containers, and switches
 * which container is visible. The nav fragment decides when to swap in a new vote, add the comment
 * fragment or change panes. This view only runs the fragment transactions and the visibility
 * changes. Theming runs in the constructor and adds the toolbar to the base theming.
 */
package com.prirero.android.ui.views;

import android.view.View;

import com.prirero.android.R;
import com.prirero.android.fragments.CommentFragment;
import com.prirero.android.fragments.VoteCommentNavFragment;
import com.prirero.android.fragments.VoteFragment;
import com.prirero.android.models.navdoc.VoteCommentNavDoc;

/**
 * Holds the vote pane and the comment pane of an interactive session; one of them is shown at a
 * time, none until the session is loaded.
 */
public class VoteCommentFragmentView extends NavFragmentView<VoteCommentNavDoc, VoteCommentNavFragment> {

    private final VoteCommentViewHolder viewHolder;

    public VoteCommentFragmentView(VoteCommentNavFragment fragment, VoteCommentNavDoc navDoc, View containerView) {
        super(fragment, navDoc, containerView);
        viewHolder = new VoteCommentViewHolder(containerView);
        // Runs only after viewHolder is assigned, so theming that reaches the holder through
        // getViewHolder finds it set.
        setupViews();
    }

    @Override
    public VoteCommentViewHolder getViewHolder() {
        return viewHolder;
    }

    @Override
    public void setupViews() {
        themeViews();
    }

    @Override
    protected void themeViews() {
        super.themeViews();
        // Runs after the base theming, so the toolbar styling is applied last.
        themeToolBar();
    }

    /**
     * Shows the given vote in place of the previous one (a new question during live voting).
     */
    public void replaceVoteFragment(VoteFragment voteFragment) {
        // commitAllowingStateLoss lets the swap go through even after the host has saved its
        // state, where commit would throw. The swap may then be lost if the fragment is later
        // restored.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.vote_container, voteFragment)
                .commitAllowingStateLoss();
    }

    public void addCommentFragmentIfNecessary(CommentFragment commentFragment) {
        // Adds the comment fragment only when the container holds none, so calling this each time
        // the comment pane is needed keeps a single instance.
        if (getChildFragmentManager().findFragmentById(R.id.comment_container) == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.comment_container, commentFragment)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * The two show methods always leave exactly one container visible. Until either one runs, each
     * container keeps the visibility the layout gives it.
     */
    public void showVotingPane() {
        viewHolder.voteContainer.setVisibility(View.VISIBLE);
        viewHolder.commentContainer.setVisibility(View.GONE);
    }

    public void showCommentPane() {
        viewHolder.commentContainer.setVisibility(View.VISIBLE);
        viewHolder.voteContainer.setVisibility(View.GONE);
    }

    public boolean isVoteShown() {
        return viewHolder.voteContainer.getVisibility() == View.VISIBLE;
    }

    public boolean isCommentShown() {
        return viewHolder.commentContainer.getVisibility() == View.VISIBLE;
    }

    public static class VoteCommentViewHolder extends NavFragmentViewHolder {
        final View voteContainer;
        final View commentContainer;

        VoteCommentViewHolder(View view) {
            super(view);
            voteContainer = view.findViewById(R.id.vote_container);
            commentContainer = view.findViewById(R.id.comment_container);
        }
    }
}
