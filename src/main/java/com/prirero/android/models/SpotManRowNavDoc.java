package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.prirero.android.models.navdoc.RenderableNavDoc;

/**
 * One element row of an enum nav. Elements that the navigation bar already shows are left out of
 * the menu.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type",
        visible = true, defaultImpl = SpotManRowNavDoc.class)
public class SpotManRowNavDoc extends RenderableNavDoc {

    private static final long serialVersionUID = 1L;

    @JsonProperty("in_nav_bar")
    private boolean inNavBar;

    public boolean isInNavBar() {
        return inNavBar;
    }
}
