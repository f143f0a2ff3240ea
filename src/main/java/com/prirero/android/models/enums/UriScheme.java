package com.prirero.android.models.enums;

import android.net.Uri;

/**
 * URI schemes of the media the app can open. Anything else is UNKNOWN.
 */
public enum UriScheme {
    FILE("file"),
    HTTP("http"),
    HTTPS("https"),
    UNKNOWN("");

    private final String scheme;

    UriScheme(String scheme) {
        this.scheme = scheme;
    }

    public static UriScheme fromUriString(String uriString) {
        String scheme = uriString == null ? null : Uri.parse(uriString).getScheme();
        for (UriScheme value : values()) {
            if (value != UNKNOWN && value.scheme.equalsIgnoreCase(scheme)) {
                return value;
            }
        }
        return UNKNOWN;
    }
}
