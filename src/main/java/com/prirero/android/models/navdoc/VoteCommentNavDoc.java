package com.prirero.android.models.navdoc;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.models.InteractiveSession;
import com.prirero.android.models.navdocsections.LiveSlidesSettings;

/**
 * The vote/comment screen ("votecomment_nav") of an interactive session: the session is given in
 * the doc (voting_data), named by its data source's doc id or by interactive_session_id, or, with
 * live-slides voting, the one the node reports while a vote runs.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VoteCommentNavDoc extends NavDoc {

    private static final long serialVersionUID = 1L;

    /** Id of the InteractiveSession document; a Mustache template. */
    @JsonProperty("interactive_session_id")
    private String interactiveSessionDocId;

    @JsonProperty("voting_data")
    private InteractiveSession votingData;

    @JsonProperty("live_slides_voting")
    private LiveSlidesSettings liveSlidesVotingSettings;

    public String getInteractiveSessionDocId() {
        return interactiveSessionDocId;
    }

    @Nullable
    public InteractiveSession getVotingData() {
        return votingData;
    }

    @JsonIgnore
    public boolean isLiveSlidesVotingEnabled() {
        return liveSlidesVotingSettings != null;
    }

    @Nullable
    public LiveSlidesSettings getLiveSlidesVotingSettings() {
        return liveSlidesVotingSettings;
    }
}
