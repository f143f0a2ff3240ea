package com.prirero.android.models.navdoc;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.models.AppScriptInfo;
import com.prirero.android.ui.inflaters.datacalculator.RowInfoCalculator;
import com.prirero.android.ui.inflaters.rowinfo.ConversationRowInfo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A conversation ("conversation_nav") or a new message ("newmessage_nav"). Its data source gives
 * the messages (or the target audience), and its context the conversation_id and participants.
 * The templates render a message's body and sender, and a recipient's label.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MessageNavDoc extends NavDoc {

    private static final long serialVersionUID = 1L;

    static final String BODY_TEMPLATE = "message_body";
    static final String SENDER_TEMPLATE = "message_sender";

    /**
     * Scripts of the conversation screens.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Actions implements Serializable {
        private static final long serialVersionUID = 1L;

        /** With rename_chat_room, enables the details screen. */
        @JsonProperty("participant_interactions")
        private AppScriptInfo participantInteractions;
        /** Renames the conversation; gets "details" {conversation_id, chat_name}. */
        @JsonProperty("rename_chat_room")
        private AppScriptInfo renameChatRoom;
        /** Run with the message's fields after a new message is sent. */
        @JsonProperty("on_message_sent")
        private AppScriptInfo onMessageSent;
        /** Sends a message (gets "message") instead of the mail document pushed upstream. */
        @JsonProperty("send_button")
        private AppScriptInfo sendButton;

        public AppScriptInfo getParticipantInteractions() {
            return participantInteractions;
        }

        public AppScriptInfo getRenameChatRoom() {
            return renameChatRoom;
        }

        public AppScriptInfo getOnMessageSent() {
            return onMessageSent;
        }

        public AppScriptInfo getSendButton() {
            return sendButton;
        }
    }

    @JsonProperty("chat_name")
    private String chatName;

    @JsonProperty("search_on_demand")
    private boolean searchOnDemand;

    @JsonProperty("actions")
    private Actions actions = new Actions();

    @JsonProperty("templates")
    private HashMap<String, String> mustacheTemplates = new HashMap<>();

    public String getChatName() {
        return chatName;
    }

    public void setChatName(String chatName) {
        this.chatName = chatName;
    }

    /**
     * True when recipients are searched on the server as the user types, instead of loading the
     * whole target audience.
     */
    public boolean isSearchOnDemand() {
        return searchOnDemand;
    }

    @NonNull
    public Actions getActions() {
        return actions == null ? new Actions() : actions;
    }

    @NonNull
    public Map<String, String> getMustacheTemplates() {
        return mustacheTemplates == null ? new HashMap<>() : mustacheTemplates;
    }

    private String getTemplate(String key, String defaultTemplate) {
        final String template = getMustacheTemplates().get(key);
        return template == null ? defaultTemplate : template;
    }

    /**
     * Calculates a message row: id, author (fp_owner), time (timestamp, seconds) and status from the
     * message, body and sender from the templates.
     */
    @JsonIgnore
    public RowInfoCalculator<ConversationRowInfo> getRowInfoCalculator() {
        final String bodyTemplate = getTemplate(BODY_TEMPLATE, "{{body}}");
        final String senderTemplate = getTemplate(SENDER_TEMPLATE, "{{sender}}");
        return values -> {
            final ConversationRowInfo row = new ConversationRowInfo();
            row.id = asString(values.get("_id"));
            row.fpOwner = asString(values.get("fp_owner"));
            row.status = asString(values.get("status"));
            final Object timestamp = values.get("timestamp");
            row.timestampSeconds = timestamp instanceof Number ? ((Number) timestamp).longValue() : 0;
            row.body = MustacheHelper.execute(bodyTemplate, values);
            row.sender = MustacheHelper.execute(senderTemplate, values);
            return row;
        };
    }

    private static String asString(Object value) {
        return value == null ? null : String.valueOf(value);
    }
}
