package com.prirero.android.fragments;

import androidx.annotation.NonNull;

import com.prirero.android.models.ds.SourceConsumer;

import java.util.List;
import java.util.Map;

/**
 * Hands the loaded target audience of a new message to its screen, which leaves the given person
 * out of the recipients.
 */
public class TargetAudienceLoadCallback implements SourceConsumer {

    private final NewMessageNavFragment fragment;
    private final String activePersonId;

    public TargetAudienceLoadCallback(NewMessageNavFragment fragment, String activePersonId) {
        this.fragment = fragment;
        this.activePersonId = activePersonId;
    }

    @Override
    public void onSourceLoaded(@NonNull List<Map<String, Object>> targetAudience) {
        // The screen may have been closed while the audience loaded.
        if (fragment.isActive() && fragment.getNavView() != null) {
            fragment.refreshRecipients(activePersonId, targetAudience);
        }
    }
}
