/*
 * Maps one action's JSON object onto the ActionElement getters, turning free text into enums and
 * colours with fixed fallbacks. Enum text is matched without regard to case, and absent or
 * unmatched values fall back instead of throwing.
 */
package com.prirero.android.cardblock.elements.actions;

import android.graphics.Color;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.helpers.ThemeHelper;

/**
 * One action of an actions element, read from JSON: type "label", "icon" or "icon_with_label".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ActionElementImpl implements ActionsElementContract.ActionElement {

    @JsonProperty("type")
    private String type;
    @JsonProperty("icon_url")
    private String iconUrl;
    @JsonProperty("label")
    private String label;
    @JsonProperty("font_style")
    private String fontStyle;
    /**
     * Stays 14 when the JSON has no font_size.
     */
    @JsonProperty("font_size")
    private float fontSize = 14;
    @JsonProperty("color")
    private String color;
    @JsonProperty("path")
    private String path;
    @JsonProperty("params")
    private JsonNode params;

    @Override
    public ActionType getActionType() {
        if (type == null) return ActionType.UNKNOWN;
        try {
            // Upper-cases the text to match the enum names, so "icon_with_label" gives
            // ICON_WITH_LABEL; any other text gives UNKNOWN.
            return ActionType.valueOf(type.toUpperCase());
        } catch (IllegalArgumentException e) {
            return ActionType.UNKNOWN;
        }
    }

    @Override
    public String getActionIconUrl() {
        return iconUrl;
    }

    @Override
    public String getActionLabelText() {
        return label;
    }

    @Override
    public FontStyle getActionLabelFontStyle() {
        // Labels are bold when font_style is absent or matches no FontStyle name.
        if (fontStyle == null) return FontStyle.BOLD;
        try {
            return FontStyle.valueOf(fontStyle.toUpperCase());
        } catch (IllegalArgumentException e) {
            return FontStyle.BOLD;
        }
    }

    @Override
    public float getActionLabelFontSize() {
        return fontSize;
    }

    @Override
    public int getActionLabelColor() {
        // Color.BLACK is the fallback handed to ThemeHelper for the label colour.
        return ThemeHelper.getInstance().parseColor(color, Color.BLACK);
    }

    @Override
    public String getActionPath() {
        return path;
    }

    @Override
    public String getActionParams() {
        // A missing params gives "{}"; otherwise the node is written back as JSON text, so {"id":
        // 3} becomes {"id":3}.
        return params == null ? "{}" : params.toString();
    }
}
