package com.prirero.android.utils.analytics.events;

/**
 * A stretch of app use: added when it starts and again when it stops.
 */
public class UsageEvent extends TimedEvent {

    public UsageEvent() {
        super("usage_evt");
    }
}
