/*
 * Wraps the comment form's widgets in CommentViewHolder and lets the fragment read, clear and
 * theme them. themeViews looks the theme up by parentNavDoc, which stays null until
 * setParentNavDoc is called. Setting the repliers' nav doc clears any chosen replier and puts that
 * nav doc's title in the picker as its hint. setupReplierPicker opens a dialog over the adapter's
 * rows and keeps the tapped row in chosenReplier. The question, the anonymous flag and the replier
 * id are read back through getters, and clearComment and clearReplier reset the form.
 */
package com.prirero.android.ui.views;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.R;
import com.prirero.android.adapters.listviews.ModelAdapter;
import com.prirero.android.fragments.CommentFragment;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.InteractiveSession;
import com.prirero.android.models.navdoc.RowNavDoc;
import com.prirero.android.models.navdoc.VoteCommentNavDoc;
import com.prirero.android.ui.inflaters.rowinfo.BaseRowInfo;

/**
 * The comment form of an interactive session: the comment, the anonymous switch and, when the
 * session names repliers, the picker of the person who should reply.
 */
public class CommentFragmentView extends CoreFragmentView {

    private final InteractiveSession interactiveSession;
    private final CommentViewHolder holder;
    /**
     * The nav doc whose theme themeViews uses; null until setParentNavDoc is called.
     */
    private VoteCommentNavDoc parentNavDoc;
    private RowNavDoc replierNavDoc;
    /**
     * The row tapped in the replier dialog; null before any tap, and again after clearReplier or
     * after a new repliers' nav doc is set.
     */
    private BaseRowInfo chosenReplier;

    public CommentFragmentView(CommentFragment fragment, InteractiveSession interactiveSession, View view) {
        super(fragment, view);
        this.interactiveSession = interactiveSession;
        holder = new CommentViewHolder(view);
    }

    @Override
    public CommentViewHolder getViewHolder() {
        return holder;
    }

    /**
     * Returns the same holder as getViewHolder.
     */
    public CommentViewHolder getHolder() {
        return holder;
    }

    public void setParentNavDoc(VoteCommentNavDoc parentNavDoc) {
        this.parentNavDoc = parentNavDoc;
    }

    public void setSendQuestionClickListener(View.OnClickListener listener) {
        holder.sendButton.setOnClickListener(listener);
    }

    @Override
    public void setupViews() {
        holder.title.setText(interactiveSession.getTitle());
        // A null or empty title hides the view with GONE, so it takes no space instead of leaving
        // a blank line.
        holder.title.setVisibility(TextUtils.isEmpty(interactiveSession.getTitle()) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void themeViews() {
        super.themeViews();
        // Theme directives come from the event theme's entry for parentNavDoc; the title and the
        // send button are styled under the keys title and button.
        final JsonNode theme = themeHelper.getEventTheme().getNav(parentNavDoc);
        Themer.themeTextView("title", holder.title, theme);
        Themer.themeButton("button", holder.sendButton, theme);
    }

    public void showReplier() {
        // Nothing in this class hides the picker again once it is shown.
        holder.replierPicker.setVisibility(View.VISIBLE);
    }

    /**
     * The repliers' nav doc; its title is the picker's hint.
     */
    public void setReplierRenderingTemplate(RowNavDoc replierNavDoc) {
        this.replierNavDoc = replierNavDoc;
        // Resetting here stops a replier picked from the earlier list from staying chosen, and
        // takes the new nav doc's title as the hint.
        clearReplier();
    }

    /**
     * A tap on the picker lists the repliers; the one tapped is chosen.
     */
    public void setupReplierPicker(ModelAdapter adapter) {
        // The dialog title reuses the picker's hint, which clearReplier set from the repliers' nav
        // doc title. A new dialog is built on each tap, so it always lists the adapter's current
        // rows.
        holder.replierPicker.setOnClickListener(v -> new AlertDialog.Builder(v.getContext())
                .setTitle(holder.replierPicker.getHint())
                .setAdapter(adapter, (dialog, which) -> {
                    // which is the tapped position in the adapter; the stored row is what
                    // isReplierChosen, getReplierLabel and getReplierPid read.
                    chosenReplier = adapter.getItem(which);
                    holder.replierPicker.setText(chosenReplier.title);
                })
                .show());
    }

    public boolean hasQuestion() {
        // Whitespace-only input counts as no question because getQuestion trims it: "   " becomes
        // "" and this returns false.
        return !TextUtils.isEmpty(getQuestion());
    }

    public String getQuestion() {
        return holder.questionEdit.getText().toString().trim();
    }

    public boolean getAnonymousStatus() {
        return holder.anonymous.isChecked();
    }

    public boolean isReplierChosen() {
        return chosenReplier != null;
    }

    /**
     * Call only after isReplierChosen returns true; chosenReplier is used here without a null
     * check.
     */
    public String getReplierLabel() {
        return chosenReplier.title;
    }

    public String getReplierPid() {
        // Same precondition as getReplierLabel; the id is taken from the row's raw data under the
        // key _id and turned into text with String.valueOf.
        return String.valueOf(chosenReplier.rawData.get("_id"));
    }

    public void clearComment() {
        holder.questionEdit.setText("");
    }

    public void clearReplier() {
        chosenReplier = null;
        holder.replierPicker.setText("");
        // With no repliers' nav doc set, the hint is cleared to null.
        holder.replierPicker.setHint(replierNavDoc == null ? null : replierNavDoc.getTitle());
    }

    @Override
    public void showProgressBar() {
        holder.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgressBar() {
        holder.progressBar.setVisibility(View.GONE);
    }

    /**
     * Looks each widget up once by id; every field except questionEdit is package-private, so only
     * code in this package reaches them directly.
     */
    public static class CommentViewHolder extends FragmentViewHolder {
        public final EditText questionEdit;
        final TextView title;
        final CheckBox anonymous;
        final TextView replierPicker;
        final Button sendButton;
        final ProgressBar progressBar;

        CommentViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.comment_title);
            questionEdit = view.findViewById(R.id.question_edit);
            anonymous = view.findViewById(R.id.anonymous_checkbox);
            replierPicker = view.findViewById(R.id.replier_picker);
            sendButton = view.findViewById(R.id.send_question);
            progressBar = view.findViewById(R.id.comment_progress);
        }
    }
}
