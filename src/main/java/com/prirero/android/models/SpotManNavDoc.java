package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.prirero.android.models.navdoc.EnumNavDoc;

/**
 * The event's main menu, the "nav_spotman" document: an enum nav whose elements the "More" tab
 * lists.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
// Read as it is, whatever nav type it names ("enum_nav" would pick EnumNavDoc, no SpotManNavDoc).
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class SpotManNavDoc extends EnumNavDoc {

    private static final long serialVersionUID = 1L;
}
