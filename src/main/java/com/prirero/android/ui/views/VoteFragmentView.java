/*
 * Builds the vote screen from the session's vote info map: a question text and one inflated button
 * per option, each button sending its integer value to the button callback. The callback can be
 * set after setupViews, because it is read at click time. The parent nav doc feeds both the theme
 * lookup and the translations. themeViews styles only the buttons that exist when it runs, so it
 * must run after setupViews.
 */
package com.prirero.android.ui.views;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.NavDirectionsType;
import com.prirero.android.R;
import com.prirero.android.fragments.VoteFragment;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.InteractiveSession;
import com.prirero.android.models.navdoc.VoteCommentNavDoc;

import java.util.List;
import java.util.Map;

/**
 * The vote of an interactive session: its question and one button per option ("votes.options",
 * each with a label and the value cast).
 */
public class VoteFragmentView extends CoreFragmentView {

    private final InteractiveSession interactiveSession;
    private final VoteViewHolder viewHolder;
    private VoteFragment.VoteButtonClickCallBack buttonCallBack;
    private VoteCommentNavDoc parentNavDoc;

    public VoteFragmentView(VoteFragment fragment, InteractiveSession interactiveSession, View view) {
        super(fragment, view);
        this.interactiveSession = interactiveSession;
        viewHolder = new VoteViewHolder(view);
    }

    @Override
    public VoteViewHolder getViewHolder() {
        return viewHolder;
    }

    public void setButtonCallBack(VoteFragment.VoteButtonClickCallBack buttonCallBack) {
        this.buttonCallBack = buttonCallBack;
    }

    public void setParentNavDoc(VoteCommentNavDoc parentNavDoc) {
        this.parentNavDoc = parentNavDoc;
    }

    @Override
    public void setupViews() {
        final Map<String, Object> voteInfo = interactiveSession.getVoteInfo();
        final Object question = voteInfo.get("question");
        // Falls back to the session title when the map has no question.
        viewHolder.question.setText(question != null ? String.valueOf(question) : interactiveSession.getTitle());

        // Clearing first lets setupViews run again without duplicating buttons. If options is
        // missing or is not a list, the early return leaves the container empty.
        viewHolder.options.removeAllViews();
        final Object options = voteInfo.get("options");
        if (!(options instanceof List)) return;
        for (Object option : (List<?>) options) {
            // Entries that are not maps are skipped without a button.
            if (!(option instanceof Map)) continue;
            final Map<?, ?> optionMap = (Map<?, ?>) option;
            final Button button = (Button) LayoutInflater.from(getView().getContext())
                    .inflate(R.layout.vote_option_button, viewHolder.options, false);
            button.setText(String.valueOf(optionMap.get("label")));
            // The value is parsed here, once, not at click time: "3" and 3 both give 3. A missing
            // or non-integer value makes parseInt throw a NumberFormatException, which leaves
            // setupViews with only the earlier buttons added.
            final int value = Integer.parseInt(String.valueOf(optionMap.get("value")));
            button.setOnClickListener(v -> {
                // The callback is checked on each click, so no vote is sent while none is set.
                if (buttonCallBack != null) buttonCallBack.handleVoteButtonClick(value);
            });
            viewHolder.options.addView(button);
        }
    }

    @Override
    public void themeViews() {
        super.themeViews();
        final JsonNode theme = themeHelper.getEventTheme().getNav(parentNavDoc);
        Themer.themeTextView("question", viewHolder.question, theme);
        // Each child is cast to Button, which holds because setupViews adds only inflated buttons.
        for (int i = 0; i < viewHolder.options.getChildCount(); i++) {
            Themer.themeButton("button", (Button) viewHolder.options.getChildAt(i), theme);
        }
    }

    /**
     * Translates the key for the vote/comment nav type, with the parent nav doc's own texts.
     */
    public String translate(String key) {
        // Without a parent nav doc, null is passed in place of its texts.
        return trHelper.findNative(key, NavDirectionsType.VoteCommentNav.getNavString(),
                parentNavDoc == null ? null : parentNavDoc.getI18n());
    }

    @Override
    public void showProgressBar() {
        viewHolder.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgressBar() {
        viewHolder.progressBar.setVisibility(View.GONE);
    }

    public void hideLoadingDialog() {
        hideProgressBar();
    }

    public static class VoteViewHolder extends FragmentViewHolder {
        final TextView question;
        final LinearLayout options;
        final ProgressBar progressBar;

        VoteViewHolder(View view) {
            super(view);
            question = view.findViewById(R.id.select_answer_text);
            options = view.findViewById(R.id.vote_button_container);
            progressBar = view.findViewById(R.id.vote_progress);
        }
    }
}
