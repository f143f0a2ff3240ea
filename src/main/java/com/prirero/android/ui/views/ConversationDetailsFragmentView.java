/*
 * Shows a conversation's name in an editable field and its participants as text, and saves a
 * renamed conversation. A TextWatcher compares the trimmed name with the nav doc's stored name and
 * turns edit mode on or off, and setEditMode tells the listener only when the mode really changes.
 * saveDetails runs the nav doc's rename script inside a SimpleTask with the conversation id and
 * the new name; on success it stores the name in the nav doc and leaves edit mode.
 * onReloadTriggered skips reloading while in edit mode, so text being typed is not overwritten.
 */
package com.prirero.android.ui.views;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.prirero.android.R;
import com.prirero.android.appscripts.core.AppScriptRunner;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.fragments.ConversationDetailsNavFragment;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.models.navdoc.MessageNavDoc;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * The name and the participants of a conversation. Changing the name enters edit mode; saving runs
 * the nav doc's rename_chat_room script with the new name and leaves edit mode.
 */
public class ConversationDetailsFragmentView extends NavFragmentView<MessageNavDoc, ConversationDetailsNavFragment> {

    /**
     * Told when edit mode starts (true) and ends (false).
     */
    public interface EditModeListener {
        void onEditModeChanged(boolean isEdit);
    }

    private final DetailsViewHolder viewHolder;
    private EditModeListener listener;
    private boolean editMode;

    public ConversationDetailsFragmentView(ConversationDetailsNavFragment fragment, MessageNavDoc navDoc, View containerView) {
        super(fragment, navDoc, containerView);
        viewHolder = new DetailsViewHolder(containerView);
        viewHolder.chatName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming means spaces around the name alone are not a change. Typing "Team" into
                // "Team " and back to "Team" leaves edit mode again. setText in loadDetails also
                // fires this watcher with the stored name, so loading turns edit mode off.
                setEditMode(!TextUtils.equals(s.toString().trim(), getNavDoc().getChatName()));
            }
        });
    }

    @Override
    public DetailsViewHolder getViewHolder() {
        return viewHolder;
    }

    @Override
    public void setupViews() {
        themeViews();
    }

    @Override
    protected void themeViews() {
        super.themeViews();
        themeToolBar();
    }

    public void setListener(EditModeListener listener) {
        this.listener = listener;
    }

    private void setEditMode(boolean isEdit) {
        // Without this guard the listener would fire on every keystroke; it fires only on a real
        // switch between the two modes.
        if (isEdit == editMode) return;
        editMode = isEdit;
        if (listener != null) listener.onEditModeChanged(isEdit);
    }

    /**
     * Shows the conversation's name and its participants, one a line.
     */
    public void loadDetails() {
        viewHolder.chatName.setText(getNavDoc().getChatName());
        // Only the values of the fragment's participant map are shown; its keys are not used here.
        viewHolder.participants.setText(TextUtils.join("\n", getNavFragment().getAllParticipants().values()));
        setupViews();
    }

    public void saveDetails() {
        // Read once before the task starts, so the name sent to the script is the one stored on
        // success even if the field changes meanwhile.
        final String chatName = viewHolder.chatName.getText().toString().trim();
        final Map<String, Object> details = new HashMap<>();
        // The map is handed to the script under the name details.
        details.put("conversation_id", getNavFragment().getConversationId());
        details.put("chat_name", chatName);

        showProgressBar();
        new SimpleTask() {
            @Override
            protected void doInBackground() throws Exception {
                // Checking inside the task turns a missing script into onError, which hides the
                // progress bar and shows a toast, instead of failing in the caller.
                if (getNavDoc().getActions().getRenameChatRoom() == null) {
                    throw new IllegalStateException("No rename_chat_room script");
                }
                AppScriptRunner.getInstance().runScriptSynchronously(getNavDoc().getActions().getRenameChatRoom(), "details", details);
            }

            @Override
            protected void onSuccess() {
                hideProgressBar();
                // Storing the saved name makes the watcher's comparison treat the field as
                // unchanged from now on.
                getNavDoc().setChatName(chatName);
                setEditMode(false);
            }

            @Override
            protected void onError(Throwable error) {
                Timber.e(error, "Unable to rename the conversation");
                hideProgressBar();
                // Edit mode stays on after a failure, so the typed name is kept and can be saved
                // again.
                ErrorUiNotifier.toast(1284, "general.operation_failed");
            }
        }.execute();
    }

    /**
     * Reloads the details unless the user is editing them.
     */
    public void onReloadTriggered() {
        if (!editMode) loadDetails();
    }

    public static class DetailsViewHolder extends NavFragmentViewHolder {
        public final EditText chatName;
        public final TextView participants;

        DetailsViewHolder(View view) {
            super(view);
            chatName = view.findViewById(R.id.chat_name);
            participants = view.findViewById(R.id.participants);
        }
    }
}
