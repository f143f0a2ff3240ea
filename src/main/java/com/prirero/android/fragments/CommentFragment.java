/*
 * Comment-posting screen for an interactive session. The session and the parent nav doc arrive
 * through setters before onCreate, which reads the confirm mode, fp_type (default "qna_comment"),
 * post method and an optional repliers nav doc from the session's comment settings. onCreateView
 * builds a CommentFragmentView and, when repliers are configured, starts loading them;
 * updateReplierRows turns the loaded list into adapter rows for the replier picker. askQuestion
 * posts in a SimpleTask, either through the node API or by writing to the event database and
 * flushing upstream replication.
 */
package com.prirero.android.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.snackbar.Snackbar;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.adapters.listviews.ModelAdapter;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.api.PrireRoNode;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.models.InteractiveSession;
import com.prirero.android.models.ReplStreamType;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.models.navdoc.RowNavDoc;
import com.prirero.android.models.navdoc.VoteCommentNavDoc;
import com.prirero.android.services.ReplicationManager;
import com.prirero.android.tasks.precalculaterows.BaseRowsDataCalculator;
import com.prirero.android.ui.views.CommentFragmentView;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.PrireRoLog;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment responsible for rendering the UI and handling the action of posting comment
 */
public class CommentFragment extends CoreFragment {
    protected static final String TAG = CommentFragment.class.getSimpleName();

    public static final String REPLIER_NAV_NAME = "votecommentreplier_row";

    /**
     * "server" or "info" shows a progress bar while sending, and "info" also shows a snackbar on
     * success; any other value, including null, posts without feedback.
     */
    protected String mConfirmType;
    protected String mFpType;
    /**
     * "api" posts through PrireRoNode; any other value, including null, saves to the local event
     * database.
     */
    protected String mPostMethod;

    protected VoteCommentNavDoc mParentNavDoc;

    protected ModelAdapter mRepliersAdapter;
    protected RowNavDoc mRepliersNavDoc;

    private CommentFragmentView view;
    /**
     * Must be set before onCreateView; without it no view is built and the fragment shows nothing.
     */
    private InteractiveSession interactiveSession;

    @Override
    public void setTitle() {
    }

    public void setInteractiveSession(InteractiveSession session) {
        this.interactiveSession = session;
    }

    public void setParentNavDoc(VoteCommentNavDoc parentNavDoc) {
        this.mParentNavDoc = parentNavDoc;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the session and parent nav doc, which arrive through
        // setters rather than arguments, across configuration changes.
        setRetainInstance(true);
        hasToolbar = false;

        // Without a session or comment settings every config field stays null, including mFpType,
        // since its default is applied only inside this block.
        if(interactiveSession != null && interactiveSession.getComments() != null) {
            Map<String, Object> data = interactiveSession.getComments();
            mConfirmType = ((String)data.get("confirm"));
            mFpType = (String)data.get("fp_type");
            if (TextUtils.isEmpty(mFpType)) {
                mFpType = "qna_comment";
            }
            mPostMethod = (String)data.get("method");

            try {
                // If conversion fails, mRepliersNavDoc stays null and onCreateView skips the
                // replier picker entirely.
                mRepliersNavDoc = ObjectMapperFactory.getObjectMapper().convertValue(data.get("repliers"), RowNavDoc.class);
            } catch (Exception e) {
                PrireRoLog.w(TAG, "Unable to parse repliers feature information");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflateFragmentView(inflater, container, R.layout.fragment_comment);

        // The inflated root is discarded in this case, and view stays null, which showKeyboard
        // checks for.
        if (this.interactiveSession == null) {
            return null;
        }

        this.view = new CommentFragmentView(this, this.interactiveSession, rootView);
        this.view.setParentNavDoc(this.mParentNavDoc);
        this.view.themeViews();
        this.view.setSendQuestionClickListener(v -> askQuestion());
        // Views are themed and wired before the replier section is shown, so the picker is added
        // to a view that is already set up.
        this.view.setupViews();

        if(mRepliersNavDoc != null) {
            this.view.showReplier();
            this.view.setReplierRenderingTemplate(mRepliersNavDoc);

            // The adapter must exist before loading starts, because updateReplierRows writes into
            // it.
            mRepliersAdapter = new ModelAdapter(getActivity(), mRepliersNavDoc);
            mRepliersNavDoc.getSourceLoader().loadSource(new RepliersSourceConsumer(this));
        }

        return this.view.getView();
    }

    protected void onReloadTriggered() {
        view.setupViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.showKeyboard();
    }

    private void showKeyboard() {
        if (this.view == null) {
            return;
        }
        DeviceHelper.showKeyboard(this.getActivity(), this.view.getHolder().questionEdit);
    }

    private void hideKeyboard() {
        DeviceHelper.forceHideKeyboard(this.getActivity());
    }

    protected void askQuestion() {
        // An empty question does nothing: no task starts and no progress bar is shown.
        if (!this.view.hasQuestion()) {
            return;
        }

        new SimpleTask() {

            // Built in doInBackground, off the main thread. The timestamp is in whole Unix seconds
            // cast to int, e.g. 1700000000123 ms becomes 1700000000; the replier map with label
            // and pid is added only when one is chosen.
            private Map<String, Object> getMessageBody() {
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("fp_owner", PrireRoApplication.getInstance().getActiveEvent().getActivatedPerson().getId());
                body.put("interactivesessionid", interactiveSession.getId());
                body.put("is_anonymous", view.getAnonymousStatus());
                body.put("comment", view.getQuestion());
                body.put("timestamp_created", (int) (System.currentTimeMillis() / 1000));
                if(view.isReplierChosen()) {

                    Map<String, Object> replier = new LinkedHashMap<>();
                    replier.put("label", view.getReplierLabel());
                    replier.put("pid", view.getReplierPid());

                    body.put("replier", replier);
                }
                return body;
            }

            @Override
            protected void doInBackground() throws Exception {
                Map<String, Object> body = getMessageBody();
                PrireRoEvent event = PrireRoApplication.getInstance().getActiveEvent();

                // On the API path an unsuccessful response is turned into an exception so onError
                // runs. The local path adds fp_type, fp_repl and status before saving, and
                // replication is flushed only after the save succeeds.
                if ("api".equals(CommentFragment.this.mPostMethod)) {
                    if (!PrireRoNode.askQuestion(event, body).isSuccessful()) {
                        throw new Exception("Failed to execute tag cloud entry.");
                    }
                } else {
                    body.put("fp_type", CommentFragment.this.mFpType);
                    body.put("fp_repl", "unsafe");
                    body.put("status", "sandbox");

                    PrireRoDatabase db = event.getEventDatabase();
                    // A failed local save shows a dialog and is rethrown, so onError runs and the
                    // typed comment stays.
                    try {
                        db.create(body);
                    } catch (Exception e) {
                        PrireRoLog.e(TAG, "Unable to save comment to local db", e);
                        ErrorUiNotifier.showDialog(1460, "general.operation_failed");
                        throw e;
                    }
                    ReplicationManager.INSTANCE.flushReplication(ReplStreamType.UPSTREAM);
                }

            }

            @Override
            protected void onPreExecute() {
                // This check ignores case, so "Info" or "SERVER" also shows the progress bar.
                if ("server".equalsIgnoreCase(CommentFragment.this.mConfirmType) || "info".equalsIgnoreCase(CommentFragment.this.mConfirmType)) {
                    CommentFragment.this.view.showProgressBar();
                }
            }

            @Override
            protected void onSuccess() {
                // Hidden on both success and error, whether or not it was shown.
                CommentFragment.this.view.hideProgressBar();

                // Unlike the check in onPreExecute this one is case-sensitive, so only exactly
                // "info" shows the snackbar.
                if ("info".equals(CommentFragment.this.mConfirmType)) {
                    CommentFragment.this.view.displaySnackbar(getTrHelper().find("votecomment_nav.comment_posted"), Snackbar.LENGTH_LONG);
                }

                // Inputs are cleared only on success; on error the typed comment and chosen
                // replier remain so the user can resend.
                view.clearComment();
                view.clearReplier();
            }

            @Override
            protected void onError(Throwable exception) {
                PrireRoLog.e(TAG, "Unable to send comment", exception);
                CommentFragment.this.view.hideProgressBar();
            }

        }.execute();
    }

    /**
     * An empty list returns early and leaves the previous rows in place; otherwise mRepliersNavDoc
     * must be non-null for the calculator.
     */
    public void updateReplierRows(final List repliers) {
        if(repliers.isEmpty()) {
            return;
        }
        BaseRowsDataCalculator calculator = new BaseRowsDataCalculator(mRepliersNavDoc, repliers);

        calculator.getRowInfos()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    // Runs on the main thread; the adapter's content is replaced wholesale, and
                    // the picker is refreshed only if the fragment's view was built.
                    mRepliersAdapter.clear();
                    mRepliersAdapter.addAll(result);
                    mRepliersAdapter.notifyDataSetChanged();
                    if(view != null) view.setupReplierPicker(mRepliersAdapter);
                });
    }
}
