package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * An event an account is invited to: installing it activates the event with its code.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Invitation implements Serializable {

    private static final long serialVersionUID = 1L;

    public String code;
    public String eventId;
    public String title;
    public String subtitle;
    public String stage;
    public String start;
    public String end;
    public String timezone;
    public String categoryId;
    public String imageUrl;
    /**
     * The account (e-mail) the invitation came to.
     */
    public String username;
}
