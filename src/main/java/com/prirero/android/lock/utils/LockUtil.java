package com.prirero.android.lock.utils;

import com.prirero.android.api.PrireRoNode;
import com.prirero.android.models.PrireRoEvent;

/**
 * Helpers shared by the lock screens.
 */
public class LockUtil {

    private LockUtil() {
    }

    /**
     * The event's icon on its node, as the event list shows it.
     */
    public static String getEventIconURI(PrireRoEvent event) {
        return PrireRoNode.eventIconUrl(event.getNodeUrl() + "/api/v1/", event.getEventId());
    }
}
