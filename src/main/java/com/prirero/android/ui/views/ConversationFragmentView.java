/*
 * Shows a conversation's messages in a vertical RecyclerView above a text input and hands sending
 * to a listener that the fragment sets. The send button and the keyboard's send action both go
 * through send(), which does nothing while no listener is set. setOnMessageSendListener also
 * enables the button only for a non-null listener. As MessageSender.MessageView it gives the
 * trimmed input for sending and shows a toast when sending fails. setAdapter must come before
 * addProcessedMessageDoc, which uses the adapter.
 */
package com.prirero.android.ui.views;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirero.android.R;
import com.prirero.android.adapters.recyclerviews.ConversationAdapter;
import com.prirero.android.fragments.ConversationNavFragment;
import com.prirero.android.fragments.MessageSender;
import com.prirero.android.models.navdoc.MessageNavDoc;
import com.prirero.android.ui.inflaters.rowinfo.ConversationRowInfo;

import timber.log.Timber;

/**
 * The messages of a conversation above the input line. Sending stays disabled until the fragment
 * sets a send listener.
 */
public class ConversationFragmentView extends NavFragmentView<MessageNavDoc, ConversationNavFragment>
        implements MessageSender.MessageView {

    /**
     * Called when the user sends the typed message.
     */
    public interface OnMessageSendListener {
        void onMessageSend();
    }

    private final ConversationViewHolder viewHolder;
    private ConversationAdapter adapter;
    private OnMessageSendListener onMessageSendListener;

    public ConversationFragmentView(ConversationNavFragment fragment, MessageNavDoc navDoc, View containerView) {
        super(fragment, navDoc, containerView);
        viewHolder = new ConversationViewHolder(containerView);
        viewHolder.messageList.setLayoutManager(new LinearLayoutManager(containerView.getContext()));
        // Disabled until a listener is set, so the button cannot be pressed while nobody handles
        // the send.
        viewHolder.sendButton.setEnabled(false);
    }

    @Override
    public ConversationViewHolder getViewHolder() {
        return viewHolder;
    }

    @Override
    public void setupViews() {
        themeViews();
        viewHolder.sendButton.setOnClickListener(v -> send());
        viewHolder.messageInput.setOnEditorActionListener((v, actionId, event) -> {
            // Returning false for other editor actions lets the keyboard handle them as usual.
            if (actionId != EditorInfo.IME_ACTION_SEND) return false;
            send();
            return true;
        });
    }

    private void send() {
        if (onMessageSendListener != null) onMessageSendListener.onMessageSend();
    }

    @Override
    protected void themeViews() {
        super.themeViews();
        themeToolBar();
    }

    public void setAdapter(ConversationAdapter adapter) {
        this.adapter = adapter;
        viewHolder.messageList.setAdapter(adapter);
    }

    public void setOnMessageSendListener(OnMessageSendListener listener) {
        onMessageSendListener = listener;
        // Passing null disables the button again.
        viewHolder.sendButton.setEnabled(listener != null);
    }

    /**
     * Shows the row in place of the one with the same id, or as the newest message. Showing a row
     * that is being sent empties the input line.
     */
    public void addProcessedMessageDoc(ConversationRowInfo rowInfo) {
        // The adapter returns where it placed or replaced the row; scrolling there keeps that row
        // in view.
        final int position = adapter.addOrReplace(rowInfo);
        // Only a row still being sent clears the input; rows with sending false leave the text as
        // typed.
        if (rowInfo.sending) viewHolder.messageInput.setText("");
        viewHolder.messageList.scrollToPosition(position);
    }

    /**
     * Scrolls to the row before the given position; the item count shows the newest message.
     */
    public void scrollTo(int position) {
        // Passing the item count reaches the last row: a count of 10 scrolls to index 9. A
        // position of 0 or less does nothing, so no negative index is used.
        if (position > 0) viewHolder.messageList.scrollToPosition(position - 1);
    }

    @Override
    public String getUserInputForSending() {
        // Trimmed, so a message of only spaces gives an empty string.
        return viewHolder.messageInput.getText().toString().trim();
    }

    @Override
    public void notifyMessageSendError(Throwable error) {
        Timber.e(error, "Unable to send message");
        // The toast text is looked up by translation key.
        displayToast(getTrHelper().find("conversation_nav.send_message_failed"));
    }

    public static class ConversationViewHolder extends NavFragmentViewHolder {
        @NonNull
        public final RecyclerView messageList;
        @NonNull
        public final EditText messageInput;
        @NonNull
        public final View sendButton;

        ConversationViewHolder(View view) {
            super(view);
            messageList = view.findViewById(R.id.conversation_list);
            messageInput = view.findViewById(R.id.message_input);
            sendButton = view.findViewById(R.id.send_button);
        }
    }
}
