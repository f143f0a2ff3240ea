package com.prirero.android.utils.analytics.events;

/**
 * Time spent on the event's home screen: added when it shows and again when the user is back on
 * it with nothing left to go back to.
 */
public class HomeEvent extends TimedEvent {

    public HomeEvent() {
        super("home_evt");
    }
}
