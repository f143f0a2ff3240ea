package com.prirero.android.prirero.android.metadata;

import com.prirero.android.models.PrireRoEvent;

import java.util.Arrays;

/**
 * Ids of the event documents the app cannot run without.
 */
public final class DocsId {

    public static final String CONFIG = "config";
    public static final String I18N = "i18n";
    public static final String THEME = "theme";
    public static final String NAV_SPOTMAN = "nav_spotman";
    public static final String NAV_HOME = "nav_home";
    public static final String NAV_HOME_DEFAULT = "nav_home1";

    private DocsId() {
    }

    /** config, nav_spotman, i18n and the home nav (nav_home with home blocks, else nav_home1). */
    public static Iterable<String> getMandatoryDocs(PrireRoEvent event) {
        String home = event.getEventManifest() != null && event.getEventManifest().getHomeBlocksConfig() != null
                ? NAV_HOME : NAV_HOME_DEFAULT;
        return Arrays.asList(CONFIG, NAV_SPOTMAN, I18N, home);
    }
}
