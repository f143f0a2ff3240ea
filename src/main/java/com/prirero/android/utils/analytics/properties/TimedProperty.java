package com.prirero.android.utils.analytics.properties;

/**
 * Properties of an event that lasts: when it started and, once stopped, how long it took (ms).
 */
public class TimedProperty extends AnalyticEventProperty {

    private long startTimestamp;

    public void start() {
        startTimestamp = System.currentTimeMillis();
        put("start", startTimestamp);
    }

    public void stop() {
        put("duration", System.currentTimeMillis() - startTimestamp);
    }
}
