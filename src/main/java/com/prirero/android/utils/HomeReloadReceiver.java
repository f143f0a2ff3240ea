/*
 * Handles an app reload intent by going back through the active event's sync screen. It does this
 * only when that event's home functionality is configured and enabled, and only when a
 * NavController can be found.
 */
package com.prirero.android.utils;

import android.content.Intent;

import androidx.navigation.NavController;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.appreload.BaseAppReloadReceiver;
import com.prirero.android.fragments.sync.SyncFragment;
import com.prirero.android.models.ConfigDocument;
import com.prirero.android.navigation.NavigationUtils;

public class HomeReloadReceiver extends BaseAppReloadReceiver {

    private static final String TAG = "HomeReloadReceiver";

    @Override
    public void handleReloadIntent(Intent intent) {
        reloadHome();
    }

    public void reloadHome() {
        PrireRoApplication app = PrireRoApplication.getInstance();
        // getHomeConfig may return null, which is treated the same as a disabled home.
        ConfigDocument.FunctionalityConfig homeConfig = app.getActiveEvent().getConfigDoc().getHomeConfig();

        if (homeConfig != null && homeConfig.getEnabled()) {
            // The sync screen of the active event loads the home again from its configuration.
            NavController navController = NavigationUtils.retrieveNavController();
            if (navController != null) {
                // Only the active event is passed; the other three sync arguments are left null.
                navController.navigate(SyncFragment.syncFragmentDirections(app.getActiveEvent(), null, null, null));
            }
        }
    }

}
