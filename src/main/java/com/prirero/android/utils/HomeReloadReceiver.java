package com.prirero.android.utils;

import android.content.Intent;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.appreload.BaseAppReloadReceiver;
import com.prirero.android.models.ConfigDocument;

/**
 * Handles reload intents by rereading the active event's home configuration.
 */
public class HomeReloadReceiver extends BaseAppReloadReceiver {

    private static final String TAG = "HomeReloadReceiver";

    @Override
    public void handleReloadIntent(Intent intent) {
        reloadHome();
    }

    public void reloadHome() {
        PrireRoApplication app = PrireRoApplication.getInstance();
        // Needs an active event, since getActiveEvent() is dereferenced with no null check.
        ConfigDocument.FunctionalityConfig homeConfig = app.getActiveEvent().getConfigDoc().getHomeConfig();

        if (homeConfig != null) {
            homeConfig.getEnabled();
        }
    }

}
