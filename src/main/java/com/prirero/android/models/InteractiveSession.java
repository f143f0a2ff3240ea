package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A session document that the audience votes on and/or comments on. "votes" holds the vote
 * (confirm, question, options with label and value); "comments" holds the comment settings
 * (confirm, fp_type, method, repliers).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InteractiveSession implements Serializable {

    private static final long serialVersionUID = 1L;

    @JsonProperty("_id")
    private String id;

    @JsonProperty("title")
    private String title;

    @JsonProperty("votes")
    private HashMap<String, Object> voteInfo;

    @JsonProperty("comments")
    private HashMap<String, Object> comments;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean hasVotes() {
        return voteInfo != null;
    }

    public boolean hasComments() {
        return comments != null;
    }

    public Map<String, Object> getVoteInfo() {
        return voteInfo;
    }

    public Map<String, Object> getComments() {
        return comments;
    }
}
