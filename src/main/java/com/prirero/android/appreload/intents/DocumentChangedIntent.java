/*
 * Builds and reads document-change broadcasts. The action is the prefix plus the document id, so
 * an AppReloadFilter matches exactly one document. The extra holds a HashMap copy of the
 * document's content.
 */
package com.prirero.android.appreload.intents;

import android.content.Intent;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * Local broadcast that a document of the event changed; it carries the document's new content.
 */
public class DocumentChangedIntent extends Intent {

    public static final String ACTION_PREFIX = "com.prirero.android.appreload.DOCUMENT_CHANGED:";
    public static final String EXTRA_DOCUMENT = "document";

    public DocumentChangedIntent(String docId, @Nullable Map<String, Object> document) {
        super(actionFor(docId));
        // A null document becomes an empty map. Copying into a HashMap makes the extra
        // Serializable and detaches it from later top-level changes to the caller's map.
        putExtra(EXTRA_DOCUMENT, document == null ? new HashMap<String, Object>() : new HashMap<>(document));
    }

    public static String actionFor(String docId) {
        return ACTION_PREFIX + docId;
    }

    public static boolean isDocumentChange(Intent intent) {
        // An intent without an action is never a document change.
        return intent.getAction() != null && intent.getAction().startsWith(ACTION_PREFIX);
    }

    /**
     * The changed document of a document-change broadcast.
     */
    @SuppressWarnings("unchecked")
    public static HashMap<String, Object> getDocument(Intent intent) {
        final Object document = intent.getSerializableExtra(EXTRA_DOCUMENT);
        // Never null: a missing or non-HashMap extra yields an empty map.
        return document instanceof HashMap ? (HashMap<String, Object>) document : new HashMap<>();
    }
}
