/*
 * Builds the process_activation_evt event from an ActivationStats by copying its three step
 * durations, the network type and the background flag into the property map under snake_case keys.
 */
package com.prirero.android.utils.analytics.events;

import com.prirero.android.models.ActivationStats;

/**
 * An event finished its first download, with how long each step took (ms).
 */
public class ProcessActivationEvent extends Event {

    public ProcessActivationEvent(ActivationStats activationStats) {
        super("process_activation_evt");
        getProperty().put("kickback_duration", activationStats.getKickbackDuration());
        getProperty().put("replication_duration", activationStats.getReplicationDuration());
        getProperty().put("view_calculation_duration", activationStats.getViewCalculationDuration());
        // The network type and background flag are read as fields, while the durations come
        // through getters.
        getProperty().put("network_type", activationStats.networkType);
        getProperty().put("app_was_backgrounded", activationStats.appWasBackgrounded);
    }
}
