package com.prirero.android.models.navdoc;

/**
 * The nav doc of the bottom tab bar (nav_navigation_bar): its data source lists the tabs.
 */
public class BottomNavDoc extends NavDoc {
    private static final long serialVersionUID = 6385372151617373047L;
}
