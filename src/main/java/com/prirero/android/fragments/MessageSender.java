/*
 * Contract for a screen that sends a message into a conversation. The implementing class supplies
 * the conversation id, participants, previous message id, view and nav document, and takes two
 * callbacks that get the message data map. Each default method passes the sender itself to the
 * static method of the same name in MessageSenderDefaults, so an implementation only has to supply
 * the abstract accessors, and it may override any single step.
 */
package com.prirero.android.fragments;

import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.models.navdoc.MessageNavDoc;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * A screen that sends conversation messages. The default methods hand on to
 * MessageSenderDefaults.
 */
public interface MessageSender {

    /**
     * The view part of a sending screen: the typed text and the error report.
     */
    interface MessageView {
        String getUserInputForSending();

        /**
         * Takes the error of a failed send so the view can report it.
         */
        void notifyMessageSendError(Throwable error);
    }

    String getConversationId();

    Map<String, String> getAllParticipants();

    String getPreviousMessageId();

    MessageView getNavView();

    MessageNavDoc getNavDoc();

    void onMessageDispatching(Map<String, Object> messageData);

    void onMessageDispatched(Map<String, Object> messageData);

    default void sendMessage() {
        MessageSenderDefaults.sendMessage(this);
    }

    /**
     * Raw Map types: the message data is an untyped map here, unlike the typed maps of the two
     * callbacks.
     */
    default Map getMessageData(String conversationId, String messageJson) {
        return MessageSenderDefaults.getMessageData(this, conversationId, messageJson);
    }

    /**
     * Declares IOException, so every caller must handle a failed dispatch.
     */
    default Map dispatchMessage(Map messageData) throws IOException {
        return MessageSenderDefaults.dispatchMessage(this, messageData);
    }

    default void addLegacyData(Map data) {
        MessageSenderDefaults.addLegacyData(this, data);
    }

    default PrireRoEvent getActiveEvent() {
        return MessageSenderDefaults.getActiveEvent(this);
    }

    default String getActivePersonId() {
        return MessageSenderDefaults.getActivePersonId(this);
    }

    default List<String> getRecipientNames() {
        return MessageSenderDefaults.getRecipientNames(this);
    }

    default List<String> getTenantList() {
        return MessageSenderDefaults.getTenantList(this);
    }

    default String getSender() {
        return MessageSenderDefaults.getSender(this);
    }
}
