package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Reply of the invitations service for an account: its invitations and the categories that group
 * them in the event list.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InvitationResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    public List<Category> categories = new ArrayList<>();
    public List<Invitation> invitations = new ArrayList<>();

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Category implements Serializable {

        private static final long serialVersionUID = 1L;

        public String id;
        public String title;
        public int order;

        public Category() {
        }

        public Category(String id, String title, int order) {
            this.id = id;
            this.title = title;
            this.order = order;
        }
    }
}
