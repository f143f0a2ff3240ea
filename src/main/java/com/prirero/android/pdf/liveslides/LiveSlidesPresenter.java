/*
 * Connects a LiveSlidesUpdatesTask, which polls the node, to the view. register builds the toolbar
 * from the nav doc's features and title and subscribes to document and annotation-mode events, and
 * unregister removes the subscriptions and then the toolbar. Every page the task reports is stored
 * in livePage, but it is shown only while the edit view is hidden. Loading the document and ending
 * either annotation mode both jump back to the stored page, so the screen catches up with the
 * presenter.
 */
package com.prirero.android.pdf.liveslides;

import androidx.annotation.NonNull;

import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.models.navdoc.DocumentNavDoc;
import com.prirero.android.models.navdocsections.LiveSlidesSettings;
import com.prirero.android.pdf.task.LiveSlidesUpdatesTask;
import com.prirero.android.utils.RenderValues;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.listeners.DocumentListener;
import com.pspdfkit.ui.special_mode.controller.AnnotationCreationController;
import com.pspdfkit.ui.special_mode.controller.AnnotationEditingController;
import com.pspdfkit.ui.special_mode.manager.AnnotationManager;

import java.util.List;

/**
 * Drives a live-slides screen: the document follows the page the node reports, the toolbar shows
 * the actions the nav doc enables, and a vote started on the node opens the voting screen.
 * While the user annotates, the page stays where it is; it catches up with the live page when the
 * annotation mode ends.
 */
public class LiveSlidesPresenter implements LiveSlidesContract.UserActionsListener,
        LiveSlidesUpdatesTask.LiveSlidesListener, DocumentListener,
        AnnotationManager.OnAnnotationCreationModeChangeListener,
        AnnotationManager.OnAnnotationEditingModeChangeListener {

    private final LiveSlidesContract.View view;
    private final DocumentNavDoc navDoc;
    private LiveSlidesUpdatesTask updatesTask;
    /**
     * Last page the node reported; it stays 0 until the first report.
     */
    private int livePage;

    public LiveSlidesPresenter(@NonNull LiveSlidesContract.View view, @NonNull DocumentNavDoc navDoc) {
        this.view = view;
        this.navDoc = navDoc;
    }

    @Override
    public void register() {
        view.addToolbar();
        final List<String> features = navDoc.getPdfToolbarFeatures();
        // Each feature is switched on or off explicitly, so a view that was set up before ends up
        // matching this nav doc.
        if (features.contains(DocumentNavDoc.FEATURE_EDIT)) view.enableEdit(); else view.disableEdit();
        if (features.contains(DocumentNavDoc.FEATURE_GRID)) view.enableGrid(); else view.disableGrid();
        if (features.contains(DocumentNavDoc.FEATURE_QNA)) view.enableQnA(); else view.disableQnA();
        if (features.contains(DocumentNavDoc.FEATURE_SEARCH)) view.enableSearch(); else view.disableSearch();
        if (features.contains(DocumentNavDoc.FEATURE_SHARE)) view.enableSharing(); else view.disableSharing();
        if (features.contains(DocumentNavDoc.FEATURE_VOTING)) view.enableVoting(); else view.disableVoting();

        // The title is a Mustache template rendered with empty RenderValues. A null result becomes
        // "" to keep setToolbarTitle's @NonNull.
        final String title = MustacheHelper.execute(navDoc.getTitle(), new RenderValues());
        view.setToolbarTitle(title == null ? "" : title);

        view.registerDocumentListener(this);
        view.registerAnnotationCreationModeChangeListener(this);
        view.registerAnnotationEditingModeChangeListener(this);
    }

    @Override
    public void unregister() {
        view.unregisterDocumentListener(this);
        view.unregisterAnnotationCreationModeChangeListener(this);
        view.unregisterAnnotationEditingModeChangeListener(this);
        view.removeToolbar();
    }

    @Override
    public void startPageMonitoring() {
        final LiveSlidesSettings settings = navDoc.getLiveSlidesSettings();
        // Without live-slides settings there is nothing to poll. If a task already exists, a
        // second call is a no-op, so two tasks never poll side by side.
        if (settings == null || updatesTask != null) return;

        updatesTask = new LiveSlidesUpdatesTask(settings.getRefreshInterval(), this, navDoc);
        updatesTask.execute(settings.getLiveSlidesUrl());
    }

    @Override
    public void stopPageMonitoring() {
        if (updatesTask != null) {
            // cancel(true) may interrupt work in progress. Clearing the field lets a later
            // startPageMonitoring create a new task.
            updatesTask.cancel(true);
            updatesTask = null;
        }
    }

    @Override
    public void onLivePageChanged(int pageNum) {
        // Stored even while annotating, so the newest page wins. For example, if pages 3 and then
        // 5 arrive during editing, leaving edit mode shows page 5.
        livePage = pageNum;
        if (!view.isEditViewVisible()) {
            view.showPage(pageNum);
        }
    }

    @Override
    public void onLivePageVotingRequested() {
        // A vote the node starts takes the same path as the toolbar button, so nothing opens
        // without a voting nav doc.
        votingClicked();
    }

    @Override
    public void onDocumentLoaded(PdfDocument document) {
        // Shows the stored page once the document is ready, or page 0 if no report has arrived
        // yet.
        view.showPage(livePage);
    }

    @Override
    public boolean backClicked() {
        // Back closes the edit view first and consumes the press; false leaves the press to the
        // caller.
        if (view.isEditViewVisible()) {
            view.hideEditView();
            return true;
        }
        return false;
    }

    @Override
    public void editClicked() {
        if (view.isEditViewVisible()) {
            view.hideEditView();
        } else {
            view.showEditView();
        }
    }

    @Override
    public void questionAndAnswerClicked() {
        view.executeNavEvents(navDoc.getQnaEvents());
    }

    @Override
    public void votingClicked() {
        if (navDoc.getVotingNavDoc() != null) {
            view.showVotingFragment(navDoc.getVotingNavDoc());
        }
    }

    /**
     * Ends an annotation mode in progress, so its annotations are kept when the screen pauses.
     */
    @Override
    public void saveConfiguration() {
        if (view.isEditViewVisible()) {
            view.hideEditView();
        }
    }

    @Override
    public void onEnterAnnotationCreationMode(AnnotationCreationController controller) {
        // Only creation mode locks the orientation; editing mode binds its controller without
        // touching it.
        view.lockScreenInPortraitMode();
        view.bindAnnotationCreationController(controller);
    }

    @Override
    public void onExitAnnotationCreationMode(AnnotationCreationController controller) {
        view.unbindAnnotationCreationController();
        view.clearScreenOrientationMode();
        // Catches up with the live page that may have moved on while the user was annotating.
        view.showPage(livePage);
    }

    @Override
    public void onEnterAnnotationEditingMode(AnnotationEditingController controller) {
        view.bindAnnotationEditingController(controller);
    }

    @Override
    public void onExitAnnotationEditingMode(AnnotationEditingController controller) {
        view.unbindAnnotationEditingController();
        view.showPage(livePage);
    }
}
