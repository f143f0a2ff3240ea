package com.prirero.android.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.models.InteractiveSession;

/**
 * The live state of a slides session as the node reports it: the page shown to the audience and,
 * while a vote runs, the vote's question.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LiveSlidesInfo {

    public enum LiveMode {
        Voting, SLIDES;

        /** Matching ignores case; an unknown or missing mode counts as SLIDES. */
        @JsonCreator
        public static LiveMode fromString(String mode) {
            return "voting".equalsIgnoreCase(mode) ? Voting : SLIDES;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class LiveVoteInfo {
        @JsonProperty("vote_question_id")
        private String voteQuestionId;

        /** The interactive session of the running vote. */
        @JsonProperty("vote_nav_doc")
        private InteractiveSession voteNavDoc;

        public String getVoteQuestionId() {
            return voteQuestionId;
        }

        public InteractiveSession getVoteNavDoc() {
            return voteNavDoc;
        }

        @Override
        public String toString() {
            return "LiveVoteInfo{" + voteQuestionId + "}";
        }
    }

    @JsonProperty("mode")
    private LiveMode mode = LiveMode.SLIDES;

    /** Zero-based page index, or null when the node names none. */
    @JsonProperty("page")
    private Integer pageToDisplay;

    @JsonProperty("voting")
    private LiveVoteInfo votingInfo;

    public LiveMode getMode() {
        return mode;
    }

    public Integer getPageToDisplay() {
        return pageToDisplay;
    }

    public LiveVoteInfo getVotingInfo() {
        return votingInfo;
    }

    @Override
    public String toString() {
        return "LiveSlidesInfo{mode=" + mode + ", page=" + pageToDisplay + ", voting=" + votingInfo + "}";
    }
}
