/*
 * Navigates to the event list, passing this function's parameters, when present, as the "params"
 * argument. Nothing happens when no `NavController` is available.
 */
package com.prirero.android.functions;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.NavDirections;

import com.prirero.android.eventlist.EventListFragment;
import com.prirero.android.navigation.NavigationUtils;

import java.util.LinkedHashMap;

public class OpenEventsListFunction extends PrireRoFunction {
    @Override
    public void execute(final Fragment target) {

        NavDirections direction = EventListFragment.eventListDirection();
        if (getParameters() != null) {
            // Copying the parameters into a `LinkedHashMap` yields a `Serializable` map for
            // `putSerializable`, whatever map type `getParameters` returns, and keeps the entries
            // in the copy's iteration order.
            direction.getArguments()
                    .putSerializable("params", new LinkedHashMap<>(getParameters()));
        }
        NavController controller = NavigationUtils.retrieveNavController();

        if (controller != null) {
            controller.navigate(direction);
        }
    }
}
