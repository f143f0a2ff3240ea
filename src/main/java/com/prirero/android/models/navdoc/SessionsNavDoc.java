package com.prirero.android.models.navdoc;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The sessions list nav doc (sessionslist_nav): a list doc whose master rows expand to show the
 * sessions listed in their "sessions" field.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SessionsNavDoc extends DecoratedNavDoc {

    private static final long serialVersionUID = 1L;
}
