package com.prirero.android.ui.inflaters.rowinfo;

/**
 * One message of a conversation, with its body and sender rendered from the nav doc's templates.
 * A row is "sending" from the moment it is sent until the dispatched message replaces it (same id).
 */
public class ConversationRowInfo extends RowInfo {

    private static final long serialVersionUID = 1L;

    public String id;
    /** Person id of the author. */
    public String fpOwner;
    public String sender;
    public String body;
    public long timestampSeconds;
    /** "unread" for a message that arrived while the conversation was shown. */
    public String status;
    public boolean sending;
}
