package com.prirero.android.appreload.receivers.delayed;

import java.util.HashMap;
import java.util.List;

/**
 * Reloads once per burst of matched broadcasts.
 */
public abstract class SimpleDelayedAppReloadReceiver extends DelayedAppReloadReceiver {

    private boolean reloadRequested = false;

    @Override
    protected void onDocumentChanged(List<HashMap<String, Object>> documents) {
        reload();
    }

    @Override
    protected void onNotify() {
        reload();
    }

    private void reload() {
        // One delivery can bring both documents and notices; they make a single reload.
        if (reloadRequested) return;
        reloadRequested = true;
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
            reloadRequested = false;
            onReloadTriggered();
        });
    }

    public abstract void onReloadTriggered();
}
