/*
 * Gives conversation screens the participants map and conversation id from the nav document's
 * data-source context, both converted through CouchTyper.
 */
package com.prirero.android.fragments;

import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.models.navdoc.NavDoc;
import com.prirero.android.ui.views.NavFragmentView;

import java.util.Map;

public abstract class BaseConversationNavFragment<ND extends NavDoc, V extends NavFragmentView> extends NavFragment<ND, V> {

    public Map<String, String> getAllParticipants() {
        return CouchTyper.toMap(navDoc.getDsContext().get("participants"));
    }

    public String getConversationId() {
        return CouchTyper.toString(navDoc.getDsContext().get("conversation_id"));
    }
}
