/*
 * Pops the top back-stack entry once an activity is visible, then runs the "on" nav events for the
 * outcome. Success events also run when no `NavController` is found. Fail events run only when
 * popping, or running the Success events, throws.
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
import com.prirero.android.utils.PrireRoLog;

import java.util.List;

public class CloseFullScreenNavFunction extends PrireRoFunction {
    protected static final String TAG = CloseFullScreenNavFunction.class.getSimpleName();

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
        // Parameters and the controller are read inside the callback, only when an activity is
        // visible. The manager argument is not used.
        AppHelper.INSTANCE.onActivityVisible(manager -> {
            CloseParams parameters = getParameters(CloseParams.class);
            List<NavEvent> onEvents = null;

            if (parameters != null) {
                onEvents = parameters.getNavEventSpecs();
            }

            RenderValues renderValues = new RenderValues();

            try {
                NavController navController = NavigationUtils.retrieveNavController();

                // A missing controller is not treated as a failure here, so the Success events
                // below still run.
                if (navController != null) {
                    navController.popBackStack();
                }

                NavEventsUtils.runEvents(onEvents, NavEvent.NavEventType.Success, renderValues,
                        targetFragment.getContext());
            } catch (Exception e) {
                PrireRoLog.w(TAG, "Unable to pop backstack!", e);
                NavEventsUtils.runEvents(onEvents, NavEvent.NavEventType.Fail, renderValues,
                        targetFragment.getContext());
            }
        });
    }
}
