/*
 * Builds a new message's recipients and body and hands them to the sender. Picking a suggestion in
 * the recipient field adds a chip for that person, clears the field and moves focus to the body,
 * while tapping a chip removes that person. selectedRecipients keeps ids in the order they were
 * picked, and getSelectedParticipants puts the active person first, then the recipients. While a
 * message is sent, the recipient field, the body and the send button are disabled, and a send
 * error enables them again before a snackbar reports it. The holder also wraps the recipient field
 * and the body in RecipientAutoCompleteView and ActionEditText.
 */
package com.prirero.android.ui.views;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.snackbar.Snackbar;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.fragments.MessageSender;
import com.prirero.android.fragments.NewMessageNavFragment;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.models.Recipient;
import com.prirero.android.models.navdoc.MessageNavDoc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Composer of a new message: the chosen recipients (tap one to remove it), the recipient field that
 * suggests people, the message body and its send button.
 */
public class NewMessageFragmentView extends NavFragmentView<MessageNavDoc, NewMessageNavFragment>
        implements MessageSender.MessageView {

    private final NewMessageViewHolder viewHolder;
    /** Chosen recipients by id, in the order they were chosen. */
    private final LinkedHashMap<String, Recipient> selectedRecipients = new LinkedHashMap<>();

    public NewMessageFragmentView(NewMessageNavFragment fragment, MessageNavDoc navDoc, View containerView) {
        super(fragment, navDoc, containerView);
        viewHolder = new NewMessageViewHolder(containerView);
    }

    @Override
    public NewMessageViewHolder getViewHolder() {
        return viewHolder;
    }

    public void setRecipientAdapter(ArrayAdapter<Recipient> adapter) {
        viewHolder.recipientInput.setAdapter(adapter);
        // The item is read from the adapter view, so it is the entry shown in the filtered
        // drop-down at that position.
        viewHolder.recipientInput.setOnItemClickListener((parent, view, position, id) -> {
            addRecipient((Recipient) parent.getItemAtPosition(position));
            // Clearing the field lets the next search start empty. Focus then moves to the body
            // whenever at least one recipient is selected, even when this pick was ignored as a
            // repeat.
            viewHolder.recipientInput.setText("");
            selectRecipientsOrMessageBody();
        });
    }

    @Override
    public void setupViews() {
        themeViews();
        // A threshold of 1 shows suggestions after the first typed character.
        viewHolder.recipientInput.setThreshold(1);
    }

    @Override
    protected void themeViews() {
        super.themeViews();
        themeToolBar();
    }

    private void addRecipient(Recipient recipient) {
        // A null id or a repeated pick is ignored, so each person has at most one chip; picking
        // the same person twice leaves a single chip.
        if (recipient.getId() == null || selectedRecipients.containsKey(recipient.getId())) return;
        selectedRecipients.put(recipient.getId(), recipient);

        // Inflated with attachToRoot false, so the chip gets the container's layout params but is
        // added only by the addView below.
        final TextView chip = (TextView) LayoutInflater.from(getView().getContext())
                .inflate(R.layout.recipient_chip, (ViewGroup) viewHolder.selectedRecipients, false);
        chip.setText(recipient.toString());
        chip.setOnClickListener(v -> {
            // The lambda keeps this recipient and this chip, so a tap removes exactly that id from
            // the map and that chip from the container.
            selectedRecipients.remove(recipient.getId());
            ((ViewGroup) viewHolder.selectedRecipients).removeView(chip);
        });
        ((ViewGroup) viewHolder.selectedRecipients).addView(chip);
    }

    /**
     * The chosen recipients and the active person (the sender), by id.
     */
    public Map<String, String> getSelectedParticipants() {
        final Map<String, String> participants = new LinkedHashMap<>();
        final PrireRoEvent event = PrireRoApplication.getInstance().getActiveEvent();
        // Without an active event only the recipients are returned.
        if (event != null) {
            // The sender goes in first. A recipient with the same id replaces the name with the
            // recipient's text but keeps the first position, because LinkedHashMap keeps the
            // original insertion order on overwrite.
            participants.put(event.getActivatedPerson().getId(), event.getActivatedPerson().getFullName());
        }
        for (Map.Entry<String, Recipient> entry : selectedRecipients.entrySet()) {
            participants.put(entry.getKey(), entry.getValue().toString());
        }
        return participants;
    }

    public List<String> getSelectedRecipientIds() {
        // A new list, so changing it does not change the selection.
        return new ArrayList<>(selectedRecipients.keySet());
    }

    public boolean hasSelectedRecipients() {
        return !selectedRecipients.isEmpty();
    }

    @Override
    public String getUserInputForSending() {
        return viewHolder.messageBody.getText().toString().trim();
    }

    @Override
    public void notifyMessageSendError(Throwable error) {
        Timber.e(error, "Unable to send message");
        // The form is enabled again before the error shows, so the user can retry; the body and
        // the recipients are kept.
        onMessageDispatched();
        displaySnackbar(getTrHelper().find("conversation_nav.send_message_failed"), Snackbar.LENGTH_LONG);
    }

    public void clearMessageBody() {
        viewHolder.messageBody.setText("");
    }

    /** The form is locked while the message is sent. */
    public void onMessageDispatching() {
        setFormEnabled(false);
    }

    public void onMessageDispatched() {
        setFormEnabled(true);
    }

    private void setFormEnabled(boolean enabled) {
        // All three controls change together, so the form is never half-locked.
        viewHolder.recipientInput.setEnabled(enabled);
        viewHolder.messageBody.setEnabled(enabled);
        viewHolder.sendButton.setEnabled(enabled);
    }

    public void selectRecipientAutoCompleteView() {
        viewHolder.recipientInput.requestFocus();
    }

    /**
     * Focuses the recipient field until a recipient is chosen, then the message body.
     */
    public void selectRecipientsOrMessageBody() {
        if (hasSelectedRecipients()) {
            viewHolder.messageBody.requestFocus();
        } else {
            selectRecipientAutoCompleteView();
        }
    }

    /**
     * The recipient field, with the suggestions it drops down.
     */
    public static class RecipientAutoCompleteView {
        private final AutoCompleteTextView input;

        RecipientAutoCompleteView(AutoCompleteTextView input) {
            this.input = input;
        }

        public void setEnabled(boolean enabled) {
            input.setEnabled(enabled);
        }

        public void showDropDown() {
            // The drop-down is shown only while the field is attached to a window; otherwise the
            // call does nothing.
            if (input.isAttachedToWindow()) input.showDropDown();
        }

        public TextView getEditText() {
            return input;
        }
    }

    /**
     * The message body with its send action (the send button or the keyboard's send key).
     */
    public static class ActionEditText {
        /** Called when the user sends the message. */
        public interface Listener {
            void onAction();
        }

        private final EditText editText;
        private final View actionButton;

        ActionEditText(EditText editText, View actionButton) {
            this.editText = editText;
            this.actionButton = actionButton;
        }

        public void setListener(Listener listener) {
            // One listener serves both the button and the keyboard; calling this again replaces
            // both handlers.
            actionButton.setOnClickListener(v -> listener.onAction());
            editText.setOnEditorActionListener((v, actionId, event) -> {
                // Other editor actions return false and go on to the keyboard's own handling.
                if (actionId != EditorInfo.IME_ACTION_SEND) return false;
                listener.onAction();
                return true;
            });
        }
    }

    public static class NewMessageViewHolder extends NavFragmentViewHolder {
        @NonNull
        final View selectedRecipients;
        @NonNull
        final AutoCompleteTextView recipientInput;
        @NonNull
        final EditText messageBody;
        @NonNull
        final View sendButton;
        private final RecipientAutoCompleteView recipientAutoCompleteView;
        private final ActionEditText actionEditText;

        NewMessageViewHolder(View view) {
            super(view);
            selectedRecipients = view.findViewById(R.id.selected_recipients);
            recipientInput = view.findViewById(R.id.recipient_input);
            messageBody = view.findViewById(R.id.message_body);
            sendButton = view.findViewById(R.id.send_button);
            // The wrappers share the widgets above, so enabling or focusing through either path
            // acts on the same views.
            recipientAutoCompleteView = new RecipientAutoCompleteView(recipientInput);
            actionEditText = new ActionEditText(messageBody, sendButton);
        }

        public RecipientAutoCompleteView getRecipientAutoCompleteView() {
            return recipientAutoCompleteView;
        }

        public ActionEditText getActionEditText() {
            return actionEditText;
        }
    }
}
