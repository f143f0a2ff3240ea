package com.prirero.android.utils.analytics.properties;

/**
 * Properties of a login: how the user activated, the app's brand, whether it worked and the error.
 */
public class LoginProperty extends AnalyticEventProperty {

    public enum State {
        Ok, Ko
    }

    public LoginProperty(String activationType, String branding, State state, Integer errorCode) {
        put("activation_type", activationType);
        put("branding", branding);
        put("state", state.name());
        if (errorCode != null) {
            put("error_code", errorCode);
        }
    }
}
