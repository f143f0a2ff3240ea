package com.prirero.android.models.navdoc;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.models.NavEvent;
import com.prirero.android.models.navdocsections.LiveSlidesSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * A PDF document ("document_nav"): its URL and, for live slides, where the live page is read, the
 * toolbar actions, the Q&A events and the voting screen.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DocumentNavDoc extends NavDoc {

    private static final long serialVersionUID = 1L;

    public static final String FEATURE_EDIT = "edit";
    public static final String FEATURE_GRID = "grid";
    public static final String FEATURE_QNA = "qna";
    public static final String FEATURE_SEARCH = "search";
    public static final String FEATURE_SHARE = "share";
    public static final String FEATURE_VOTING = "voting";

    /** URL of the PDF file; a Mustache template. */
    @JsonProperty("url")
    private String url;

    /** Present for a live-slides document. */
    @JsonProperty("live_slides")
    private LiveSlidesSettings liveSlidesSettings;

    @JsonProperty("live_voting")
    private boolean liveVotingEnabled;

    /** Toolbar actions shown on a live-slides document (FEATURE_* values). */
    @JsonProperty("pdf_toolbar")
    private ArrayList<String> pdfToolbarFeatures;

    @JsonProperty("qna")
    private ArrayList<NavEvent> qnaEvents;

    @JsonProperty("voting_nav")
    private VoteCommentNavDoc votingNavDoc;

    public String getUrl() {
        return url;
    }

    @JsonIgnore
    public boolean isLiveSlidesEnabled() {
        return liveSlidesSettings != null;
    }

    /**
     * True when a vote started during live slides opens the voting screen.
     */
    public boolean isLiveVotingEnabled() {
        return liveVotingEnabled && votingNavDoc != null;
    }

    @Nullable
    public LiveSlidesSettings getLiveSlidesSettings() {
        return liveSlidesSettings;
    }

    @NonNull
    public List<String> getPdfToolbarFeatures() {
        return pdfToolbarFeatures == null ? new ArrayList<>() : pdfToolbarFeatures;
    }

    @NonNull
    public List<NavEvent> getQnaEvents() {
        return qnaEvents == null ? new ArrayList<>() : qnaEvents;
    }

    @Nullable
    public VoteCommentNavDoc getVotingNavDoc() {
        return votingNavDoc;
    }
}
