/*
 * Polls live slide state through the inherited update task and turns each received LiveSlidesInfo
 * into listener callbacks. It reports a page change when the page differs from the last one, and a
 * voting request when live voting is enabled and a new vote question appears. lastPageToDisplay
 * and lastVoteQuestionId carry state between polls, so repeated identical info fires no repeat
 * callbacks.
 */
package com.prirero.android.pdf.task;

import androidx.annotation.VisibleForTesting;

import com.prirero.android.dto.LiveSlidesInfo;
import com.prirero.android.models.navdoc.DocumentNavDoc;
import com.prirero.android.tasks.LiveSlidesVotingUpdatesTask;

import java.util.Objects;

public class LiveSlidesUpdatesTask extends LiveSlidesVotingUpdatesTask {

    // Events navDoc
    private DocumentNavDoc     navDocument;
    private LiveSlidesListener liveSlidesListener;

    /**
     * Starts at 0, so before any info arrives the pre-execute hook reports page 0.
     */
    private int lastPageToDisplay = 0;

    // Used to track if we proxied a request for live voting
    private String lastVoteQuestionId;

    public LiveSlidesUpdatesTask(int refreshInterval,
                                 LiveSlidesListener liveSlidesListener,
                                 DocumentNavDoc navDocument) {
        super(refreshInterval);
        this.liveSlidesListener = liveSlidesListener;
        this.navDocument = navDocument;
    }

    @Override
    protected void onPreExecute() {
        // Make sure we have the current one even if there was no change since last check
        liveSlidesListener.onLivePageChanged(lastPageToDisplay);
    }

    @Override
    public void onNewInfo(LiveSlidesInfo slidesInfo) {
        if (isCancelled()) {
            super.cancel(true);
            return;
        }

        // Some sanity checks
        Integer pageToDisplay = slidesInfo.getPageToDisplay();
        // A null page leaves the stored page untouched; otherwise the boxed value is unboxed and
        // compared, so with 3 stored a report of 3 is ignored, while a report of 5 stores 5 and
        // fires one callback.
        if (pageToDisplay != null && pageToDisplay != lastPageToDisplay) {
            lastPageToDisplay = pageToDisplay;
            liveSlidesListener.onLivePageChanged(lastPageToDisplay);
        }

        switch (slidesInfo.getMode()) {
            case Voting:
                String voteQuestionId = slidesInfo.getVotingInfo().getVoteQuestionId();
                // Fires once per question id: ids "a", "a", "b" in three polls give two requests,
                // and Objects.equals also counts a null id as equal to a null last id.
                if (navDocument.isLiveVotingEnabled() && !Objects.equals(voteQuestionId, lastVoteQuestionId)) {
                    lastVoteQuestionId = voteQuestionId;
                    liveSlidesListener.onLivePageVotingRequested();
                }
                break;
            case SLIDES:
                // Clearing on return to slides lets the same question id trigger a request again
                // if it is shown later.
                lastVoteQuestionId = null;
                break;
            default:
                break;
        }
    }

    @VisibleForTesting
    public String getLastVoteQuestionId() {
        return lastVoteQuestionId;
    }

    public interface LiveSlidesListener {
        void onLivePageChanged(int pageNum);

        void onLivePageVotingRequested();
    }
}
