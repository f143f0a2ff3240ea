/*
 * Sends a chat message typed into a nav view, and supplies the default steps of that process as
 * static helpers that take the sender as their first argument. sendMessage drives the flow across
 * threads: it reads the input, builds the message map, notifies the sender, dispatches the
 * message, and reports the response or the error on the main thread. If the nav document has a
 * send-button script, dispatch hands the map to that script. Otherwise it stamps legacy fields on
 * the map, stores it in the active event's database and pushes replication upstream. The
 * participant helpers all read the sender's participant map, which is keyed by person id.
 */
package com.prirero.android.fragments;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.appscripts.core.AppScriptRunner;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.models.AppScriptInfo;
import com.prirero.android.models.ReplStreamType;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.services.ReplicationManager;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MessageSenderDefaults {

    /**
     * Each step goes through the messenger's own methods rather than calling the helpers below
     * directly.
     */
    public static void sendMessage(MessageSender messenger) {
        String conversationId = messenger.getConversationId();
        String userInput = messenger.getNavView().getUserInputForSending();

        // Ignore empty input
        if (TextUtils.isEmpty(userInput))
            return;

        // Building the map runs on the computation pool, the dispatching callback runs on the main
        // thread, the dispatch itself runs on the I/O pool, and the result comes back on the main
        // thread. An exception thrown in any of these steps, including the IOException from
        // dispatchMessage, skips the rest and reaches notifyMessageSendError.
        Single.just(userInput)
                .subscribeOn(Schedulers.computation())
                .filter(message -> !message.isEmpty())
                .map(text -> messenger.getMessageData(conversationId, text))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(messageData -> messenger.onMessageDispatching(messageData))
                .observeOn(Schedulers.io())
                .map(messageData -> messenger.dispatchMessage(messageData))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        response -> messenger.onMessageDispatched(response),
                        e -> messenger.getNavView().notifyMessageSendError(e)
                );
    }

    @NonNull
    public static Map getMessageData(MessageSender messenger, final String conversationId, String messageJson) {
        Map<String, Object> messageData = new HashMap<>();
        messageData.put("conversation_id", conversationId);
        messageData.put("body", messageJson);
        messageData.put("participants", messenger.getAllParticipants());

        // A fresh id is generated on every call, so building data twice for the same text yields
        // two distinct messages; previous_message_id is stored even when it is null.
        String messageId = PrireRoDatabase.generateDocumentId();
        messageData.put("_id", messageId);

        String previousMessageId = messenger.getPreviousMessageId();
        messageData.put("previous_message_id", previousMessageId);
        return messageData;
    }

    /**
     * When a send-button script exists, the response is the script's result, converted and copied
     * into a new HashMap; any Throwable the script raises is wrapped in an IOException.
     */
    @WorkerThread
    public static Map dispatchMessage(MessageSender messenger, Map messageData) throws IOException {
        AppScriptInfo sendButton = messenger.getNavDoc().getActions().getSendButton();
        if (sendButton != null) {
            try {
                //noinspection unchecked
                Object result = AppScriptRunner
                        .getInstance()
                        .runScriptSynchronously(sendButton, "message", messageData);
                //noinspection unchecked
                return new HashMap<>(CouchTyper.toMap(result));
            } catch (Throwable e) {
                throw new IOException("Unable to send message: js is failed.", e);
            }
        } else {
            // Without a script, the same map is returned, now carrying the legacy fields, after it
            // has been stored.
            messenger.addLegacyData(messageData);
            // The document is stored before the flush so that it is present when upstream
            // replication is pushed.
            messenger.getActiveEvent().getEventDatabase().create(messageData);

            ReplicationManager.INSTANCE.flushReplication(ReplStreamType.UPSTREAM);
            return messageData;
        }
    }

    public static void addLegacyData(MessageSender messenger, Map data) {
        data.put("fp_owner", messenger.getActivePersonId());
        // Unix time in whole seconds, using long division: 1234567 ms becomes 1234.
        data.put("timestamp", System.currentTimeMillis() / 1000);
        data.put("fp_tenants", messenger.getTenantList());
        data.put("recipients", messenger.getRecipientNames());
        data.put("sender", messenger.getSender());
        data.put("type", "conversationmessage");
        data.put("fp_type", "mail");
        data.put("fp_repl", "unsafe");
    }

    /**
     * Ignores the messenger and returns the application-wide active event.
     */
    public static PrireRoEvent getActiveEvent(MessageSender messenger) {
        return PrireRoApplication.getInstance().getActiveEvent();
    }

    public static String getActivePersonId(MessageSender messenger) {
        return messenger
                .getActiveEvent()
                .getActivatedPerson()
                .getId();
    }

    /**
     * Example: participants {p1=Ann, p2=Bo} with active person p1 gives [Bo]; the order follows
     * the map's iteration order.
     */
    public static List<String> getRecipientNames(MessageSender messenger) {
        String activePersonId = messenger.getActivePersonId();

        return Stream.of(messenger.getAllParticipants().entrySet())
                .filter(entry -> !activePersonId.equals(entry.getKey()))
                .map(Map.Entry::getValue)
                .collect(Collectors.toList());
    }

    /**
     * Unlike the recipient names, this list includes the active person; the ids are copied into a
     * read-only list, so later changes to the participant map do not show in it.
     */
    public static List<String> getTenantList(MessageSender messenger) {
        Set<String> tenantSet = messenger.getAllParticipants().keySet();
        return Collections.unmodifiableList(new LinkedList<>(tenantSet));
    }

    /**
     * Returns an empty string rather than null when the active person has no entry in the
     * participant map.
     */
    @NonNull
    public static String getSender(MessageSender messenger) {
        String activePersonId = messenger.getActivePersonId();
        String activePerson = messenger.getAllParticipants().get(activePersonId);
        return activePerson == null ? "" : activePerson;
    }
}
