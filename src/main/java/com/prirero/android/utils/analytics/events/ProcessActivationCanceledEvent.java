package com.prirero.android.utils.analytics.events;

/**
 * The user left an event's first download before it ended.
 */
public class ProcessActivationCanceledEvent extends Event {

    public ProcessActivationCanceledEvent() {
        super("process_activation_canceled_evt");
    }
}
