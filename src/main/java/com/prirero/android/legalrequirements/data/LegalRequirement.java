package com.prirero.android.legalrequirements.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * A policy the user must accept: its label and the link to its text. The policy views keep the
 * user's choice in accepted.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LegalRequirement implements Serializable {

    private static final long serialVersionUID = 1L;

    public String link;
    public String linkLabel;
    /**
     * True for the document that the event list offers from its menu.
     */
    public boolean eventListDocument;
    public transient boolean accepted;
}
