/*
 * Shows vote buttons for one interactive session and posts the chosen value to the server. A
 * button click goes through VoteButtonClickCallBack into a Handler that delays the vote by 100 ms
 * and drops any still-pending one. castVote then posts the person id, session id and value on a
 * background SimpleTask. The session's "confirm" vote info decides feedback: "info" shows
 * snackbars for posting, success and failure, and "server" shows a progress bar.
 * setInteractiveSession and setParentNavDoc must be called before onCreate and onCreateView,
 * because both read these fields.
 */
package com.prirero.android.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoNode;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.models.InteractiveSession;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.models.navdoc.VoteCommentNavDoc;
import com.prirero.android.ui.views.VoteFragmentView;
import com.prirero.android.utils.PrireRoLog;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Response;

public class VoteFragment extends CoreFragment {
    protected static final String TAG = VoteFragment.class.getSimpleName();
    public static final String INFO_CONFIRM_TYPE = "info";
    public static final String SERVER_CONFIRM_TYPE = "server";
    public static final String NO_INTERNET_CONNECTION_ERROR = "Missing Internet connection";
    public static final String POSTING_FAILED_ERROR = "Posting failed";
    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();

    protected VoteCommentNavDoc parentNavDoc;
    private VoteFragmentView view;
    private InteractiveSession interactiveSession;
    protected String confirmType;
    protected android.os.Handler handler = new android.os.Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.obj is the Integer value boxed by obtainMessage in VoteButtonClickCallBack.
            int voteValue = (Integer) msg.obj;
            castVote(voteValue);
        }
    };


    protected void castVote(int voteValue) {
        new SimpleTask() {
            @Override
            protected void doInBackground()
                    throws Exception {
                PrireRoEvent event = mApp.getActiveEvent();
                Map<String, Object> motionData = new LinkedHashMap<>();
                motionData.put("pid", event.getPersonId());
                motionData.put("interactivesessionid", interactiveSession.getId());
                motionData.put("castvalue", voteValue);

                Response response = PrireRoNode.postVote(event, motionData);
                // A non-successful response is turned into an exception so that onError, and with
                // it onVotingError, runs.
                if (!response.isSuccessful()) {
                    PrireRoLog.e(TAG, "Posting failed, request result was unsuccessful: " + response.message());
                    throw new Exception("Posting failed: " + response.message());
                }
            }

            @Override
            protected void onPreExecute() {
                // equalsIgnoreCase returns false for a null confirmType, so with no confirm
                // setting no feedback is shown before posting.
                if (INFO_CONFIRM_TYPE.equalsIgnoreCase(confirmType)) {
                    view.displaySnackbar(view.translate("posting_vote"), BaseTransientBottomBar.LENGTH_INDEFINITE);
                } else if (SERVER_CONFIRM_TYPE.equalsIgnoreCase(confirmType)) {
                    view.showProgressBar();
                }
            }

            @Override
            protected void onError(Throwable e) {
                onVotingError(e);
            }

            @Override
            protected void onSuccess() {
                view.hideProgressBar();
                if (INFO_CONFIRM_TYPE.equalsIgnoreCase(confirmType)) {
                    view.displaySnackbar(view.translate("vote_posted"), BaseTransientBottomBar.LENGTH_SHORT);
                }
            }
        }.execute();
    }

    public VoteFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the instance across configuration changes, so the session and parent doc passed
        // through setters are not lost.
        this.setRetainInstance(true);
        this.hasToolbar = false;

        // confirmType is read only here; with no vote info it stays null and neither snackbars nor
        // the progress bar appear.
        if (this.interactiveSession != null && this.interactiveSession.getVoteInfo() != null) {
            this.confirmType = (String) this.interactiveSession.getVoteInfo().get("confirm");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = this.inflateFragmentView(inflater, container, R.layout.fragment_voting);
        this.view = new VoteFragmentView(this, interactiveSession, view);
        this.view.setButtonCallBack(new VoteButtonClickCallBack());
        this.view.setParentNavDoc(parentNavDoc);
        this.view.setupViews();
        this.view.themeViews();
        return this.view.getView();
    }

    @Override
    public void setTitle() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (view != null) view.hideLoadingDialog();
    }

    @VisibleForTesting
    public void onVotingError(@NonNull Throwable e) {
        view.hideProgressBar();
        // The offline message appears whatever the confirm type; an online failure is reported
        // only in "info" mode, and "server" mode just hides the progress bar.
        if (!NetworkHelper.isOnline()) {
            view.displaySnackbar(NO_INTERNET_CONNECTION_ERROR, BaseTransientBottomBar.LENGTH_SHORT);
        } else if (INFO_CONFIRM_TYPE.equalsIgnoreCase(confirmType)) {
            view.displaySnackbar(POSTING_FAILED_ERROR, BaseTransientBottomBar.LENGTH_SHORT);
        }
    }

    @VisibleForTesting
    public void setConfirmType(final String confirmType) {
        this.confirmType = confirmType;
    }

    @VisibleForTesting
    public void setNavView(VoteFragmentView navView) {
        this.view = navView;
    }

    public void setInteractiveSession(InteractiveSession session) {
        this.interactiveSession = session;
    }

    public void setParentNavDoc(VoteCommentNavDoc navDoc) {
        parentNavDoc = navDoc;
    }

    public class VoteButtonClickCallBack {
        public void handleVoteButtonClick(int value) {
            // Debounces clicks: clicking 2 and then 3 within 100 ms removes the pending message
            // for 2, so only 3 is cast.
            handler.removeMessages(0);
            Message m = handler.obtainMessage(0, value);
            handler.sendMessageDelayed(m, 100);
        }
    }
}
