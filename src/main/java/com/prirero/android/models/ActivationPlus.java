package com.prirero.android.models;

import java.io.Serializable;

/**
 * The attendee field and value a standard-plus activation sends with the code.
 */
public class ActivationPlus implements Serializable {

    private final String paxField;
    private final String paxValue;

    public ActivationPlus(String paxField, String paxValue) {
        this.paxField = paxField;
        this.paxValue = paxValue;
    }

    public String getPaxField() {
        return paxField;
    }

    public String getPaxValue() {
        return paxValue;
    }
}
