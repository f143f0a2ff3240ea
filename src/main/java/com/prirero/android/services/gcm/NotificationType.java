/*
 * Maps notification type strings to enum constants, each constant holding its string from
 * Constants, with UNDEFINED as the fallback.
 */
package com.prirero.android.services.gcm;

import java.util.Objects;

public enum NotificationType {
    EVEN_REMOVAL(Constants.event_removal),
    LIVE_APP_SCRIPT(Constants.live_app_script),
    DISPLAY_NOTIFICATION(Constants.display_notification),
    IN_APP_NOTIFICATION(Constants.in_app_notification),
    UNDEFINED(null);

    private final String typeString;

    NotificationType(String typeString) {
        this.typeString = typeString;
    }

    /**
     * Checks every constant with Objects.equals, so "live_app_script" gives LIVE_APP_SCRIPT, an
     * unknown string falls through to UNDEFINED, and null matches UNDEFINED through its null
     * typeString.
     */
    public static NotificationType fromString(String typeString) {
        for (NotificationType type : values()) {
            if (Objects.equals(type.typeString, typeString)) {
                return type;
            }
        }
        return UNDEFINED;
    }

    public static class Constants {
        public static final String event_removal         = "event_removal";
        public static final String live_app_script       = "live_app_script";
        public static final String display_notification   = "display_notification";
        public static final String in_app_notification   = "in_app_notification";
    }
}
