/*
 * Pops the top back-stack entry once an activity is visible, then runs the "on" nav events.
 * Success events run only after a pop was issued. Fail events run when there is no
 * `NavController`, or when popping or running the Success events throws.
 */
package com.prirero.android.functions;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.NavEventsUtils;
import com.prirero.android.models.NavEvent;
import com.prirero.android.navigation.NavigationUtils;
import com.prirero.android.utils.RenderValues;

import java.util.List;

import timber.log.Timber;

public class CloseLastNavFunction extends PrireRoFunction {

    /**
     * Jackson-bound parameters. The "on" list may be null and is passed to `runEvents` unchanged.
     */
    public static class CloseParams {
        @JsonProperty("on")
        List<NavEvent> mNavEventSpecs;

        public List<NavEvent> getNavEventSpecs() {
            return mNavEventSpecs;
        }
    }

    @Override
    public void execute(Fragment targetFragment) {
        AppHelper.INSTANCE.onActivityVisible(manager -> {
            CloseParams parameters = getParameters(CloseParams.class);
            List<NavEvent> onEvents = null;

            if (parameters != null) {
                onEvents = parameters.getNavEventSpecs();
            }

            RenderValues renderValues = new RenderValues();

            try {
                NavController navController = NavigationUtils.retrieveNavController();
                // Unlike the full-screen close, a missing controller counts as a failure.
                if (navController != null) {
                    navController.popBackStack();

                    NavEventsUtils.runEvents(onEvents, NavEvent.NavEventType.Success,
                            renderValues, targetFragment.getContext());
                } else {
                    NavEventsUtils.runEvents(onEvents, NavEvent.NavEventType.Fail,
                            renderValues, targetFragment.getContext());
                }
            } catch (Exception e) {
                // Reached when `popBackStack` or the Success events throw, so both kinds of events
                // can run for one call.
                Timber.w(e, "Unable to pop backstack!");
                NavEventsUtils.runEvents(onEvents, NavEvent.NavEventType.Fail, renderValues,
                        targetFragment.getContext());
            }
        });
    }
}
