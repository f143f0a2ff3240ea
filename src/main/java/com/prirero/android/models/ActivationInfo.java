/*
 * Jackson model of the activation page: the page type and texts, plus an ordered list of input
 * fields, each of which may carry selectable values. Unknown JSON keys are skipped at every level.
 * The list fields start empty, so a reply that omits "fields" or "values" yields empty lists
 * instead of null.
 */
package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * How the app's activation page looks and works, from the sign-in service:
 * {"type": "Standard"|"StandardPlus"|"AccountLogin"|"EmailLogin", "title", "description",
 * "button_title", "fields": [{"type": "Textfield"|"Number"|"Password"|"Email"|"Spinner", "id",
 * "label", "placeholder", "values": [{"identifier", "label"}]}]}
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ActivationInfo implements Serializable {

    /**
     * Jackson matches "type" to these constants by their exact names by default, so a string
     * outside them fails deserialization unless the mapper is configured otherwise.
     */
    public enum Type {
        Standard, StandardPlus, AccountLogin, EmailLogin
    }

    /**
     * Unlike Field.type, this has no default and stays null when the reply omits "type".
     */
    @JsonProperty("type")
    private Type type;
    @JsonProperty("title")
    private String title;
    @JsonProperty("description")
    private String description;
    @JsonProperty("button_title")
    private String buttonTitle;
    @JsonProperty("fields")
    private List<Field> fields = new ArrayList<>();

    public Type getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getButtonTitle() {
        return buttonTitle;
    }

    public List<Field> getFields() {
        return fields;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Field implements Serializable {
        /**
         * These values are matched by name in the same way, so the JSON must use this exact
         * spelling.
         */
        public enum FieldType {
            Textfield, Number, Password, Email, Spinner
        }

        /**
         * A field whose JSON has no "type" is treated as a Textfield.
         */
        @JsonProperty("type")
        private FieldType type = FieldType.Textfield;
        @JsonProperty("id")
        private String id;
        @JsonProperty("label")
        private String label;
        @JsonProperty("placeholder")
        private String placeholder;
        /**
         * Kept as a list, so the options stay in the order the reply gives them.
         */
        @JsonProperty("values")
        private List<Value> values = new ArrayList<>();

        public FieldType getType() {
            return type;
        }

        public String getId() {
            return id;
        }

        public String getLabel() {
            return label;
        }

        public String getPlaceholder() {
            return placeholder;
        }

        public List<Value> getValues() {
            return values;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Value implements Serializable {
        @JsonProperty("identifier")
        private String identifier;
        @JsonProperty("label")
        private String label;

        public String getIdentifier() {
            return identifier;
        }

        public String getLabel() {
            return label;
        }
    }
}
