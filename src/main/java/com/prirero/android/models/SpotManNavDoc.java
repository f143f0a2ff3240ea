package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.prirero.android.models.navdoc.EnumNavDoc;

/**
 * The event's main menu, the "nav_spotman" document: an enum nav whose elements the "More" tab
 * lists.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type",
        visible = true, defaultImpl = SpotManNavDoc.class)
public class SpotManNavDoc extends EnumNavDoc {

    private static final long serialVersionUID = 1L;
}
