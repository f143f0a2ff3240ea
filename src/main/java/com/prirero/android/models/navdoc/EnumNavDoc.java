package com.prirero.android.models.navdoc;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.models.SpotManRowNavDoc;

import java.util.ArrayList;
import java.util.List;

/**
 * The enum (menu) nav doc: header rows followed by element rows, each a small nav doc of its own.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EnumNavDoc extends NavDoc {

    private static final long serialVersionUID = 1L;

    @JsonProperty("headers")
    private List<RenderableNavDoc> headers = new ArrayList<>();
    @JsonProperty("elements")
    private List<SpotManRowNavDoc> elements = new ArrayList<>();
    @JsonProperty("banner_layout")
    private boolean bannerLayoutEnabled;

    public List<RenderableNavDoc> getHeaders() {
        return headers;
    }

    public List<? extends RenderableNavDoc> getElements() {
        return elements;
    }

    public boolean isBannerLayoutEnabled() {
        return bannerLayoutEnabled;
    }
}
