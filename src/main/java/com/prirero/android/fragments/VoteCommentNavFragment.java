/*
 * Hosts a voting pane, a comment pane or both for one interactive session. On view creation,
 * NavDocumentLoader gets the session in the background, either from the nav doc's embedded voting
 * data or from the event database. On success, and once an activity is visible, loadFragments
 * builds VoteFragment and CommentFragment children into the VoteCommentFragmentView. With live
 * slides voting enabled, a polling task then rebuilds the children each time the reported vote
 * question id changes. A menu item switches between panes only when the session has both votes and
 * comments and the view is not fullscreen.
 */
package com.prirero.android.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.navigation.fragment.NavHostFragment;

import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.api.exceptions.DatabaseOperationException;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.dto.LiveSlidesInfo;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.DataSource;
import com.prirero.android.models.InteractiveSession;
import com.prirero.android.models.navdoc.VoteCommentNavDoc;
import com.prirero.android.models.navdocsections.LiveSlidesSettings;
import com.prirero.android.tasks.LiveSlidesVotingUpdatesTask;
import com.prirero.android.ui.views.VoteCommentFragmentView;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.util.Objects;

public class VoteCommentNavFragment extends NavFragment<VoteCommentNavDoc, VoteCommentFragmentView> {

    protected static final String TAG = VoteCommentNavFragment.class.getSimpleName();

    protected InteractiveSession interactiveSession;

    protected VoteFragment voteFragment;
    CommentFragment commentFragment;

    private LiveSlidesVotingUpdatesTask liveSlidesVotingUpdatesTask;

    /**
     * @return the id of the child doc, i.e. the InteractiveSession
     */
    protected String getChildDocId() {
        // The data source's doc id wins; a null or empty one falls back to the nav doc's own
        // session id, and the result is rendered through MustacheHelper with empty RenderValues.
        String childDocId = null;
        DataSource dataSource = getParentNavDoc().getDataSource();
        if (dataSource != null) {
            childDocId = dataSource.getDocId();
        }
        childDocId = TextUtils.isEmpty(childDocId) ?
                getParentNavDoc().getInteractiveSessionDocId() :
                childDocId;
        return MustacheHelper.execute(childDocId, new RenderValues());
    }

    public VoteCommentNavDoc getParentNavDoc() {
        return navDoc;
    }

    /**
     * Load the voting and/or comment fragment, depending on the InteractiveSession
     */
    protected void loadFragments(InteractiveSession session) {
        // A null session does nothing; the loader leaves one null when live slides voting
        // tolerates a missing child doc.
        if (session == null) return;

        if (session.hasVotes()) {
            // Every call makes new child fragments, so repeated live updates replace the vote pane
            // with a fresh instance.
            voteFragment = new VoteFragment();
            voteFragment.setInteractiveSession(session);
            voteFragment.setParentNavDoc(getParentNavDoc());

            navView.replaceVoteFragment(voteFragment);
            navView.showVotingPane();
        }

        if (session.hasComments()) {
            commentFragment = new CommentFragment();
            commentFragment.setInteractiveSession(session);
            commentFragment.setParentNavDoc(getParentNavDoc());

            navView.addCommentFragmentIfNecessary(commentFragment);

            // interactiveSession is assigned only in this branch, and setNavMenu checks it, so the
            // switch item exists only when both panes are available outside fullscreen; the menu
            // is then invalidated so it is rebuilt.
            if (session.hasVotes() && !getParentNavDoc().isFullscreen()) {
                // let the button switch between views
                interactiveSession = session;

                getActivity().invalidateOptionsMenu();
            } else {
                // only comments, or fullscreen: show the comments
                navView.showCommentPane();
            }
        }

    }

    @Override
    public boolean providesOptionsMenu() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflateFragmentView(inflater, container, R.layout.fragment_votecomment_nav);

        navView = new VoteCommentFragmentView(this, getParentNavDoc(), v);

        // A new loader runs for each created view, so a recreated view fetches the session again.
        new NavDocumentLoader().execute();

        return v;
    }

    @Override
    public void onDestroy() {
        // Stops live polling so no further updates reach this fragment after destruction.
        if (liveSlidesVotingUpdatesTask != null) {
            liveSlidesVotingUpdatesTask.cancel(true);
            liveSlidesVotingUpdatesTask = null;
        }

        super.onDestroy();
    }

    @Override
    public void setNavMenu() {
        // If both panes are shown or both hidden, there is nothing to switch between, so no menu
        // is added.
        if (navView.isVoteShown() == navView.isCommentShown()) return;
        if (interactiveSession != null && interactiveSession.hasVotes() && interactiveSession.hasComments()) {
            Menu menu = inflateMenu(R.menu.vote_comment_menu);

            MenuItem switchVoteCommentMenuItem = menu.findItem(R.id.menu_switch_vote_comment);
            final String switchToCommentingTitle = navView.translate("switch_to_commenting");
            final String switchToVotingTitle = navView.translate("switch_to_voting");
            switchVoteCommentMenuItem.setTitle(navView.isVoteShown() ? switchToCommentingTitle : switchToVotingTitle);
            // Each click shows the other pane and retitles the item to name the pane not shown,
            // e.g. voting visible gives the "switch_to_commenting" title, and a click shows
            // comments and sets "switch_to_voting".
            switchVoteCommentMenuItem.setOnMenuItemClickListener(menuItem -> {
                if (navView.isVoteShown()) {
                    navView.showCommentPane();
                    switchVoteCommentMenuItem.setTitle(switchToVotingTitle);
                } else {
                    navView.showVotingPane();
                    switchVoteCommentMenuItem.setTitle(switchToCommentingTitle);
                }
                return true;
            });

            Themer.themeMenuIcons(menu);
        }
    }

    @Override
    protected void onReloadTriggered() {
    }

    protected class NavDocumentLoader extends SimpleTask {

        protected InteractiveSession childNavDoc;

        @Override
        protected void doInBackground() throws Exception {

            PrireRoDatabase eventDatabase = PrireRoApplication.getInstance().getActiveEvent().getEventDatabase();

            // Embedded voting data takes precedence and avoids the database lookup entirely.
            if (navDoc.getVotingData() != null) {
                childNavDoc = navDoc.getVotingData();
            } else {
                try {
                    childNavDoc = eventDatabase.get(InteractiveSession.class, getChildDocId());
                } catch (DatabaseOperationException e) {
                    // A missing child doc is fatal only without live slides; otherwise childNavDoc
                    // stays null and the session arrives later from polling.
                    if (!navDoc.isLiveSlidesVotingEnabled()) {
                        throw e;
                    } else {
                        // Live Slides enabled, the child doc may be missing
                        PrireRoLog.w(TAG, "Default vote/comment child doc missing", e);
                    }
                }
            }

        }

        @Override
        protected void onError(Throwable e) {
            super.onError(e);
            ErrorUiNotifier.showDialog(
                    1320,
                    "votecomment_nav.fetch_vote_failed");

            // After the error dialog the fragment leaves the screen by popping the navigation back
            // stack.
            NavHostFragment.findNavController(VoteCommentNavFragment.this).popBackStack();
        }

        @Override
        protected void onSuccess() {
            // Work is deferred until an activity is visible; a null activity means the fragment is
            // detached, so nothing is loaded.
            AppHelper.INSTANCE.onActivityVisible((manager) -> {
                if (getActivity() == null) {
                    return;
                }

                loadFragments(childNavDoc);

                if (navDoc.isLiveSlidesVotingEnabled()) {
                    startLiveVoting();
                }
            });
        }
    }

    private void startLiveVoting() {
        LiveSlidesSettings liveSlidesVotingSettings = navDoc.getLiveSlidesVotingSettings();

        // A recreated view starts its own polling; the one of the earlier view stops.
        if (liveSlidesVotingUpdatesTask != null) {
            liveSlidesVotingUpdatesTask.cancel(true);
        }
        // Polls the live slides URL at the configured refresh interval, delivering each result to
        // onNewInfo.
        liveSlidesVotingUpdatesTask = new LiveSlidesVotingUpdatesTask(liveSlidesVotingSettings.getRefreshInterval()) {

            private String lastVoteQuestionId;

            @Override
            public void onNewInfo(LiveSlidesInfo info) {
                AppHelper.INSTANCE.onActivityVisible((manager) -> {
                    if (getActivity() == null) {
                        return;
                    }

                    PrireRoLog.v("LIVE_VOTE", "get " + info);
                    // Leaving voting mode pops this screen only after some question has been
                    // loaded; before the first question, lastVoteQuestionId is null and the screen
                    // stays.
                    if (info.getMode() != LiveSlidesInfo.LiveMode.Voting && lastVoteQuestionId != null) {
                        NavHostFragment.findNavController(VoteCommentNavFragment.this).popBackStack();
                    }

                    LiveSlidesInfo.LiveVoteInfo votingInfo = info.getVotingInfo();
                    if (votingInfo == null) {
                        return;
                    }
                    String voteQuestionId = votingInfo.getVoteQuestionId();
                    PrireRoLog.v("LIVE_VOTE", voteQuestionId);
                    // Repeated reports of the same question are ignored, e.g. ids A, A, B load
                    // fragments for A, skip, then load B.
                    if (Objects.equals(voteQuestionId, lastVoteQuestionId)) {
                        return;
                    }

                    PrireRoLog.e("LIVE_VOTE", voteQuestionId + " != " + lastVoteQuestionId);

                    lastVoteQuestionId = voteQuestionId;
                    loadFragments(votingInfo.getVoteNavDoc());
                });
            }
        };

        liveSlidesVotingUpdatesTask.execute(liveSlidesVotingSettings.getLiveSlidesUrl());
    }

}
