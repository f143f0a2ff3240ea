package com.prirero.android.functions;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import com.prirero.android.api.PrireRoUri;
import com.prirero.android.utils.ObjectMapperFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * An action that an action URI names (its method, e.g. "openNav"). PrireRoUri builds it and hands
 * it its parameters; execute runs it against the fragment that triggered it.
 */
public abstract class PrireRoFunction {

    /**
     * Method names of the action URIs and the functions that run them.
     */
    private static final Map<String, Class<? extends PrireRoFunction>> FUNCTIONS = new HashMap<>();

    static {
        FUNCTIONS.put("openNav", OpenNavFunction.class);
        FUNCTIONS.put("presentNav", PresentNavFunction.class);
        FUNCTIONS.put("showNav", ShowNavFunction.class);
        FUNCTIONS.put("resetNavigation", ResetNavigationFunction.class);
        FUNCTIONS.put("closeLastNav", CloseLastNavFunction.class);
        FUNCTIONS.put("closeFullScreenNav", CloseFullScreenNavFunction.class);
        FUNCTIONS.put("openEventsList", OpenEventsListFunction.class);
        FUNCTIONS.put("openAppSettings", OpenAppSettingsFunction.class);
        FUNCTIONS.put("logout", LogoutFunction.class);
        FUNCTIONS.put("pictureInPicture", PictureInPictureFunction.class);
        FUNCTIONS.put("oneTimeReplication", OneTimeReplicationFunction.class);
        FUNCTIONS.put("runscript", RunScriptFunction.class);
    }

    protected PrireRoUri mUri;

    public PrireRoFunction() {
    }

    /**
     * A new function for the method name (matched ignoring case), or null when no function has
     * that name.
     */
    public static PrireRoFunction forMethod(String method) {
        if (method == null) return null;
        for (Map.Entry<String, Class<? extends PrireRoFunction>> entry : FUNCTIONS.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(method)) {
                try {
                    return entry.getValue().newInstance();
                } catch (IllegalAccessException | InstantiationException e) {
                    throw new IllegalStateException("Unable to create function " + method, e);
                }
            }
        }
        return null;
    }

    /**
     * Puts the pair into the "params" map of an action given as a map ({method, params}),
     * creating that map when the action has none.
     */
    @SuppressWarnings("unchecked")
    public static void addParam(Map<String, Object> action, Pair<String, String> param) {
        Object params = action.get("params");
        Map<String, Object> paramsMap = params instanceof Map ? new HashMap<>((Map<String, Object>) params) : new HashMap<>();
        paramsMap.put(param.first, param.second);
        action.put("params", paramsMap);
    }

    public abstract void execute(Fragment fragment);

    public void setUri(PrireRoUri uri) {
        mUri = uri;
    }

    /**
     * The URI's parameters, or null when there are none.
     */
    public Map<String, Object> getParameters() {
        return mUri == null ? null : mUri.getParams();
    }

    /**
     * The parameters converted to the given type, or null when there are none.
     */
    public <T> T getParameters(Class<T> type) {
        Map<String, Object> params = getParameters();
        return params == null ? null : ObjectMapperFactory.getObjectMapper().convertValue(params, type);
    }

    /**
     * True for a function run before the event starts that shows no screen: its caller reports it
     * done at once. A function with a UI reports it when its screen goes away.
     */
    public boolean isBeforeStartFunctionWithoutUi() {
        return mUri != null && mUri.isBeforeStart() && !(this instanceof UIPrireRoFunction);
    }
}
