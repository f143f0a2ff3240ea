/*
 * Checks that NotificationType.fromString matches only the exact lowercase type. Differing case or
 * null gives UNDEFINED.
 */
package com.prirero.android.services.gcm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NotificationTypeTest {

    @Test
    public void fromStringMatchesExactTypesAndFallsBackToUndefined() {
        assertEquals(NotificationType.EVEN_REMOVAL, NotificationType.fromString("event_removal"));
        assertEquals(NotificationType.LIVE_APP_SCRIPT, NotificationType.fromString("live_app_script"));
        assertEquals(NotificationType.UNDEFINED, NotificationType.fromString("Event_Removal"));
        assertEquals(NotificationType.UNDEFINED, NotificationType.fromString(null));
    }
}
