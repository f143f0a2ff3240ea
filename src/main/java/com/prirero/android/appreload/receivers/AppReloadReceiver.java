package com.prirero.android.appreload.receivers;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.prirero.android.appreload.BaseAppReloadReceiver;
import com.prirero.android.appreload.intents.DocumentChangedIntent;
import com.prirero.android.appreload.intents.InAppNotificationIntent;

import java.util.HashMap;

/**
 * Hands each changed document to onDocumentChanged at once, each notice with data to
 * onNotificationData and each other notice to onNotify.
 */
public abstract class AppReloadReceiver extends BaseAppReloadReceiver {

    @Override
    @SuppressWarnings("unchecked")
    public void handleReloadIntent(Intent intent) {
        if (DocumentChangedIntent.isDocumentChange(intent)) {
            onDocumentChanged(DocumentChangedIntent.getDocument(intent));
        } else if (intent.getSerializableExtra("data") instanceof HashMap) {
            onNotificationData(intent.getAction().substring(InAppNotificationIntent.ACTION_PREFIX.length()),
                    (HashMap<String, Object>) intent.getSerializableExtra("data"));
        } else {
            onNotify();
        }
    }

    protected abstract void onDocumentChanged(@NonNull HashMap<String, Object> rawDocument);

    protected abstract void onNotify();

    /**
     * A notice sent with data (the "data" extra of an InAppNotificationIntent); by default it
     * counts as a plain notice.
     */
    protected void onNotificationData(String notice, HashMap<String, Object> data) {
        onNotify();
    }
}
