package com.prirero.android.helpers;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.R;
import com.prirero.android.api.PrireRoUri;
import com.prirero.android.functions.PrireRoFunction;
import com.prirero.android.models.NavEvent;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.RenderValues;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs nav events and actions outside a nav fragment: each function runs against the screen
 * shown in the activity's nav host.
 */
public class NavEventsUtils {

    private static final String TAG = NavEventsUtils.class.getSimpleName();

    public static void runEvents(@Nullable List<NavEvent> events, NavEvent.NavEventType type, RenderValues values) {
        runEvents(events, type, values, null);
    }

    /** Runs every event of the list, whatever its type. */
    public static void runEvents(@Nullable List<NavEvent> events, RenderValues values, @Nullable Context context) {
        runEvents(events, null, values, context);
    }

    /**
     * Runs, in order, the events of the given type (all of them for a null type). Each target is
     * rendered with the values; a failing one is logged and the rest still run.
     */
    public static void runEvents(@Nullable List<NavEvent> events, @Nullable NavEvent.NavEventType type, RenderValues values, @Nullable Context context) {
        if (events == null) return;
        for (NavEvent event : events) {
            if (event != null && (type == null || event.getType() == type)) {
                run(MustacheHelper.execute(event.getTarget(), values), context);
            }
        }
    }

    /**
     * Runs action URIs in order.
     */
    public static void runActions(@Nullable List<String> actions) {
        if (actions == null) return;
        for (String action : actions) {
            run(action, null);
        }
    }

    /**
     * Runs an action given as a map: {"method": "presentNav", "params": {...}}.
     */
    @SuppressWarnings("unchecked")
    public static void runEvent(HashMap<String, Object> action) {
        try {
            final Object params = action.get("params");
            final PrireRoUri uri = new PrireRoUri("prirero", String.valueOf(action.get("method")),
                    params instanceof Map ? new HashMap<>((Map<String, Object>) params) : new HashMap<>(), false);
            execute(uri, null);
        } catch (Exception e) {
            PrireRoLog.e(TAG, "Unable to run action " + action, e);
        }
    }

    private static void run(@Nullable String target, @Nullable Context context) {
        try {
            execute(PrireRoUri.parse(target), context);
        } catch (Exception e) {
            PrireRoLog.e(TAG, "Unable to run event " + target, e);
        }
    }

    private static void execute(PrireRoUri uri, @Nullable Context context) {
        final PrireRoFunction function = uri.getFunction();
        if (function != null) {
            function.execute(currentFragment(context));
        } else {
            PrireRoLog.w(TAG, "No function for " + uri);
        }
    }

    /**
     * The screen shown in the nav host of the given activity, else of the current one.
     */
    @Nullable
    public static Fragment currentFragment(@Nullable Context context) {
        final Activity activity = context instanceof Activity ? (Activity) context : PrireRoApplication.getInstance().getCurrentActivity();
        if (!(activity instanceof FragmentActivity)) return null;
        final Fragment navHost = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return navHost == null ? null : navHost.getChildFragmentManager().getPrimaryNavigationFragment();
    }
}
