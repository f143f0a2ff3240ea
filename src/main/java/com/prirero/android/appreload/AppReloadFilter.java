package com.prirero.android.appreload;

import android.content.IntentFilter;

import androidx.annotation.Nullable;

import com.prirero.android.appreload.intents.DocumentChangedIntent;
import com.prirero.android.appreload.intents.InAppNotificationIntent;
import com.prirero.android.utils.ReloadTriggers;

/**
 * Matches the local broadcasts of the given reload triggers: a change of one of the documents
 * (DocumentChangedIntent) or one of the notices (InAppNotificationIntent).
 */
public class AppReloadFilter extends IntentFilter {

    public AppReloadFilter(@Nullable ReloadTriggers triggers) {
        super();
        if (triggers == null) return;
        for (String docId : triggers.getDocIds()) {
            addAction(DocumentChangedIntent.actionFor(docId));
        }
        for (String notice : triggers.getTimersOrInAppNotices()) {
            addAction(InAppNotificationIntent.actionFor(notice));
        }
    }
}
